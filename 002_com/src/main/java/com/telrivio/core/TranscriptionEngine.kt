/*
 * Maps each transcription engine to the raw string it is stored as, a short user-facing label and
 * a one-line description.
 */
package com.telrivio.core

/**
 * Which ASR engine processes a dictation, identified by its [raw] value.
 */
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
            PARAKEET -> "Runs on Quillbird\u2019s private server."
        }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "groq" yields GROQ while "Groq" or an unknown
         * string yields null.
         */
        fun fromRaw(raw: String): TranscriptionEngine? = entries.firstOrNull { it.raw == raw }
    }
}
