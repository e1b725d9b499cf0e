package ai.sysalia.windows.settings

import ai.sysalia.windows.data.Prefs
import ai.sysalia.windows.platform.KeyChord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's global shortcut chords, persisted in [Prefs] as display text ("Ctrl+Shift+D").
 * A stored set that fails [ShortcutValidator.sanitized] loads as [ShortcutChords.DEFAULTS].
 */
class ShortcutSettings(private val prefs: Prefs) {
    private val _chords = MutableStateFlow(load())
    val chords: StateFlow<ShortcutChords> = _chords.asStateFlow()

    val current: ShortcutChords get() = _chords.value

    /** Called with the new chords after every change. */
    var onChanged: ((ShortcutChords) -> Unit)? = null

    /** Rebinds [action] to [chord]; the whole set is sanitized before it is stored. */
    fun set(action: ShortcutAction, chord: KeyChord) {
        val now = current
        val next = ShortcutValidator.sanitized(
            if (action == ShortcutAction.TOGGLE) chord else now.toggle,
            if (action == ShortcutAction.CYCLE_MODE) chord else now.cycleMode,
            if (action == ShortcutAction.SLATE) chord else now.slate,
        )
        if (next == now) return
        prefs.put(KEY_TOGGLE, next.toggle.display())
        prefs.put(KEY_CYCLE_MODE, next.cycleMode.display())
        prefs.put(KEY_SLATE, next.slate.display())
        _chords.value = next
        onChanged?.invoke(next)
    }

    private fun load(): ShortcutChords = ShortcutValidator.sanitized(
        read(KEY_TOGGLE) ?: ShortcutAction.TOGGLE.default,
        read(KEY_CYCLE_MODE) ?: ShortcutAction.CYCLE_MODE.default,
        read(KEY_SLATE) ?: ShortcutAction.SLATE.default,
    )

    private fun read(key: String): KeyChord? = prefs.get(key)?.let { KeyChord.parse(it) }

    private companion object {
        const val KEY_TOGGLE = "shortcut.toggle"
        const val KEY_CYCLE_MODE = "shortcut.cycleMode"
        const val KEY_SLATE = "shortcut.slate"
    }
}
