package com.telrivio.core

/**
 * Only text is required. The other fields default to empty, blank or zero.
 */
data class Transcription(
    val text: String,
    val words: List<TranscribedWord> = emptyList(),
    val segments: List<TranscriptSegment> = emptyList(),
    val language: String = "",
    val duration: Double = 0.0
)
