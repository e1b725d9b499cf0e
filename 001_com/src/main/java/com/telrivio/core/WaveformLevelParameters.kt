package com.telrivio.core

/**
 * Durations are in seconds; sampleRate defaults to 16 kHz, as used by DEFAULT.
 */
data class WaveformLevelParameters(
    val sampleRate: Double = 16_000.0,
    val floorCeiling: Double = 0.005,
    val gateMargin: Double = 1.2,
    val minSpan: Double = 0.012,
    val floorRiseSeconds: Double = 2.0,
    val peakReleaseSeconds: Double = 1.2,
    val smoothingSeconds: Double = 0.08,
) {
    companion object {
        val DEFAULT = WaveformLevelParameters()
    }
}
