package com.telrivio.core

enum class SonioxFirstStreamContextMode(val wire: String) {
    NONE("none"),
    DICTIONARY_TERMS_V2("dictionary_terms_v2");

    companion object {
        /**
         * A null or unrecognised wire value falls back to NONE instead of throwing.
         */
        fun fromWire(value: String?): SonioxFirstStreamContextMode =
            entries.firstOrNull { it.wire == value } ?: NONE
    }
}
