/*
 * Each stamp call advances shared state, so every read must be stamped exactly once, in capture
 * order. Start times come from the running sample count rather than from each read's own timing,
 * so steady reads yield contiguous frames.
 */
package com.telrivio.core

/**
 * Maps raw PCM read-return timestamps to capture time.
 *
 * Each read's samples are assigned the span of capture time they represent by
 * backdating the read-return instant by the buffer's length in time, then
 * accumulating from a base. The estimate is floor-relative: a read is only a
 * discontinuity if it breaks the established minimum phase deviation by more than
 * the gap threshold, in which case the timeline is re-based and a new epoch starts.
 */
class BackstopFeedClock(
    private val sampleRateHz: Long = 16_000,
    private val gapThresholdNanos: Long = 40_000_000
) {
    private var capturedSamples = 0L
    private var baseNanos = Long.MIN_VALUE
    private var epoch = 0
    private var minPhaseDeviation = 0L

    fun stamp(sampleCount: Int, readReturnNanos: Long): Stamp {
        // Example at 16 kHz: 320 samples span 20 ms, so a read returning at 1,000 ms backdates to
        // 980 ms, and the first call anchors the base there.
        val backdatedCapture = readReturnNanos - sampleCount * 1_000_000_000L / sampleRateHz
        if (baseNanos == Long.MIN_VALUE) {
            baseNanos = backdatedCapture
            minPhaseDeviation = 0L
        }
        val captureNanos = baseNanos + capturedSamples * 1_000_000_000L / sampleRateHz
        val phaseDeviation = backdatedCapture - captureNanos
        // Continuing the example: a second 320-sample read returning at 1,070 ms backdates to
        // 1,050 ms against an expected 1,000 ms. The 50 ms deviation exceeds 40 ms, so the epoch
        // becomes 1 and the base moves to 1,050 ms.
        when {
            // Late-read jitter relative to the best observed phase is only a gap if it
            // exceeds the threshold.
            phaseDeviation - minPhaseDeviation > gapThresholdNanos -> {
                // Start a new epoch and re-anchor at the later of the backdated and
                // accumulated estimates.
                epoch++
                baseNanos = maxOf(backdatedCapture, captureNanos)
                capturedSamples = 0
                minPhaseDeviation = 0L
            }
            phaseDeviation < minPhaseDeviation -> minPhaseDeviation = phaseDeviation
        }
        val frameNanos = baseNanos + capturedSamples * 1_000_000_000L / sampleRateHz
        capturedSamples += sampleCount
        return Stamp(frameNanos, epoch)
    }

    data class Stamp(val startNanos: Long, val epoch: Int)
}
