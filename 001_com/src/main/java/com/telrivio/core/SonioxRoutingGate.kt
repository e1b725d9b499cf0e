package com.telrivio.core

object SonioxRoutingGate {
    fun decide(
        hint: SonioxRoutingHint?,
        account: String,
        takeClass: SonioxTakeClass,
        nowEpochMs: Long,
        providerDegraded: Boolean = false,
    ): SonioxRouteDecision {
        // Take class is checked before the hint, so ineligible takes skip even when no hint
        // exists.
        if (takeClass !in setOf(SonioxTakeClass.NORMAL, SonioxTakeClass.SLATE)) {
            return SonioxRouteDecision.GroqOnly(SkipReason.INELIGIBLE_TAKE_CLASS)
        }
        val h = hint ?: return SonioxRouteDecision.GroqOnly(SkipReason.NO_HINT)
        // An empty account never matches, even a hint whose accountId is also empty.
        if (account.isEmpty() || h.accountId != account) {
            return SonioxRouteDecision.GroqOnly(SkipReason.ACCOUNT_MISMATCH)
        }
        if (!h.isFresh(nowEpochMs)) return SonioxRouteDecision.GroqOnly(SkipReason.EXPIRED)
        if (!h.shouldAttemptSoniox) return SonioxRouteDecision.GroqOnly(SkipReason.DISABLED)
        // An open provider breaker keeps takes off Soniox until it closes.
        if (providerDegraded) return SonioxRouteDecision.GroqOnly(SkipReason.PROVIDER_DEGRADED)
        return SonioxRouteDecision.AttemptSoniox(h.configVersion)
    }
}
