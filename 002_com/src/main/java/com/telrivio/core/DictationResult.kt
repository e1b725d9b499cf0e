package com.telrivio.core

/**
 * Pipeline output: the raw transcript, the cleaned text and the metadata gathered while
 * producing it.
 */
data class DictationResult(
    val rawTranscript: String,
    val cleanedText: String,
    val usedLLM: Boolean,
    val usage: EnhancementUsage?,
    val biasTrace: BiasTrace? = null,
    val language: String? = null,
    /** Why cleanup was skipped for this result, or [CleanupSkip.NONE]. */
    val cleanupSkip: CleanupSkip = CleanupSkip.NONE,
    val cleanupMeta: CleanupResponseMeta? = null,
)
