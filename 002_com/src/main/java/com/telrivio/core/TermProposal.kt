/*
 * A proposed replacement for a misheard term, with a confidence and an optional learning policy.
 */
package com.telrivio.core

data class TermProposal(
    val misheard: String,
    val correct: String,
    val confidence: Double,
    val learningPolicy: String? = null,
)
