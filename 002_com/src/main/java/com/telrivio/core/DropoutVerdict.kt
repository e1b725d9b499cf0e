/*
 * Maps four per-recording figures to one of four verdicts through ordered thresholds, checked from
 * worst to best. The thresholds are sample counts, and the first rule that matches decides the
 * result.
 */
package com.telrivio.core

/**
 * Classifies a recording's dropout outcome from its patched and unrepaired sample totals, its
 * largest outage and the region-switch cause.
 */
object DropoutVerdict {
    /** Cumulative unrepaired samples at which speech counts as lost: 1 s at 16 kHz. */
    const val LOST_CUMULATIVE_SAMPLES = 16_000L

    /** A single outage of this size counts as lost speech: 2 s at 16 kHz. */
    const val LOST_SINGLE_OUTAGE_SAMPLES = 32_000L

    /** Patched samples needed for a recording to count as repaired. */
    const val REPAIRED_FLOOR_SAMPLES = 4_800L   // 0.3s @ 16kHz
    /** Unrepaired samples at which a recording counts as degraded. */
    const val DEGRADED_FLOOR_SAMPLES = 3_840L // equals DropoutRepair.MIN_HOLE_SAMPLES

    /**
     * The order from clean to lost follows the order in which classify checks the thresholds.
     */
    enum class Verdict { CLEAN, REPAIRED, DEGRADED, SPEECH_LOST }

    /** Speech is lost past either loss bar or on a single-hole region switch; otherwise the
     *  unrepaired total decides DEGRADED, then the patched total decides REPAIRED over CLEAN. */
    fun classify(
        patchedPositiveSamples: Long,
        unrepairedPositiveSamples: Long,
        largestPositiveOutageSamples: Long,
        regionSwitchCause: DropoutEscalation.Cause,
    ): Verdict = when {
        // Loss is checked first, so unrepaired 0 with a largest outage of 32000 gives SPEECH_LOST,
        // whatever the patched total.
        unrepairedPositiveSamples >= LOST_CUMULATIVE_SAMPLES
            || largestPositiveOutageSamples >= LOST_SINGLE_OUTAGE_SAMPLES
            || regionSwitchCause == DropoutEscalation.Cause.SINGLE_HOLE -> Verdict.SPEECH_LOST
        unrepairedPositiveSamples >= DEGRADED_FLOOR_SAMPLES -> Verdict.DEGRADED
        // Unrepaired 0 with patched 4800 gives REPAIRED, while patched 4799 gives CLEAN.
        patchedPositiveSamples >= REPAIRED_FLOOR_SAMPLES -> Verdict.REPAIRED
        else -> Verdict.CLEAN
    }
}
