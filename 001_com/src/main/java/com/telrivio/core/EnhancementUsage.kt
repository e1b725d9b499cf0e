package com.telrivio.core

/**
 * Token usage of one enhancement call.
 */
data class EnhancementUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val reasoningTokens: Int,
)
