/*
 * Maps stored provenance names back to enum constants.
 */
package com.telrivio.core

/**
 * Where a vocabulary entry came from.
 */
enum class EntryProvenance {
    manual, learned, imported
    ;

    companion object {
        /**
         * valueOf matches case-sensitively and throws on unknown names.
         */
        fun fromRaw(raw: String): EntryProvenance = valueOf(raw)
    }
}
