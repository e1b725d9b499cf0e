package ai.sysalia.windows.app

import ai.sysalia.windows.platform.GlobalHotkeys
import ai.sysalia.windows.platform.KeyChord
import ai.sysalia.windows.settings.ShortcutChords

/**
 * Global-hotkey wiring: toggle record, cycle formatting mode and slate, each
 * bound to its own chord and hotkey id.
 */
class AppController(
    private val hotkeys: GlobalHotkeys,
    private val onToggle: () -> Unit,
    private val onCycleMode: () -> Unit = {},
    private val onSlate: () -> Unit = {},
    private val toggleChord: KeyChord = KeyChord.DEFAULT_TOGGLE,
    private val cycleChord: KeyChord = KeyChord.DEFAULT_CYCLE_MODE,
    private val slateChord: KeyChord = KeyChord.DEFAULT_SLATE,
) {
    // The ids must stay distinct. reregister sends these same ids, so changing one here changes
    // both paths.
    companion object {
        const val HOTKEY_TOGGLE = 1
        const val HOTKEY_CYCLE = 2
        const val HOTKEY_SLATE = 3
    }

    /** Registers the three chords and begins listening. */
    fun start() {
        hotkeys.register(HOTKEY_TOGGLE, toggleChord, onToggle)
        hotkeys.register(HOTKEY_CYCLE, cycleChord, onCycleMode)
        hotkeys.register(HOTKEY_SLATE, slateChord, onSlate)
        // Listening starts only after all three chords are registered.
        hotkeys.start()
    }

    /** Re-keys the listener with the given chords, keeping the same ids. */
    fun reregister(chords: ShortcutChords) {
        // The map keys match the ids registered in start, so each new chord lines up with its
        // original id.
        hotkeys.reregister(
            mapOf(
                HOTKEY_TOGGLE to chords.toggle,
                HOTKEY_CYCLE to chords.cycleMode,
                HOTKEY_SLATE to chords.slate,
            ),
        )
    }

    fun stop() {
        hotkeys.close()
    }
}
