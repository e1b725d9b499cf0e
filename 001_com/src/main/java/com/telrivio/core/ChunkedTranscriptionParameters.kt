package com.telrivio.core

/**
 * Durations are in seconds except frameMilliseconds; sampleRate is samples per second.
 */
data class ChunkedTranscriptionParameters(
    val sampleRate: Int = 16_000,
    val shortDictationGateSeconds: Double = 60.0,
    val silenceGapSeconds: Double = 1.0,
    val minChunkSeconds: Double = 25.0,
    val maxChunkSeconds: Double = 90.0,
    val overlapSeconds: Double = 0.25,
    val silenceThreshold: Float = 0.012f,
    val frameMilliseconds: Double = 20.0
) {
    companion object {
        val DEFAULT = ChunkedTranscriptionParameters()
    }
}
