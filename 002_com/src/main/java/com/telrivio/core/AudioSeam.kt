/*
 * Joins a retained head of audio to a following body at a seam. headGain picks a gain that raises
 * the kept head towards a target level, limited so the head's peak stays under a ceiling. fadeFor
 * reports the crossfade width that compose will really use. compose then writes the gained head,
 * the crossfade and the untouched body tail into one new array. Because fadeFor and compose clamp
 * keep, skip and fade the same way, a caller can pass the value from fadeFor to headGain as its
 * fade argument.
 */
package com.telrivio.core

import kotlin.math.sqrt

// Pure 16 kHz mono PCM math for the live-chunking acoustic seam. Amplitude is
// normalized float -1..1, so the routines can run in a unit test without
// Android's audio stack.
object AudioSeam {
    const val FRAME_SAMPLES = 320 // 20 ms at 16 kHz.
    const val TARGET_LEVEL = 0.1f
    // A frame counts as content when its RMS is at or above CONTENT_FLOOR;
    // at least MIN_CONTENT_FRAMES such frames are needed before gain is applied.
    const val CONTENT_FLOOR = 0.004f
    const val MIN_CONTENT_FRAMES = 6
    const val CEILING_PEAK = 0.95f // peak headroom ceiling after gain.
    const val FADE_SAMPLES = 192 // 12 ms at 16 kHz.
    // Upper bound for the seam gain.
    const val MAX_SEAM_GAIN = 4f

    // Peak-weighted segment level: RMS over the loudest quarter of the frames
    // at or above the content floor.
    fun segmentLevel(samples: FloatArray): Float {
        // Under one frame, the result is the plain RMS of every sample, with no content floor
        // applied.
        val frameCount = samples.size / FRAME_SAMPLES
        if (frameCount < 1) {
            if (samples.isEmpty()) return 0f
            var sumSq = 0.0
            for (s in samples) sumSq += s.toDouble() * s
            return sqrt(sumSq / samples.size).toFloat()
        }
        val meansquares = ArrayList<Double>(frameCount)
        // Comparing mean squares with the squared floor avoids a square root for each frame.
        val floor = CONTENT_FLOOR.toDouble() * CONTENT_FLOOR
        for (f in 0 until frameCount) {
            var sumSq = 0.0
            val base = f * FRAME_SAMPLES
            for (i in base until base + FRAME_SAMPLES) sumSq += samples[i].toDouble() * samples[i]
            val meansquare = sumSq / FRAME_SAMPLES
            if (meansquare >= floor) meansquares.add(meansquare)
        }
        if (meansquares.isEmpty()) return 0f
        meansquares.sortDescending()
        // Takes a quarter of the content frames, rounded up. Example: 10 content frames give (10 +
        // 3) / 4 = 3, so the 3 loudest mean squares are averaged.
        val eligible = maxOf(1, (meansquares.size + 3) / 4)
        var sum = 0.0
        for (i in 0 until eligible) sum += meansquares[i]
        return sqrt(sum / eligible).toFloat()
    }

    // Number of frames at or above the content floor.
    fun contentFrames(samples: FloatArray): Int {
        val frameCount = samples.size / FRAME_SAMPLES
        if (frameCount < 1) return 0
        val floor = CONTENT_FLOOR.toDouble() * CONTENT_FLOOR
        var count = 0
        for (f in 0 until frameCount) {
            var sumSq = 0.0
            val base = f * FRAME_SAMPLES
            for (i in base until base + FRAME_SAMPLES) sumSq += samples[i].toDouble() * samples[i]
            if (sumSq / FRAME_SAMPLES >= floor) count++
        }
        return count
    }

    // Gain that raises the retained head [0, keep) towards TARGET_LEVEL. It is 1
    // unless the head carries enough content frames and is below target, and it
    // is capped by MAX_SEAM_GAIN and by the peak headroom of the head including
    // the fade region.
    fun headGain(head: FloatArray, keep: Int = head.size, fade: Int = 0): Float {
        val clampedKeep = minOf(maxOf(keep, 0), head.size)
        val gatedHead = if (clampedKeep == head.size) head else head.copyOfRange(0, clampedKeep)
        // Heads with fewer than 6 content frames, which includes anything under 120 ms, are left
        // ungained.
        if (contentFrames(gatedHead) < MIN_CONTENT_FRAMES) return 1f
        val level = segmentLevel(gatedHead)
        if (level <= 0f || level >= TARGET_LEVEL) return 1f
        // The fade can reach only the samples after keep. Including them in the peak check keeps
        // the crossfade's gained head samples under the ceiling too.
        val clampedFade = minOf(maxOf(fade, 0), head.size - clampedKeep)
        val fadeInclusiveHead = if (clampedKeep + clampedFade == head.size)
            head else head.copyOfRange(0, clampedKeep + clampedFade)
        val fadeInclusivePeak = AudioNormalize.peak(fadeInclusiveHead)
        val fadeInclusiveHeadCap = when {
            fadeInclusivePeak >= CEILING_PEAK -> 1f
            fadeInclusivePeak > 0f -> CEILING_PEAK / fadeInclusivePeak
            else -> MAX_SEAM_GAIN
        }
        // Example: a level of 0.05 and a fade-inclusive peak of 0.5 give min(4, 2, 1.9) = 1.9. The
        // result is never below 1.
        val gain = minOf(MAX_SEAM_GAIN, TARGET_LEVEL / level, fadeInclusiveHeadCap)
        return if (gain > 1f) gain else 1f
    }

    // The fade width compose will actually apply for the given sizes: the
    // requested width, limited by what remains of the head after keep and of
    // the body after skip.
    fun fadeFor(headCount: Int, keep: Int, bodyCount: Int, skip: Int, fadeSamples: Int = FADE_SAMPLES): Int {
        val clampedKeep = keep.coerceIn(0, headCount)
        val clampedSkip = skip.coerceIn(0, bodyCount)
        return minOf(maxOf(fadeSamples, 0), headCount - clampedKeep, bodyCount - clampedSkip)
    }

    // Two-region acoustic seam: the head's samples [0, keep) are kept with gain
    // applied; the head's [keep, keep+fade) and the body's [skip, skip+fade) are
    // linearly crossfaded into one output region; then the body's
    // [skip+fade, end) follows unchanged. Gained and blended samples are clamped to ±1.
    fun compose(
        head: FloatArray,
        keep: Int,
        body: FloatArray,
        skip: Int,
        gain: Float,
        fadeSamples: Int = FADE_SAMPLES,
    ): FloatArray {
        val clampedKeep = minOf(maxOf(keep, 0), head.size)
        val clampedSkip = minOf(maxOf(skip, 0), body.size)
        val fade = minOf(maxOf(fadeSamples, 0), head.size - clampedKeep, body.size - clampedSkip)

        // The head's fade samples overlap the body's, so the output length is keep plus whatever
        // remains of the body after skip.
        val out = FloatArray(clampedKeep + (body.size - clampedSkip))
        for (i in 0 until clampedKeep) out[i] = clamp(head[i] * gain)
        // Linear crossfade: the gained head fades out while the body fades in.
        for (i in 0 until fade) {
            // Sampling t at the midpoint of each step means no blend is purely head or purely
            // body. For a fade of 4, t is 0.125, 0.375, 0.625 and 0.875.
            val t = (i + 0.5) / fade
            val mixed = head[clampedKeep + i].toDouble() * gain * (1.0 - t) + body[clampedSkip + i] * t
            out[clampedKeep + i] = clamp(mixed.toFloat())
        }
        var outIndex = clampedKeep + fade
        // Body samples after the fade are copied without gain or clamping.
        for (i in (clampedSkip + fade) until body.size) { out[outIndex] = body[i]; outIndex++ }
        return out
    }

    private fun clamp(v: Float): Float = minOf(1f, maxOf(-1f, v))
}
