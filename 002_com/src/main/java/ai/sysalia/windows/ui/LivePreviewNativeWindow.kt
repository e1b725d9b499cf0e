package ai.sysalia.windows.ui

/**
 * Minimal, injectable seam for the native window the live-preview flyout anchors to.
 */
interface LivePreviewNativeWindow {
    /** Hide the window. */
    fun hide()
}
