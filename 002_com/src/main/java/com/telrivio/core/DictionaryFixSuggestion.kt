/*
 * Describes one reviewable dictionary-entry problem by id and canonical text, with kind defaulting
 * to spelling; canFix is true only for spelling, whatever fixed holds.
 */
package com.telrivio.core

/**
 * A reviewable problem found in a dictionary entry, with an optional fixed spelling.
 */
data class DictionaryFixSuggestion(
    val id: String,
    val canonical: String,
    val fixed: String?,
    val kind: Kind = Kind.SPELLING,
    val duplicateOf: String? = null,
) {
    enum class Kind(val wire: String) {
        SPELLING("spelling"),
        EVERYDAY("everyday"),
        DUPLICATE("duplicate"),
    }

    /** Only a spelling fix may change the word. */
    val canFix: Boolean get() = kind == Kind.SPELLING
}
