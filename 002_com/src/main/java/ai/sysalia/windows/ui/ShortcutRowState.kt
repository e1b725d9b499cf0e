package ai.sysalia.windows.ui

import ai.sysalia.windows.settings.ShortcutAction

/** One Settings shortcut row. */
data class ShortcutRowState(
    val action: ShortcutAction,
    val label: String,
    /** The chord's readable form, e.g. `ctrl+shift+1`. */
    val chordDisplay: String,
)
