package com.telrivio.core

import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Streaming audio-row model behind the amplitude waterfall. One row of bars is emitted every
 * [ROW_DURATION] seconds.
 *
 * The live row is the window ending at "now"; its eased value is what [rows] returns as the
 * movable cell. For the first half of a row period the just-completed row is a blend of the
 * outgoing [handoffValue] and its own window, so it continues from the level the live row had
 * when it was handed off. Completed rows are computed from age-aligned windows over the buffer of
 * smoothed level samples.
 */
class PhraseFallHistory(maxRows: Int = 32) {

    /** One envelope sample: age in seconds behind "now", its smoothed level, and its wall-clock duration. */
    private class Sample(var age: Double, val level: Double, val dur: Double)

    companion object {
        const val ROW_DURATION = 0.3
        /** Minimum loudness window for the live row: the newest ~half of a row. Completed rows
         * use full-row windows. */
        const val LIVE_WINDOW = 0.144
        const val ATTACK_TAU = 0.12
        const val RELEASE_TAU = 0.35
        /** Time constants for easing the live (movable) row toward its window level. */
        const val LIVE_ATTACK_TAU = 0.16
        const val LIVE_RELEASE_TAU = 0.45
    }

    private val samples = ArrayDeque<Sample>()
    private var smoothed = 0.0
    /** Eased loudness of the live (newest, partial) row - the movable cell. */
    private var liveEased = 0.0
    /** Emission clock within the live row, in [0, ROW_DURATION). */
    private var rowClock = 0.0
    /** The live-row value that was on screen when the last completed row was handed to the fall, so
     * its slide-off meets the row entering rest rank 1 without a jump. */
    private var handoffValue: Double? = null

    /**
     * With historyCount up to maxRows, windows reach back less than (maxRows+1) row durations,
     * inside this extra second; 32 rows keep 10.6 s.
     */
    private val maxAge = maxOf(1, maxRows) * ROW_DURATION + 1.0

    fun reset() {
        samples.clear(); smoothed = 0.0; liveEased = 0.0; rowClock = 0.0; handoffValue = null
    }

    /** 3x^2 - 2x^3, the symmetric 0->1 ramp used for blending and easing. */
    private fun smoothstep01(x: Double): Double {
        return x * x * (3 - 2 * x)
    }

    /** Push one amplitude sample representing [dt] seconds of audio. */
    fun push(level: Double, dt: Double) {
        // Since step never exceeds 0.2, below ROW_DURATION, one push crosses at most one row
        // boundary, so one subtraction keeps rowClock in range.
        val step = dt.coerceIn(0.001, 0.2)
        // Envelope with a fast attack and a slower release.
        val tau = if (level > smoothed) ATTACK_TAU else RELEASE_TAU
        // Moves by 1 - exp(-step/tau) of the gap; a step equal to tau covers about 63%.
        smoothed += (level - smoothed) * (1.0 - exp(-step / tau))

        for (s in samples) s.age += step
        samples.addLast(Sample(0.0, smoothed, step))
        while (samples.isNotEmpty() && samples.first().age > maxAge) samples.removeFirst()

        rowClock += step
        if (rowClock >= ROW_DURATION) {
            rowClock -= ROW_DURATION
            // Taken before this push eases liveEased, so it is the value last shown.
            handoffValue = liveEased
        }

        // Target for the live row: the level of the window ending at "now", at least
        // LIVE_WINDOW long and growing with the current row.
        val rawLive = windowLevel(0.0, maxOf(LIVE_WINDOW, rowClock))
        // Near the end of a row period, shorten the live cell's time constant (by up to 90%)
        // so the live value catches up before it is handed off.
        val frac = rowClock / ROW_DURATION
        // Zero until frac 0.55 and one at the row end; at frac 0.775 it is 0.5, cutting tau by
        // 45%.
        val close = smoothstep01(((frac - 0.55) / 0.45).coerceIn(0.0, 1.0))
        val baseTau = if (rawLive > liveEased) LIVE_ATTACK_TAU else LIVE_RELEASE_TAU
        val ltau = maxOf(0.01, baseTau * (1.0 - 0.9 * close))
        liveEased += (rawLive - liveEased) * (1.0 - exp(-step / ltau))
        // Snaps to the same 0.001 level that windowLevel treats as silence.
        if (liveEased < 0.001) liveEased = 0.0
    }

    /** Loudness of [from, to] seconds behind "now": the sqrt of the time-weighted mean of
     * squares, mixed with the window's peak level and capped at 1. Returns 0 when no sample in
     * the window rises above the silence threshold. */
    private fun windowLevel(from: Double, to: Double): Double {
        var num = 0.0; var den = 0.0; var mx = 0.0; var hot = false
        for (s in samples) {
            // Overlap of the sample's span [age, age+dur] with the window; samples outside it give
            // zero or less.
            val ov = minOf(s.age + s.dur, to) - maxOf(s.age, from)
            if (ov <= 0.0) continue
            if (s.level > 0.001) hot = true
            num += s.level * s.level * ov
            den += ov
            mx = maxOf(mx, s.level)
        }
        if (!hot || den <= 0) return 0.0
        // Example: two equal-length samples at 0.2 and 0.6 give 0.55*0.447 + 0.45*0.6, about 0.52.
        return minOf(1.0, 0.55 * sqrt(num / den) + 0.45 * mx)
    }

    /**
     * Values the waterfall displays for [historyCount] completed rows (at least one), plus the
     * live row and the position within the current row period.
     */
    fun rows(historyCount: Int): PhraseFall.Rows {
        val frac = rowClock / ROW_DURATION
        // Completed row k (from-now index 1..N) covers (k-1+frac)..(k+frac) row durations behind "now".
        val growing = ArrayList<Double>(historyCount)
        for (i in 1..maxOf(1, historyCount)) {
            // Example: frac 0.5 puts row 1 at 0.15 to 0.45 s behind now.
            val a = ((i - 1) + frac) * ROW_DURATION
            var v = windowLevel(a, a + ROW_DURATION)
            // Only the just-completed row is still in its handoff; blend it from the value left
            // behind by the outgoing live row into its window level across the first half of the
            // row period. Deeper ranks are untouched.
            val h = handoffValue
            if (i == 1 && h != null) {
                // Blend reaches 1 at frac 0.5; at frac 0.25 the row is an even mix of both values.
                val blend = smoothstep01(minOf(1.0, frac / 0.5))
                v = h * (1.0 - blend) + v * blend
            }
            growing.add(v)
        }

        return PhraseFall.Rows(liveEased, growing, frac)
    }
}
