package com.telrivio.core

/**
 * The result of a transcription: text plus optional structured metadata. Everything below `text`
 * defaults to empty, so only `text` is always present.
 */
data class Transcription(
    val text: String,
    val words: List<TranscribedWord> = emptyList(),
    val segments: List<TranscriptSegment> = emptyList(),
    val language: String = "",
    val duration: Double = 0.0,
)
