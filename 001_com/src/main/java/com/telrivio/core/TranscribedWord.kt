package com.telrivio.core

/**
 * One transcribed word with its start and end times.
 */
data class TranscribedWord(
    val word: String,
    val start: Double,
    val end: Double
)
