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
value class EntryId(val raw: String) : Comparable<EntryId> {
    /** Orders ids by their raw text. */
    override fun compareTo(other: EntryId): Int = raw.compareTo(other.raw)

    companion object {
        /**
         * Lowercases, then trims, so " Foo " yields "term:foo".
         */
        fun forTerm(term: String) = EntryId("term:${term.lowercase().trim()}")
    }
}
