package com.telrivio.core

/**
 * Pure decision logic for blank-note hygiene: deciding whether a note is a
 * discardable blank, and the age past which blank manual notes are swept.
 */
object SlateHygiene {
    /** Age, in seconds, past which a blank `manual` note may be swept. */
    const val SWEEP_AGE_SECONDS = 24 * 60 * 60.0

    /**
     * True only for a note with TRULY no content to keep: origin `manual`, no
     * collection, not pinned, not archived, and a blank title AND body. A blank
     * title over a real body is NOT discardable. Pure shape test.
     */
    fun isDiscardableBlank(
        title: String,
        text: String,
        origin: String,
        pinned: Boolean,
        archived: Boolean,
        hasCollection: Boolean,
    ): Boolean {
        // Any other origin is never discardable, however empty.
        if (origin != "manual") return false
        if (pinned || archived || hasCollection) return false
        // all() is true on an empty string, so an empty title and body qualify. No-break spaces
        // also count as blank.
        return title.all(::isBlankChar) && text.all(::isBlankChar)
    }

    private fun isBlankChar(c: Char): Boolean =
        c.isWhitespace() || c == '\u00A0' || c == '\u2007' || c == '\u202F'
}
