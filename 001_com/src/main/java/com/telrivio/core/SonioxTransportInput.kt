package com.telrivio.core

/**
 * Inputs fed to the Soniox transport.
 */
sealed interface SonioxTransportInput {
    /**
     * Adding a case breaks every exhaustive when over these inputs until it is handled.
     */
    data object ConnectionOpened : SonioxTransportInput
    data class AdmissionResolved(val outcome: SonioxAdmissionOutcome) : SonioxTransportInput
    data object RecordingStopped : SonioxTransportInput
    data class FrameReceived(val frame: SonioxResultFrame) : SonioxTransportInput
    data class StreamFinished(val evidence: SonioxFinalEvidence) : SonioxTransportInput
    data class CompletionResolved(val state: String) : SonioxTransportInput
    /**
     * Unlike CompletionResolved, state may be null here, so handlers must cover that case.
     */
    data class FallbackClaimResolved(val state: String?) : SonioxTransportInput
    data class Failed(val reason: SonioxFailure) : SonioxTransportInput
    data object UserCancelled : SonioxTransportInput
    /** A phase timer armed under epoch [stamp] ran out. */
    data class TimerExpired(val stamp: Int) : SonioxTransportInput
}
