package com.telrivio.core

/**
 * Either try Soniox with the hint's config version, or use Groq alone.
 */
sealed interface SonioxRouteDecision {
    data class AttemptSoniox(val configVersion: Int) : SonioxRouteDecision
    data class GroqOnly(val reason: SkipReason) : SonioxRouteDecision
}
