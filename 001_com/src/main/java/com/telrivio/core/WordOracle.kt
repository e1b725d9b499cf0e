package com.telrivio.core

/**
 * Word-validity oracle backed by a bundled English word list.
 */
object WordOracle {
    /**
     * Loaded once on first use; null when the resource is missing, and empty lines are skipped.
     */
    private val words: Set<String>? by lazy {
        val stream = WordOracle::class.java.getResourceAsStream("/english_words.txt")
            ?: return@lazy null
        stream.bufferedReader().use { reader ->
            val set = HashSet<String>(300_000)
            reader.forEachLine { line ->
                if (line.isNotEmpty()) set.add(line)
            }
            set
        }
    }

    fun isRealWord(token: String): Boolean {
        val words = words ?: return true // no dictionary → permissive
        val core = normalized(token)
        // Tokens made only of punctuation or symbols count as words; apart from bare hyphens and
        // apostrophes, which the compound check below accepts, they normalize to empty here.
        if (core.isEmpty()) return true
        if (core in words || CommonWords.isCommonOrContraction(core)) return true
        // strip common possessive / plural-possessive suffixes
        if (core.endsWith("'s") && core.dropLast(2) in words) return true
        if (core.endsWith("'") && core.dropLast(1) in words) return true
        // hyphenated compounds and contractions are valid only when every segment is
        if (core.contains('-') || core.contains('\'')) {
            // Empty segments from leading or doubled separators are dropped, e.g. "well-known"
            // checks "well" and "known".
            val parts = core.split('-', '\'').filter { it.isNotEmpty() }
            if (parts.isEmpty() || parts.all { it in words || CommonWords.isCommonOrContraction(it) }) return true
        }
        return false
    }

    fun normalized(token: String): String {
        val lower = token.lowercase()
        val (start, end) = stripEdgePunct(lower, 0, lower.length)
        return lower.substring(start, end)
    }

    private fun stripEdgePunct(text: String, from: Int, until: Int): Pair<Int, Int> {
        var lo = from
        var hi = until
        // Steps by code point so surrogate pairs, such as emoji symbols, are stripped whole.
        while (lo < hi && text.codePointAt(lo).isEdgePunctCp()) lo += Character.charCount(text.codePointAt(lo))
        while (hi > lo && text.codePointBefore(hi).isEdgePunctCp()) hi -= Character.charCount(text.codePointBefore(hi))
        return lo to hi
    }

    private fun Int.isEdgePunctCp(): Boolean {
        val type = Character.getType(this)
        val punctuation = type == Character.CONNECTOR_PUNCTUATION.toInt() || type == Character.DASH_PUNCTUATION.toInt() ||
            type == Character.START_PUNCTUATION.toInt() || type == Character.END_PUNCTUATION.toInt() ||
            type == Character.INITIAL_QUOTE_PUNCTUATION.toInt() || type == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
            type == Character.OTHER_PUNCTUATION.toInt()
        val symbol = type == Character.MATH_SYMBOL.toInt() || type == Character.CURRENCY_SYMBOL.toInt() ||
            type == Character.MODIFIER_SYMBOL.toInt() || type == Character.OTHER_SYMBOL.toInt()
        // Apostrophe and hyphen stay at the edges so the possessive and compound checks still see
        // them.
        return (punctuation && this != '\''.code && this != '-'.code) || symbol
    }
}
