package com.telrivio.core

/**
 * Deterministic transcript hygiene: normalize typographic glyphs (curly quotes,
 * non-ASCII dashes, exotic spaces, an ellipsis glyph) to plain ASCII.
 */
object TextHygiene {
    // Curly and low quotes -> ASCII double/single quote.
    internal val replacements: List<Pair<String, String>> = listOf(
        "“" to "\"", "”" to "\"", "„" to "\"", "‟" to "\"",
        "‘" to "'", "’" to "'", "‚" to "'", "‛" to "'",
        // hyphens / dashes -> ASCII hyphen-minus
        "‐" to "-", "‑" to "-", "‒" to "-", "–" to "-", "—" to "-", "―" to "-", "−" to "-",
        // exotic spaces -> regular space
        "\u00a0" to " ", "\u202f" to " ", "\u2007" to " ",
        // ellipsis glyph -> three dots
        "…" to "...",
    )

    /**
     * No replacement output contains another key, so order does not matter, e.g. curly-quoted
     * "a—b" becomes "a-b" in plain double quotes.
     */
    fun apply(text: String): String = replacements.fold(text) { acc, (bad, good) -> acc.replace(bad, good) }
}
