package com.telrivio.core

/**
 * Sealed, so every exhaustive `when` over these states must handle each one; adding a state breaks
 * compilation of such matches until they cover it.
 */
sealed interface SonioxTransportState {
    data object Admitting : SonioxTransportState
    data class Connecting(val snapshot: ASRRouteSnapshot) : SonioxTransportState
    data class Configuring(val snapshot: ASRRouteSnapshot) : SonioxTransportState
    data class Streaming(val snapshot: ASRRouteSnapshot) : SonioxTransportState
    data class Draining(val snapshot: ASRRouteSnapshot) : SonioxTransportState
    data class AwaitingCompletion(val evidence: SonioxFinalEvidence) : SonioxTransportState
    /**
     * Evidence is nullable here, so a fallback claim can begin with no final evidence, unlike
     * AwaitingCompletion, which always carries it.
     */
    data class ClaimingFallback(val reason: SonioxFailure, val evidence: SonioxFinalEvidence?, val attempt: Int) : SonioxTransportState
    data class FallbackClaimedAwaitingStop(val reason: SonioxFailure) : SonioxTransportState
    data class ClaimDeferredAwaitingStop(val reason: SonioxFailure) : SonioxTransportState
    data class ClaimDeferredToRecovery(val reason: SonioxFailure) : SonioxTransportState
    data class Finalized(val result: SonioxAcceptedResult) : SonioxTransportState
    data class FellBackToGroq(val reason: SonioxFailure) : SonioxTransportState
    data object LostRace : SonioxTransportState
    data object SonioxAlreadyComplete : SonioxTransportState
    data class RoutedToGroqBatch(val reason: String) : SonioxTransportState
    data object AdmittedCompleted : SonioxTransportState
    data class RetryAdmission(val afterMs: Int, val reason: SonioxAdmissionRetryReason) : SonioxTransportState
    data object UserCancelled : SonioxTransportState
}
