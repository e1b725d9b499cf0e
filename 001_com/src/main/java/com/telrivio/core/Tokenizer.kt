package com.telrivio.core

object Tokenizer {

    /**
     * Splits on whitespace, then trims punctuation and symbols from both ends of each token. For
     * example, "Hi, (world)!" gives ["Hi", "world"].
     */
    fun words(text: String): List<String> {
        val tokens = ArrayList<String>()
        val sb = StringBuilder()
        for (ch in text) {
            if (ch.isWhitespace()) {
                if (sb.isNotEmpty()) {
                    tokens.add(sb.toString())
                    sb.setLength(0)
                }
            } else {
                sb.append(ch)
            }
        }
        if (sb.isNotEmpty()) tokens.add(sb.toString())
        // Tokens made only of edge punctuation become empty after trimming and are dropped.
        return tokens.map { stripEdgePunctuation(it) }.filter { it.isNotEmpty() }
    }

    private fun stripEdgePunctuation(token: String): String {
        var start = 0
        var end = token.length
        while (start < end && isEdgePunct(token[start])) start++
        while (end > start && isEdgePunct(token[end - 1])) end--
        return token.substring(start, end)
    }

    /**
     * Only the ASCII apostrophe and hyphen are kept at the edges, so "'tis" and "rock-" stay
     * whole. Other dashes are still trimmed.
     */
    private fun isEdgePunct(c: Char): Boolean =
        (isPunctuation(c) && c != '\'' && c != '-') || isSymbol(c)

    private fun isPunctuation(c: Char): Boolean =
        when (Character.getType(c)) {
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt() -> true
            else -> false
        }

    private fun isSymbol(c: Char): Boolean =
        when (Character.getType(c)) {
            Character.MATH_SYMBOL.toInt(),
            Character.CURRENCY_SYMBOL.toInt(),
            Character.MODIFIER_SYMBOL.toInt(),
            Character.OTHER_SYMBOL.toInt() -> true
            else -> false
        }
}
