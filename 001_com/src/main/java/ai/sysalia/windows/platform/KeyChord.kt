package ai.sysalia.windows.platform

import java.util.Locale

/**
 * Invariant: a non-blank key and at least one modifier. The constructor throws otherwise, while
 * parse returns null.
 */
data class KeyChord(val modifiers: Set<HotkeyModifier>, val key: String) {
  init {
    require(key.isNotBlank()) { "key must not be blank" }
    require(modifiers.isNotEmpty()) { "a global hotkey needs at least one modifier" }
  }

  /** RegisterHotKey modifiers word, with MOD_NOREPEAT set. */
  fun win32Modifiers(): Int = modifiers.fold(MOD_NOREPEAT) { acc, m -> acc or m.win32 }

  /** Virtual-key code for [key]; throws if the key cannot be mapped. */
  fun virtualKey(): Int = checkNotNull(virtualKeyOrNull(key)) { "unmappable hotkey key: $key" }

  /**
   * Sorting by ordinal makes the text independent of the set's iteration order.
   */
  fun display(): String =
    (modifiers.sortedBy { it.ordinal }.map { it.label } + key.uppercase())
      .joinToString("+")

  companion object {
    private val MODIFIER_TOKENS = mapOf(
      "ctrl" to HotkeyModifier.CONTROL, "control" to HotkeyModifier.CONTROL,
      "shift" to HotkeyModifier.SHIFT, "alt" to HotkeyModifier.ALT,
      "option" to HotkeyModifier.ALT, "win" to HotkeyModifier.WIN,
      "cmd" to HotkeyModifier.WIN, "super" to HotkeyModifier.WIN,
    )

    private val NAMED_KEYS = mapOf(
      "SPACE" to 0x20, "ENTER" to 0x0D, "RETURN" to 0x0D, "TAB" to 0x09,
      "ESC" to 0x1B, "ESCAPE" to 0x1B, "BACKSPACE" to 0x08, "DELETE" to 0x2E,
    )

    /**
     * Parses "Ctrl+Shift+D" style strings: at least one modifier plus one
     * trailing key. Returns null instead of throwing on malformed input.
     */
    fun parse(text: String): KeyChord? {
      // Empty pieces are dropped, so "Ctrl++D" parses like "Ctrl+D". "Ctrl++" leaves one token and
      // fails.
      val tokens = text.split('+').map { it.trim() }.filter { it.isNotEmpty() }
      if (tokens.size < 2) return null  // need at least modifier+key
      val key = tokens.last().uppercase()
      val mods = buildSet {
        // This return exits parse, so one unknown modifier rejects the whole string. Repeats such
        // as "ctrl+control" collapse into one entry.
        for (t in tokens.dropLast(1)) add(MODIFIER_TOKENS[t.lowercase()] ?: return null)
      }
      if (mods.isEmpty()) return null
      if (virtualKeyOrNull(key) == null) return null
      return KeyChord(mods, key)
    }

    fun virtualKeyOrNull(key: String): Int? {
      val k = key.trim()
      // Lowercase letters map to their uppercase code, e.g. "d" gives 0x44.
      if (k.length == 1 && k[0].uppercaseChar() in 'A'..'Z') return k[0].uppercaseChar().code
      if (k.length == 1 && k[0] in '0'..'9') return k[0].code       // letters/digits: VK == ASCII
      val upper = k.uppercase()
      // F1..F24 map to 0x70..0x87, e.g. "F5" gives 0x70 + 4 = 0x74.
      if (Regex("F([1-9]|1[0-9]|2[0-4])").matches(upper)) return 0x70 + (k.substring(1).toInt() - 1)
      return NAMED_KEYS[k.uppercase()]
    }

    /** MOD_NOREPEAT: suppresses auto-repeat of the hotkey. */
    const val MOD_NOREPEAT = 0x4000

    val DEFAULT_TOGGLE = KeyChord(setOf(HotkeyModifier.CONTROL, HotkeyModifier.SHIFT), "D")
    val DEFAULT_CYCLE_MODE = KeyChord(setOf(HotkeyModifier.CONTROL, HotkeyModifier.SHIFT), "M")
    val DEFAULT_SLATE = KeyChord(setOf(HotkeyModifier.CONTROL, HotkeyModifier.ALT), "S")
  }
}
