package ai.sysalia.windows.settings

import ai.sysalia.windows.platform.HotkeyModifier
import ai.sysalia.windows.platform.KeyChord

/**
 * Shortcut validation for the global shortcuts.
 *
 * A chord is accepted only when:
 *
 * - It uses at least one modifier.
 * - It does not collide with another global shortcut.
 * - It does not collide with a handful of well-known system shortcuts
 *   (Win+D, Win+L, etc.).
 *
 * This does not enumerate every possible shell or application shortcut; it
 * only guards against the most obvious mistakes.
 */
object ShortcutValidator {
    sealed interface Verdict {
        data object Ok : Verdict
        data object NeedsModifier : Verdict
        data object ReservedBySystem : Verdict
        data class InUse(val owner: String) : Verdict
    }

    /**
     * Chords treated as reserved by the system: the `Win+<key>` family for a
     * fixed set of keys, plus Ctrl+V.
     */
    private val reserved: Set<KeyChord> = buildSet {
        val win = setOf(HotkeyModifier.WIN)
        for (key in listOf("D", "L", "E", "R", "M", "S", "I", "X", "TAB", "SPACE")) {
            add(KeyChord(win, key))
        }
        add(KeyChord(setOf(HotkeyModifier.CONTROL), "V")) // paste is treated as reserved too
    }

    fun validate(chord: KeyChord, others: List<Pair<String, KeyChord>> = emptyList()): Verdict {
        // Checked first, so a chord with no modifier reports NeedsModifier even when it is also
        // reserved or in use.
        if (chord.modifiers.isEmpty()) return Verdict.NeedsModifier
        if (chord in reserved) return Verdict.ReservedBySystem
        // The first matching entry in others names the owner.
        others.firstOrNull { (_, other) -> other == chord }?.let { (name, _) -> return Verdict.InUse(name) }
        return Verdict.Ok
    }

    /**
     * Collapses any internally conflicting or invalid chord set back to
     * [ShortcutChords.DEFAULTS], so two global hotkeys can never share the
     * same chord.
     */
    fun sanitized(toggle: KeyChord, cycle: KeyChord, slate: KeyChord): ShortcutChords {
        val all = listOf(toggle, cycle, slate)
        // Called without others, so this rejects missing modifiers as well as reserved chords;
        // duplicates are caught by the set size below.
        val hasReserved = all.any { validate(it) != Verdict.Ok }
        val distinctCount = all.toSet().size
        // One bad chord resets all three; for example, toggle equal to cycle also discards a valid
        // slate chord.
        return if (!hasReserved && distinctCount == all.size) {
            ShortcutChords(toggle, cycle, slate)
        } else {
            ShortcutChords.DEFAULTS
        }
    }
}
