package com.telrivio.core

/**
 * Data-class equality compares every field, including the nullable language and prompt.
 */
data class DurableDiscoveredAsrRecipe(
    val contentType: String, val engine: String, val language: String?,
    val prompt: String?, val promptTerms: List<String>, val temperature: Double,
    val durationMs: Long, val localDay: String, val audioSha256: String,
)
