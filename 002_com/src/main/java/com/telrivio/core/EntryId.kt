/*
 * Gives vocabulary entries a string identity that compares by value.
 */
package com.telrivio.core

/**
 * Stable identity for a vocabulary entry.
 *
 * Term entries are identified by their lowercased, trimmed term.
 */
@JvmInline
value class EntryId(val raw: String) {
    companion object {
        /**
         * Lowercases, then trims, so " Foo " yields "term:foo".
         */
        fun forTerm(term: String) = EntryId("term:${term.lowercase().trim()}")
    }
}
