package com.telrivio.core

/**
 * Pure policy for the auto-title scheduler: an eligible title is regenerated
 * only after edits go quiet for [QUIESCE_SECONDS], and at most once per
 * [MIN_INTERVAL_SECONDS].
 */
object AutoTitlePolicy {
    /** Minimum quiet time since the last local edit before an auto regeneration. */
    const val QUIESCE_SECONDS = 90.0
    /** Minimum gap between successive auto regenerations of one document. */
    const val MIN_INTERVAL_SECONDS = 120.0

    /** Minimum text length for a title request. */
    const val MIN_TEXT_CHARS = 12

    /** Ceiling on the text sent per title request. */
    const val MAX_TEXT_CHARS = 12_000

    /**
     * May this document be auto-titled? True when the title is blank or still
     * auto-sourced.
     */
    fun isEligible(title: String, titleSource: String): Boolean =
        title.isBlank() || titleSource == "auto"

    /**
     * The time (epoch seconds) at which the next regeneration may fire: after the
     * quiet period following the last edit and, if a regeneration already ran,
     * no earlier than the minimum interval after it.
     */
    fun fireAt(lastEditAt: Double, lastRegenAt: Double?): Double {
        val quiet = lastEditAt + QUIESCE_SECONDS
        // With no earlier regeneration, only the quiet period applies. With an edit at 1000 and a
        // regeneration at 950, quiet is 1090 and throttle is 1070, so it fires at 1090.
        val throttle = lastRegenAt?.let { it + MIN_INTERVAL_SECONDS } ?: return quiet
        return maxOf(quiet, throttle)
    }

    /**
     * Turn a model reply into a document-title candidate: first non-blank line with a
     * leading markdown `#` run removed, a matching wrapper quote removed, trailing
     * `.:;,` punctuation stripped, whitespace collapsed, and clamped to 64 characters
     * at a word boundary.
     */
    fun sanitize(raw: String): String {
        val firstLine = raw.split("\n").map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        var title = firstLine.trimStart('#').trim()
        // Each pair is tried once, in this order, so a double quote wrapping a single quote is
        // peeled twice, but the reverse nesting loses only the outer pair.
        for ((open, close) in listOf('"' to '"', '\'' to '\'', '“' to '”', '‘' to '’')) {
            if (title.length >= 2 && title.first() == open && title.last() == close) {
                title = title.substring(1, title.length - 1).trim()
            }
        }
        while (title.isNotEmpty() && title.last() in ".:;,") {
            title = title.dropLast(1)
        }
        title = title.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (title.length > 64) {
            // Cuts at the last space within 64 characters; a single word longer than 64 has no
            // space and is hard-cut at 64.
            title = title.take(64).substringBeforeLast(' ', missingDelimiterValue = title.take(64))
            title = title.trim()
            // Truncation can expose new trailing punctuation, so it is stripped again.
            while (title.isNotEmpty() && title.last() in ".:;,") {
                title = title.dropLast(1)
            }
        }
        return title
    }
}
