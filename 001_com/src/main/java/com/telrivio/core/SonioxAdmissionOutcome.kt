package com.telrivio.core

/**
 * Outcome of a Soniox admission decision. The deferred retry arm carries its own `afterMs`.
 */
sealed interface SonioxAdmissionOutcome {
    /**
     * Live-ASR route carrying the [snapshot] to stream with. No retry field: a retry is the
     * [RetryLater] arm.
     */
    data class Soniox(
        val snapshot: ASRRouteSnapshot,
    ) : SonioxAdmissionOutcome

    /**
     * Fall back to Groq batch; [reason] is the provider-exit reason passed through to the caller.
     */
    data class GroqBatch(
        val reason: String,
    ) : SonioxAdmissionOutcome

    /** Admission completed with nothing further to do. */
    data object Completed : SonioxAdmissionOutcome

    /** Retry the verdict after [afterMs]. */
    data class RetryLater(
        val afterMs: Int,
    ) : SonioxAdmissionOutcome

    /** Backup unavailable; [retryAfterSeconds] is the retry delay. */
    data class Unavailable(
        val retryAfterSeconds: Int,
    ) : SonioxAdmissionOutcome
}
