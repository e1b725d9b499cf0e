package ai.sysalia.windows.settings

import ai.sysalia.windows.platform.KeyChord

/** The three global shortcuts: start/stop dictation, cycle the formatting mode, open Slate. */
data class ShortcutChords(
    val toggle: KeyChord,
    val cycleMode: KeyChord,
    val slate: KeyChord,
) {
    companion object {
        val DEFAULTS = ShortcutChords(
            KeyChord.DEFAULT_TOGGLE,
            KeyChord.DEFAULT_CYCLE_MODE,
            KeyChord.DEFAULT_SLATE,
        )
    }
}
