package com.telrivio.core

/**
 * Keeps the raw transcript beside the cleaned text; bias trace and language default to null.
 */
data class DictationResult(
    val rawTranscript: String,
    val cleanedText: String,
    val usedLLM: Boolean,
    val usage: EnhancementUsage?,
    // Optional bias diagnostics.
    val biasTrace: BiasTrace? = null,
    val language: String? = null
)
