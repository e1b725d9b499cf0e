package ai.sysalia.windows.ui

import ai.sysalia.windows.settings.ShortcutAction

data class ShortcutRowState(
    val action: ShortcutAction,
    val label: String,
    val chordDisplay: String,
)
