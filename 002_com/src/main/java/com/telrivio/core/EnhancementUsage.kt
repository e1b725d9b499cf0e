package com.telrivio.core

/**
 * Token usage reported for an enhancement call.
 */
data class EnhancementUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val reasoningTokens: Int,
)
