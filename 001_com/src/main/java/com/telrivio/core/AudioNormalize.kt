package com.telrivio.core

import kotlin.math.min

/**
 * Pure policy for the ASR-input peak-normalize stage: quiet audio is boosted
 * towards [targetPeak] before transcription.
 */
object AudioNormalize {
    /** Peak at/above which no boost is applied. */
    const val targetPeak = 0.3f
    /** No boost ever exceeds 4x (+12 dB). */
    const val maxGain = 4.0f
    /** Below this peak a segment is treated as silence and left alone. */
    const val silenceFloor = 0.02f

    /** Max absolute sample value. Non-negative; an empty array is 0. */
    fun peak(samples: FloatArray): Float {
        var p = 0f
        for (s in samples) {
            val a = if (s < 0f) -s else s
            if (a > p) p = a
        }
        return p
    }

    /** Gain to apply before ASR: clamp(target / peak, [1, maxGain]) — 1 (unchanged)
     * for peaks below silenceFloor, peaks already at target, or any peak
     * that would need less than unity. */
    fun asrGain(peak: Float): Float {
        if (peak < silenceFloor || peak >= targetPeak) return 1f
        // For example, a peak of 0.05 would need 6x, so it is capped at 4x and reaches 0.2; a peak
        // of 0.15 gets 2x and reaches 0.3.
        val gain = min(maxGain, targetPeak / peak)
        return if (gain > 1f) gain else 1f
    }

    /** The ASR-input copy of [samples]: returns the SAME array instance when no boost
     * applies, else a gained copy clamped to [-1,1]. The input is never mutated. */
    fun normalized(samples: FloatArray): FloatArray {
        val gain = asrGain(peak(samples))
        // Exact float comparison holds because every no-boost path in asrGain returns the literal
        // 1f.
        if (gain == 1f) return samples
        val out = FloatArray(samples.size)
        for (i in samples.indices) {
            out[i] = (samples[i] * gain).coerceIn(-1f, 1f)
        }
        return out
    }
}
