package com.telrivio.core

/**
 * Stable id of an entry. Term ids are derived from the lowercased,
 * trimmed term so the same term always maps to the same id.
 */
@JvmInline
value class EntryId(val raw: String) {
    companion object {
        /**
         * Example: " Foo " and "foo" both give the id "term:foo".
         */
        fun forTerm(term: String): EntryId = EntryId("term:${term.lowercase().trim()}")
    }
}
