package ai.sysalia.windows.ui

object OverlayPlacement {
    const val floatGapDp = 14

    /** Windows taskbar height approximation for bottom-dock safe area. */
    const val taskbarDp = 48
    /**
     * Equals taskbarDp plus floatGapDp (48 + 14); keep them in step.
     */
    const val bottomInsetDp = 62
}
