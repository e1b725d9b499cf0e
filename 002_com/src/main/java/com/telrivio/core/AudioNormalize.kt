/*
 * Raises quiet audio before recognition. The peak of the absolute samples picks a gain, and
 * normalized applies that gain with clamping to ±1. When the gain is 1, normalized returns the
 * input array itself.
 */
package com.telrivio.core

// Conservative pre-ASR gain: quiet but non-silent audio is raised towards the
// target peak, up to maxGain.
object AudioNormalize {
    const val targetPeak = 0.30f
    const val maxGain = 4f
    const val silenceFloor = 0.02f

    fun peak(samples: FloatArray): Float {
        var peak = 0f
        samples.forEach {
            val a = if (it < 0f) -it else it
            if (a > peak) peak = a
        }
        return peak
    }

    /**
     * Example: a peak of 0.1 gives 0.30 / 0.1 = 3. A peak of 0.05 would give 6 but is capped at 4.
     * A peak below 0.02 or at least 0.30 gets 1.
     */
    fun asrGain(peak: Float): Float =
        if (peak < silenceFloor || peak >= targetPeak) 1f
        else minOf(maxGain, targetPeak / peak).let { if (it > 1f) it else 1f }

    fun normalized(samples: FloatArray): FloatArray {
        val gain = asrGain(peak(samples))
        if (gain == 1f) return samples
        return FloatArray(samples.size) { (samples[it] * gain).coerceIn(-1f, 1f) }
    }
}
