package com.telrivio.core

import java.time.LocalDate

data class DurableAsrRequestMetadata(
    val contentType: String,
    val engine: String,
    val language: String?,
    val prompt: String?,
    val temperature: Double,
    val durationMs: Long,
    val localDay: String,
    val chunkRange: DurableChunkRange? = null,
    val promptTerms: List<String> = emptyList(),
) {
    /**
     * Any broken limit throws IllegalArgumentException during construction.
     */
    init {
        require(contentType.isNotBlank() && contentType.length <= 255)
        require(engine.isNotBlank() && engine.length <= 255)
        require(language == null || language.length <= 255)
        require(prompt == null || prompt.length <= 65_000)
        // Rejects NaN and infinite temperatures and negative durations.
        require(!temperature.isInfinite() && !temperature.isNaN() && durationMs >= 0)
        // localDay must parse as an ISO yyyy-MM-dd date; a parse failure becomes a failed require.
        require(runCatching { LocalDate.parse(localDay) }.isSuccess)
        DurablePromptTerms.requireValid(promptTerms)
    }
}
