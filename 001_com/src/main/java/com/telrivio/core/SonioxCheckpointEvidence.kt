package com.telrivio.core

/**
 * finalAudioProcMs is nullable, so consumers must handle its absence.
 */
data class SonioxCheckpointEvidence(
    val finalTokens: List<SonioxToken>,
    val finalAudioProcMs: Int?,
    val audioDurationSeconds: Double,
    val aggregates: SonioxCheckpointAggregates,
    val admittedLanguages: List<String>,
    val detectedLanguage: String?,
)
