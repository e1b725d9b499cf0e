package com.telrivio.core

/**
 * Data class equality compares all three fields, including confidence.
 */
data class TermProposal(
    val misheard: String,
    val correct: String,
    val confidence: Double,
)
