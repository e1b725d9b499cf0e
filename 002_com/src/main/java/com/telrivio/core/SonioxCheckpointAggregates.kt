/*
 * Holds running totals over final tokens: their count, time span, confidence sum and count,
 * per-language counts, and an ordering flag.
 */
package com.telrivio.core

data class SonioxCheckpointAggregates(
    val finalTokenCount: Int = 0,
    val monotonicityViolated: Boolean = false,
    val minStartMs: Int? = null,
    val maxEndMs: Int? = null,
    val confidenceSum: Double = 0.0,
    val confidenceCount: Int = 0,
    val languageTokenCounts: Map<String, Int> = emptyMap(),
    val lastStartMs: Int = Int.MIN_VALUE
)
