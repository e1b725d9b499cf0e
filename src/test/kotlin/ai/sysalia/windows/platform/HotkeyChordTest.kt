package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.ShortcutChords
import ai.sysalia.windows.settings.ShortcutValidator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HotkeyChordTest {

    @Test
    fun `a chord parses to its Win32 registration and back to text`() {
        // Spaces, letter case and modifier order are ignored: this text parses to the same chord
        // as DEFAULT_TOGGLE.
        val chord = requireNotNull(KeyChord.parse(" shift + Ctrl +d"))
        assertEquals(KeyChord.DEFAULT_TOGGLE, chord)
        // Win32 modifier flags: MOD_SHIFT 0x4 plus MOD_CONTROL 0x2 plus MOD_NOREPEAT 0x4000 make
        // 0x4006.
        assertEquals(0x4006, chord.win32Modifiers())
        // 0x44 is the Win32 virtual-key code for D; below, 0x74 is F5 and 0x20 is the space bar.
        assertEquals(0x44, chord.virtualKey())
        // display() and parse() round-trip to an equal chord.
        assertEquals(chord, KeyChord.parse(chord.display()))
        assertEquals(0x74, KeyChord.parse("Alt+F5")?.virtualKey())
        assertEquals(0x20, KeyChord.parse("Win+space")?.virtualKey())
    }

    @Test
    fun `malformed chords are refused`() {
        // Refused in turn: a key with no modifier, an unknown modifier, a function key past the
        // accepted range, and a missing key after the plus.
        assertNull(KeyChord.parse("D"))
        assertNull(KeyChord.parse("Hyper+D"))
        assertNull(KeyChord.parse("Ctrl+F25"))
        assertNull(KeyChord.parse("Ctrl++"))
    }

    @Test
    fun `only changed or added ids are re-registered`() {
        // Id 1 is unchanged, id 2 moves, id 3 is dropped and id 4 is added with id 3's old chord;
        // the result {2, 4} lists only moved and added ids.
        val current = mapOf(1 to KeyChord.DEFAULT_TOGGLE, 2 to KeyChord.DEFAULT_CYCLE_MODE, 3 to KeyChord.DEFAULT_SLATE)
        val moved = requireNotNull(KeyChord.parse("Ctrl+Alt+F9"))
        val desired = mapOf(1 to KeyChord.DEFAULT_TOGGLE, 2 to moved, 4 to KeyChord.DEFAULT_SLATE)
        assertEquals(setOf(2, 4), HotkeyDiff.changedIds(current, desired))
    }

    @Test
    fun `validator rejects reserved and clashing chords and resets a clashing set`() {
        assertEquals(ShortcutValidator.Verdict.ReservedBySystem, ShortcutValidator.validate(KeyChord.parse("Ctrl+V")!!))
        assertEquals(
            ShortcutValidator.Verdict.InUse("Toggle"),
            ShortcutValidator.validate(KeyChord.DEFAULT_TOGGLE, listOf("Toggle" to KeyChord.DEFAULT_TOGGLE)),
        )
        // A valid custom set passes through sanitized unchanged.
        val custom = KeyChord.parse("Ctrl+Alt+F9")!!
        assertEquals(
            ShortcutChords(custom, KeyChord.DEFAULT_CYCLE_MODE, KeyChord.DEFAULT_SLATE),
            ShortcutValidator.sanitized(custom, KeyChord.DEFAULT_CYCLE_MODE, KeyChord.DEFAULT_SLATE),
        )
        // Two actions sharing one chord make sanitized reset the whole set to the defaults.
        assertEquals(
            ShortcutChords.DEFAULTS,
            ShortcutValidator.sanitized(custom, custom, KeyChord.DEFAULT_SLATE),
        )
    }
}
