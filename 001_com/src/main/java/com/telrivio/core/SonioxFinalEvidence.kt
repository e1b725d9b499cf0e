package com.telrivio.core

/**
 * Final transcript text of a Soniox take together with its token evidence.
 *
 * @property detectedLanguage the dominant language of [aggregates].
 */
data class SonioxFinalEvidence(
    val text: String,
    val finalAudioProcMs: Int?,
    val audioDurationSeconds: Double,
    val aggregates: SonioxTokenAggregates,
    val admittedLanguages: List<String>,
    val finalTokens: List<SonioxToken> = emptyList(),
) {
    /**
     * Read from aggregates on every access, so it is null whenever there is no dominant language.
     */
    val detectedLanguage: String? get() = aggregates.dominantLanguage
}
