/*
 * Declares the suspend calls a Soniox take makes to its control backend: admission before
 * streaming, claiming a fallback, reporting completion, and releasing on cancel. All of these are
 * keyed by take id, while the routing hint needs only the platform and build.
 */
package com.telrivio.core

/** Control endpoints for Soniox take admission, fallback, completion, cancellation and routing hints. */
interface SonioxControlBackend {
    suspend fun sonioxAdmission(
        takeId: String,
        platform: String,
        appBuild: Int,
        languageHints: List<String>,
    ): SonioxWire.AdmissionParse

    /**
     * providerErrorType is optional, so a fallback can be claimed without a classified provider
     * error.
     */
    suspend fun sonioxClaimFallback(
        takeId: String,
        reason: String,
        providerErrorType: SonioxProviderErrorType? = null,
    ): SonioxWire.StateResolve

    suspend fun sonioxTranscriptionComplete(
        takeId: String,
        rawText: String,
        durationMs: Int?,
        localDay: String?,
        contextClassification: String? = null,
        timeoutSeconds: Double = 15.0,
    ): SonioxWire.CompletionEcho

    suspend fun sonioxCancelRelease(takeId: String): SonioxWire.StateResolve

    /** Backends without cancel-close confirmation report a malformed resolve. */
    suspend fun sonioxConfirmCancelClose(takeId: String): SonioxWire.StateResolve =
        SonioxWire.StateResolve.Malformed

    suspend fun sonioxRoutingHint(platform: String, appBuild: Int): SonioxHintResponse?
}
