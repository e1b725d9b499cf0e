package com.telrivio.core

import kotlin.math.pow

/** Scoring policy constants. */
object Scoring {
    const val manualBaseScore = 1.0
    const val learnedBaseScore = 0.35
    const val enforcementThreshold = 0.6
    const val confirmationGain = 0.2
    const val proposalActivationConfidence = 0.85
    const val revertPenaltyMultiplier = 4.0
    const val decayHalfLifeDays = 21.0
    const val maxScore = 1.5
    const val minScoreBeforeForget = 0.05

    fun decayed(score: Double, daysSinceLastSeen: Double): Double {
        // Zero or negative elapsed time leaves the score unchanged.
        if (daysSinceLastSeen <= 0) return score
        // Halves every 21 days, e.g. 1.0 after 42 days gives 0.25.
        return score *0.5.pow(daysSinceLastSeen / decayHalfLifeDays)
    }
}
