package com.telrivio.core

enum class TranscriptionEngine(val raw: String) {
    GROQ("groq"),
    PARAKEET("parakeet");

    val displayName: String
        get() = when (this) {
            GROQ -> "Fast"
            PARAKEET -> "Private"
        }

    val summary: String
        get() = when (this) {
            GROQ -> "Cloud-accelerated for the fastest results."
            PARAKEET -> "Runs on Quillex\u2019s private server."
        }

    companion object {
        /**
         * Exact, case-sensitive match on raw. Unrecognised strings give null, not a default
         * engine.
         */
        fun fromRaw(raw: String): TranscriptionEngine? =
            entries.firstOrNull { it.raw == raw }
    }
}
