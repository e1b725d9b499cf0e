package com.telrivio.core

/**
 * When a value is missing, compressionRatio defaults to 1.0 and start and end default to null.
 */
data class TranscriptSegment(
    val text: String,
    val avgLogprob: Double,
    val noSpeechProb: Double,
    /** 1.0 (neutral) when unknown. */
    val compressionRatio: Double = 1.0,
    /** Null when unknown. */
    val start: Double? = null,
    val end: Double? = null
)
