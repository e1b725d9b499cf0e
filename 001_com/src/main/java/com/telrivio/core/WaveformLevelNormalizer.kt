package com.telrivio.core

import kotlin.math.exp

/**
 * Maps buffer RMS to a 0..1 level for the waveform meter. A noise floor follows quiet input down
 * at once and rises slowly (floorRiseSeconds, capped at floorCeiling); input below floor ×
 * gateMargin reads as silence. The peak follows loud input up at once and releases over
 * peakReleaseSeconds; the span between gate and peak is at least minSpan. The result is smoothed
 * over smoothingSeconds. Time advances by sampleCount / sampleRate per call.
 */
class WaveformLevelNormalizer(
    private val parameters: WaveformLevelParameters = WaveformLevelParameters.DEFAULT,
) {
    private var floor = parameters.floorCeiling
    private var peak = 0.0
    private var level = 0.0

    fun normalize(rms: Float, sampleCount: Int): Float {
        val value = rms.toDouble().takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val dt = sampleCount.coerceAtLeast(0) / parameters.sampleRate

        floor = if (value < floor) {
            value
        } else {
            floor + (value - floor) * rate(dt, parameters.floorRiseSeconds)
        }.coerceAtMost(parameters.floorCeiling)

        peak = if (value > peak) value else peak + (value - peak) * rate(dt, parameters.peakReleaseSeconds)

        val gate = floor * parameters.gateMargin
        val span = maxOf(peak - gate, parameters.minSpan)
        val target = ((value - gate) / span).coerceIn(0.0, 1.0)
        level += (target - level) * rate(dt, parameters.smoothingSeconds)
        return level.toFloat().coerceIn(0f, 1f)
    }

    // Fraction of the way to the target covered in dt for a first-order follower with time
    // constant tau; a non-positive tau follows at once.
    private fun rate(dt: Double, tau: Double): Double =
        if (tau <= 0.0) 1.0 else 1.0 - exp(-dt / tau)
}
