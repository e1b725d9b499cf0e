package com.telrivio.core

/**
 * Sealed, so a when over these effects must cover every variant; the data objects carry no
 * payload.
 */
sealed interface SonioxTransportEffect {
    data class OpenConnection(val snapshot: ASRRouteSnapshot) : SonioxTransportEffect
    data object SendConfig : SonioxTransportEffect
    data object FlushBacklog : SonioxTransportEffect
    data object SendEos : SonioxTransportEffect
    data object SealChunkPlan : SonioxTransportEffect
    data object ResolveCompletion : SonioxTransportEffect
    /**
     * Every fallback-related effect carries the SonioxFailure that led to it.
     */
    data class ClaimGroqFallback(val reason: SonioxFailure) : SonioxTransportEffect
    /** 在 [afterMs] 毫秒后重试认领 Groq 回退。 */
    data class RetryClaimFallback(val reason: SonioxFailure, val afterMs: Int) : SonioxTransportEffect
    /** 不认领 Groq 回退,交由持久恢复处理。 */
    data class DeferClaimToDurableRecovery(val reason: SonioxFailure) : SonioxTransportEffect
    data class BeginGroqFallback(val reason: SonioxFailure) : SonioxTransportEffect
    data object CloseConnection : SonioxTransportEffect
    data class DeliverResult(val result: SonioxAcceptedResult) : SonioxTransportEffect
}
