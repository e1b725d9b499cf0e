package com.telrivio.core

import java.time.LocalDate

data class DurableAsrRequestSnapshot(
    val operationKind: String,
    val operationId: String,
    val inputDigest: String,
    val requestFile: String,
    val requestSha256: String,
    val contentType: String,
    val engine: String,
    val language: String?,
    val prompt: String?,
    val temperature: Double,
    val durationMs: Long,
    val localDay: String,
    val chunkRange: DurableChunkRange? = null,
    val promptTerms: List<String> = emptyList()
) {
    /**
     * copy() also runs these checks.
     */
    init {
        require(operationKind.matches(OPERATION_KIND))
        // matches() needs the whole string to match, so digests are exactly 64 lowercase hex
        // characters; uppercase fails.
        require(operationId.matches(HEX_64) && inputDigest.matches(HEX_64))
        require(requestFile.matches(REQUEST_FILE) && requestSha256.matches(HEX_64))
        require(contentType.isNotBlank() && contentType.length <= 255)
        require(engine.isNotBlank() && engine.length <= 255)
        require(language == null || language.length <= 255)
        require(prompt == null || prompt.length <= 65000)
        require(temperature.isFinite() && durationMs >= 0L)
        // localDay must parse as an ISO yyyy-MM-dd date; a parse failure surfaces as
        // IllegalArgumentException.
        require(runCatching { LocalDate.parse(localDay) }.isSuccess)
        DurablePromptTerms.requireValid(promptTerms)
    }

    fun identity(takeId: String) = AsrRequestIdentity(
        takeId = takeId,
        operationId = operationId,
        inputDigest = inputDigest,
        operationKind = operationKind
    )

    companion object {
        // At most 128 characters, starting with a lowercase letter or digit.
        private val OPERATION_KIND = Regex("[a-z0-9][a-z0-9._:/-]{0,127}")
        private val HEX_64 = Regex("[0-9a-f]{64}")
        private val REQUEST_FILE = Regex("[0-9a-f]{64}\\.request")
    }
}
