package ai.sysalia.windows.platform

import com.telrivio.core.AudioSeam

/**
 * Splices a take's primary capture leg and its Bluetooth leg into one stream, and composes /
 * pads the primary leg. Pure math on sample arrays and capture-clock timestamps.
 *
 * Each leg is positioned by its own start anchor and the nominal sample rate; the cut point is
 * snapped to the lowest-energy primary frame near the estimated cutover.
 */
object MicBridgeSplice {
    private const val NANOS_PER_SEC = 1_000_000_000.0
    /** Frame-energy comparisons within this much count as a tie (resolve toward the ideal point). */
    private const val ENERGY_TIE = 1e-9

    /**
     * The spliced 16 kHz mono stream: primary samples up to the chosen cut, then Bluetooth
     * samples from the matching instant on. [cutoverNanos] is the estimated switch instant.
     * An empty leg yields a copy of the other one.
     */
    fun spliceAt16k(
        primary: FloatArray,
        bluetooth: FloatArray,
        primaryStartNanos: Long,
        bluetoothStartNanos: Long,
        cutoverNanos: Long,
        rate: Int = 16000,
        searchMs: Int = 120,
        frameSamples: Int = 160, // 10 ms at 16 kHz
    ): FloatArray {
        require(rate > 0) { "rate must be positive" }
        if (bluetooth.isEmpty()) return primary.copyOf()
        if (primary.isEmpty()) return bluetooth.copyOf()
        val cut = chooseCut(primary, primaryStartNanos, cutoverNanos, rate, searchMs, frameSamples)
        val btStart = bluetoothStartIndex(cut, primaryStartNanos, bluetoothStartNanos, rate, bluetooth.size)
        // btStart is clamped to bluetooth.size, so the Bluetooth tail is never negative and the
        // output length is at least cut.
        val out = FloatArray(cut + (bluetooth.size - btStart))
        primary.copyInto(out, 0, 0, cut)
        bluetooth.copyInto(out, cut, btStart, bluetooth.size)
        return out
    }

    /**
     * [spliceAt16k] with an acoustic seam: from the chosen cut, the primary's next samples and the
     * Bluetooth samples from its start index are crossfaded over [AudioSeam.FADE_SAMPLES] (no gain),
     * so the output has the same length as the plain splice.
     */
    fun spliceAt16kSeamed(
        primary: FloatArray,
        bluetooth: FloatArray,
        primaryStartNanos: Long,
        bluetoothStartNanos: Long,
        cutoverNanos: Long,
        rate: Int = 16000,
        searchMs: Int = 120,
        frameSamples: Int = 160,
    ): FloatArray {
        require(rate > 0) { "rate must be positive" }
        if (bluetooth.isEmpty()) return primary.copyOf()
        if (primary.isEmpty()) return bluetooth.copyOf()
        val cut = chooseCut(primary, primaryStartNanos, cutoverNanos, rate, searchMs, frameSamples)
        val btStart = bluetoothStartIndex(cut, primaryStartNanos, bluetoothStartNanos, rate, bluetooth.size)
        return AudioSeam.compose(primary, cut, bluetooth, btStart, 1f)
    }

    /**
     * The crossfade width [spliceAt16kSeamed] applies for a primary of [primarySize] cut at [cut]
     * and a Bluetooth leg of [bluetoothSize] resumed at [bluetoothStart].
     */
    fun seamFadeSamples(primarySize: Int, cut: Int, bluetoothSize: Int, bluetoothStart: Int): Int =
        AudioSeam.fadeFor(primarySize, cut, bluetoothSize, bluetoothStart)

    /**
     * The primary-sample count before which the primary leg is kept, and after which Bluetooth
     * takes over. Candidate frames start every [frameSamples] from `idealCut - searchMs`, within
     * `[0, primaryLen]` and `idealCut ± searchMs`; the minimum-energy frame wins, ties broken by
     * nearest the ideal point. With no whole candidate frame the ideal point is used.
     */
    fun chooseCut(
        primary: FloatArray,
        primaryStartNanos: Long,
        cutoverNanos: Long,
        rate: Int = 16000,
        searchMs: Int = 120,
        frameSamples: Int = 160,
    ): Int {
        // A cutover before the primary start clamps to 0, and one past its end clamps to
        // primary.size.
        val ideal = nanosToSamples(cutoverNanos - primaryStartNanos, rate).coerceIn(0, primary.size)
        if (frameSamples <= 0) return ideal
        // The Long product avoids Int overflow. 120 ms at 16000 Hz gives 1920 samples.
        val search = (searchMs.toLong() * rate / 1_000L).toInt()
        val lo = (ideal - search).coerceAtLeast(0)
        val hi = (ideal + search).coerceAtMost(primary.size)
        var bestPos = ideal
        var bestEnergy = Double.MAX_VALUE
        var bestDist = Integer.MAX_VALUE
        var found = false
        var pos = lo
        // Only whole frames inside [lo, hi] count. Example: ideal 8000 and search 1920 give frames
        // at 6080, 6240 … 9760, so ideal itself is a candidate at 6080 + 12·160.
        while (pos + frameSamples <= hi) {
            var energy = 0.0
            for (i in pos until pos + frameSamples) energy += primary[i].toDouble() * primary[i]
            val dist = kotlin.math.abs(pos - ideal)
            // A frame must beat the best by more than ENERGY_TIE to win on energy alone. Within
            // the tie band the nearer frame wins, and at equal distance the earlier one stays.
            if (energy < bestEnergy - ENERGY_TIE || (energy <= bestEnergy + ENERGY_TIE && dist < bestDist)) {
                bestEnergy = energy
                bestDist = dist
                bestPos = pos
                found = true
            }
            pos += frameSamples
        }
        return if (found) bestPos else ideal
    }

    /**
     * The Bluetooth-stream index where splicing resumes: the moment the primary leg ends
     * ([cut] primary samples after its start anchor), expressed on the Bluetooth leg's own clock
     * and clamped to `[0, bluetoothSize]`.
     */
    fun bluetoothStartIndex(
        cut: Int,
        primaryStartNanos: Long,
        bluetoothStartNanos: Long,
        rate: Int = 16000,
        bluetoothSize: Int,
    ): Int {
        // Example: cut 8000 at 16 kHz is 500 ms after the primary anchor. With Bluetooth starting
        // 100 ms later, the index is 6400.
        val spliceNanos = primaryStartNanos + samplesToNanos(cut, rate)
        return nanosToSamples(spliceNanos - bluetoothStartNanos, rate).coerceIn(0, bluetoothSize)
    }

    /**
     * The fill target for [elapsedNanos] at [rate]: whole samples as s16 BYTES, capped at
     * [maxFillSeconds] of audio so a long elapsed time can't balloon into a huge allocation.
     */
    fun expectedBytes(elapsedNanos: Long, rate: Int, maxFillSeconds: Int = 30): Int {
        if (elapsedNanos <= 0 || rate <= 0) return 0
        val samples = (elapsedNanos.toDouble() * rate / NANOS_PER_SEC).toLong()
            .coerceIn(0, rate.toLong() * maxFillSeconds)
        // Two bytes per s16 sample. The 30 s cap at 16 kHz is 960000 bytes.
        return (samples * 2).coerceAtMost(Int.MAX_VALUE - 1L).toInt()
    }

    /**
     * The primary leg = javax head ∥ silence ∥ ffmpeg: silence fills the interval from the end
     * of the javax samples to the ffmpeg anchor (capped at 30 s), so ffmpeg audio lands at its
     * anchor. A missing ffmpeg leg or an unknown anchor (0) returns [javax] untouched.
     */
    fun composePrimary(
        javax: FloatArray,
        javaxStartNanos: Long,
        ffmpeg: FloatArray,
        ffAnchorNanos: Long,
        rate: Int = 16000,
    ): FloatArray {
        if (ffmpeg.isEmpty() || ffAnchorNanos == 0L) return javax
        if (javax.isEmpty()) {
            // The 30 s cap is 480000 samples at 16 kHz; the clamp also turns an anchor before the
            // javax start into no lead.
            val lead = nanosToSamples(ffAnchorNanos - javaxStartNanos, rate).coerceIn(0, rate * 30)
            val out = FloatArray(lead + ffmpeg.size)
            ffmpeg.copyInto(out, destinationOffset = lead)
            return out
        }
        val anchorIdx = nanosToSamples(ffAnchorNanos - javaxStartNanos, rate)
        // Here the whole javax leg is dropped and ffmpeg alone is returned.
        if (anchorIdx <= 0) return ffmpeg.copyOf() // ffmpeg starts no later than javax
        val headLen = minOf(anchorIdx, javax.size)
        // Example: javax 16000 samples and an anchor at 20000 give a head of 16000 and a gap of
        // 4000. An anchor inside javax truncates javax there and leaves no gap.
        val gap = (anchorIdx - headLen).coerceAtMost(rate * 30)
        val out = FloatArray(headLen + gap + ffmpeg.size)
        javax.copyInto(out, destinationOffset = 0, startIndex = 0, endIndex = headLen)
        ffmpeg.copyInto(out, destinationOffset = headLen + gap)
        return out
    }

    /**
     * Zero-pad the primary leg at its end to the window length [windowNanos] at [rate], adding
     * at most [maxPadSeconds] of silence. A leg already that long is returned unchanged.
     */
    fun padToWindow(primary: FloatArray, windowNanos: Long, rate: Int, maxPadSeconds: Int = 30): FloatArray {
        if (windowNanos <= 0 || rate <= 0) return primary
        val expected = (windowNanos.toDouble() * rate / NANOS_PER_SEC).toLong()
            .coerceIn(0, primary.size + rate.toLong() * maxPadSeconds).toInt()
        return if (expected <= primary.size) primary else primary.copyOf(expected)
    }

    /**
     * Clamping before toInt saturates huge offsets instead of letting them wrap to the wrong sign.
     */
    private fun nanosToSamples(nanos: Long, rate: Int): Int =
        Math.round(nanos.toDouble() * rate / NANOS_PER_SEC).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    /**
     * The product is computed in Double, so a large sample count cannot overflow.
     */
    private fun samplesToNanos(samples: Int, rate: Int): Long =
        Math.round(samples * NANOS_PER_SEC / rate)
}
