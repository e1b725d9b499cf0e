package com.telrivio.core

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Pure geometry for the cadence fall. Every bar runs along one fixed axis of slope [SLOPE], preceded by a short tick
 * on the same axis; the caller paints the returned segments.
 */
object PhraseFall {
    /** Slope of the shared bar axis, y-down screen space. */
    const val SLOPE = 0.424474816209605

    data class Segment(
        val x0: Double, val y0: Double, val x1: Double, val y1: Double,
        val thickness: Double, val alpha: Double, val isLive: Boolean, val isTick: Boolean,
    )

    data class Rows(val live: Double, val history: List<Double>, val frac: Double)

    /** Maps a cadence value to a bar-length fraction in [0, 0.9]. */
    internal fun perceptualLen(value: Double) = 0.9 * (((value - 0.03) / 0.60).coerceIn(0.0, 1.0)).pow(1.1)

    private fun smoothstep01(x: Double) = x * x * (3.0 - 2.0 * x)

    /**
     * @param rows live value, older values in history (index 0 is the row right below the live one), and the
     * fractional scroll offset in rows
     * @param width view width in px
     * @param height view height in px
     */
    fun layout(rows: Rows, width: Double, height: Double): List<Segment> {
        if (width <= 8 || height <= 8) return emptyList()
        /**
         * For example, a height of 30 gives a pitch of 5.0, while a height of 60 gives 10, clamped
         * to 7.5.
         */
        val pitch = (height / 6.0).coerceIn(4.5, 7.5)
        val thickness = pitch * 0.625
        val riseBudget = height * 0.52
        val tickLen = thickness * 1.15
        // Bar length is limited by the width and by how far the longest bar may rise.
        val usable = min(width - 3 - tickLen - 4, riseBudget / (0.9 * SLOPE))
        if (usable <= 4) return emptyList()
        val x0 = max(3.0, (width - (tickLen + usable * 0.9)) / 2)
        val barX0 = x0 + tickLen
        val maxRise = 0.9 * usable * SLOPE
        val topPad = maxRise + thickness * 0.5
        val track = height - topPad
        val rowCount = ceil(track / pitch).toInt() + 1
        val segments = ArrayList<Segment>()
        /**
         * Rows are emitted bottom-up, so the live row comes last and is painted on top.
         */
        for (i in rowCount downTo 0) {
            // When history runs short, missing rows count as 0.0 and draw only a tick.
            val value = if (i == 0) rows.live else rows.history.getOrElse(i - 1) { 0.0 }
            val y = topPad + (i + rows.frac) * pitch
            if (y > height + pitch) continue
            // Rows fade out as they move down the track.
            val fade01 = ((y - topPad) / track).coerceIn(0.0, 1.0)
            val alpha = (1.0 - fade01).pow(0.9)
            if (alpha <= 0.02) continue
            val live = i == 0
            // The live tick fades in over the first 35% of a scroll step, and row 1 eases from
            // 0.38 to the older rows' 0.24.
            val tickMult = if (live) 0.38 * smoothstep01((rows.frac / 0.35).coerceAtMost(1.0))
                else if (i == 1) 0.38 - 0.14 * smoothstep01((rows.frac / 0.50).coerceAtMost(1.0))
                else 0.24
            val tickAlpha = alpha * tickMult
            val tx1 = x0 + thickness * 0.31
            val tx2 = barX0 + thickness * 0.35
            if (tickAlpha > 0.02) {
                segments += Segment(
                    tx1, y + (barX0 - tx1) * SLOPE, tx2, y + (barX0 - tx2) * SLOPE,
                    thickness * 0.62, tickAlpha, live, isTick = true,
                )
            }
            if (value <= 0.012) continue
            // Small values still show a stub at least 0.9 thickness long.
            val len = max(thickness * 0.9, perceptualLen(value) * usable)
            var strokeAlpha = alpha
            if (live) strokeAlpha *= smoothstep01((rows.frac / 0.35).coerceAtMost(1.0))
            // Values from 0.012 to 0.05 fade in rather than appearing abruptly.
            strokeAlpha *= smoothstep01((((value - 0.012) / 0.038).coerceIn(0.0, 1.0)))
            if (strokeAlpha <= 0.02) continue
            segments += Segment(barX0, y, barX0 + len, y - len * SLOPE, thickness, strokeAlpha, live, isTick = false)
        }
        return segments
    }
}
