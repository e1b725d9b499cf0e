package ai.sysalia.windows.ui

/** Small placement geometry constants shared by the overlay window sizing, placement, and UI. */
object OverlayPlacement {
    /** Height (dp) of the taskbar band reserved below the overlay window. */
    const val taskbarDp = 48

    /** Gap (dp) between the caret's left edge and the trigger, so it doesn't cover the caret. */
    const val floatGapDp = 14

    /** Extra gap (dp) kept above the foreground window's bottom edge. */
    const val bottomInsetDp = 62
}
