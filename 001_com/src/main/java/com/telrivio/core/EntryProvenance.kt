package com.telrivio.core

/**
 * Provenance of an entry.
 */
enum class EntryProvenance {
    manual, learned, imported;

    companion object {
        /**
         * Case-sensitive; any other string throws IllegalArgumentException from valueOf.
         */
        fun fromRaw(raw: String): EntryProvenance = valueOf(raw)
    }
}
