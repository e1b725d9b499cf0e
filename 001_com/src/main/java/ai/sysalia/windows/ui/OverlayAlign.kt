package ai.sysalia.windows.ui

/**
 * File-private, so it is usable only inside this file.
 */
private enum class OverlayAlign {
    Center,
    End,
    Start,
}
