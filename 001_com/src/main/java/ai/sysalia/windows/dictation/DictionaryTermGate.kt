package ai.sysalia.windows.dictation

/** Validation + normalization for a Dictionary term. */
object DictionaryTermGate {
    private const val MAX_WORDS = 4
    private const val MAX_LENGTH = 60

    /**
     * Validate + normalize a candidate term. Returns the canonical (trimmed) term on success,
     * or null if invalid:
     *  - Reject blanks and any multi-line ("\n" / "\r") entry.
     *  - Trim leading/trailing whitespace and punctuation; reject if nothing remains.
     *  - Reject anything longer than 4 words or 60 characters.
     * The term is otherwise kept exactly as the user wrote it (no case folding).
     */
    fun normalize(raw: String?): String? {
        val text = raw ?: return null
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        // Runs after trim(), so a trailing line break is stripped and accepted; only an interior
        // break rejects the term.
        if (trimmed.any { it == '\n' || it == '\r' }) return null

        // Only the ends are stripped: "  'Hello, world!' " becomes "Hello, world", keeping the
        // inner comma.
        val canonical = trimmed.trim { it.isWhitespace() || Character.getType(it).isPunctuation() }
        if (canonical.isEmpty()) return null
        if (canonical.length > MAX_LENGTH) return null

        // Word-count cap: whitespace-separated run count.
        val words = canonical.split(Regex("\\s+"))
        // Canonical has no edge whitespace, so split yields no empty pieces: "a  b c" counts as 3.
        if (words.size > MAX_WORDS) return null

        return canonical
    }

    /**
     * Symbols such as '+' or '$' are not punctuation here, so "C++" keeps its plus signs.
     */
    private fun Int.isPunctuation(): Boolean = when (this) {
        Character.CONNECTOR_PUNCTUATION.toInt(),
        Character.DASH_PUNCTUATION.toInt(),
        Character.START_PUNCTUATION.toInt(),
        Character.END_PUNCTUATION.toInt(),
        Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
        Character.FINAL_QUOTE_PUNCTUATION.toInt(),
        Character.OTHER_PUNCTUATION.toInt(),
        -> true
        else -> false
    }
}
