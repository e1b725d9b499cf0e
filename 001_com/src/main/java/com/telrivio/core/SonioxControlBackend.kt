package com.telrivio.core

interface SonioxControlBackend {
    suspend fun sonioxAdmission(takeId: String, platform: String, appBuild: Int, languageHints: List<String>)
        : SonioxWire.AdmissionParse
    suspend fun sonioxRoutingHint(platform: String, appBuild: Int): SonioxHintResponse
    suspend fun sonioxClaimFallback(takeId: String, reason: String)
        : SonioxWire.StateResolve
    /**
     * Callers that omit them send no context classification and wait up to 15 seconds.
     */
    suspend fun sonioxTranscriptionComplete(
        takeId: String, rawText: String, durationMs: Int?, localDay: String?,
        contextClassification: String? = null, timeoutSeconds: Double = 15.0,
    ): SonioxWire.CompletionEcho
    suspend fun sonioxCancelRelease(takeId: String): SonioxWire.StateResolve
}
