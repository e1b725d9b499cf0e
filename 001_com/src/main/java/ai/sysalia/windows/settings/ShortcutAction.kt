package ai.sysalia.windows.settings

import ai.sysalia.windows.platform.KeyChord

/** Rebindable actions, each with its label and default chord. */
enum class ShortcutAction(val label: String, val default: KeyChord) {
    /**
     * Declaration order sets ordinal and the order of entries.
     */
    TOGGLE("Dictate", KeyChord.DEFAULT_TOGGLE),
    CYCLE_MODE("Cycle mode", KeyChord.DEFAULT_CYCLE_MODE),
    SLATE("Slate", KeyChord.DEFAULT_SLATE),
}
