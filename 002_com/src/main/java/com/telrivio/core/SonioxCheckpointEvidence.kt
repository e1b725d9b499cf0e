/*
 * Bundles one checkpoint's final tokens, processed-audio time, audio duration, aggregates, and
 * admitted and detected languages.
 */
package com.telrivio.core

data class SonioxCheckpointEvidence(
    val finalTokens: List<SonioxToken>,
    val finalAudioProcMs: Int?,
    val audioDurationSeconds: Double,
    val aggregates: SonioxCheckpointAggregates,
    val admittedLanguages: List<String>,
    val detectedLanguage: String?
)
