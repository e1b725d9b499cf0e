/*
 * Closed set of admission results; each variant carries only its own data, with retry delays in
 * milliseconds or seconds.
 */
package com.telrivio.core

sealed interface SonioxAdmissionOutcome {
    data class Soniox(val snapshot: ASRRouteSnapshot) : SonioxAdmissionOutcome

    data class GroqBatch(val reason: String) : SonioxAdmissionOutcome

    data object Completed : SonioxAdmissionOutcome

    data class RetryLater(val afterMs: Int) : SonioxAdmissionOutcome

    data class Unavailable(val retryAfterSeconds: Int) : SonioxAdmissionOutcome
}
