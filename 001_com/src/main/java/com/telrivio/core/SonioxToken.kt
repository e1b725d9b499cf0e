package com.telrivio.core

/** A single Soniox transcription token with its optional timing, confidence and language. */
data class SonioxToken(
    val text: String,
    val startMs: Int? = null,
    val endMs: Int? = null,
    val confidence: Double? = null,
    val isFinal: Boolean,
    val language: String? = null,
)
