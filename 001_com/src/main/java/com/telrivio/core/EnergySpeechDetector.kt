package com.telrivio.core

import kotlin.math.sqrt

/**
 * Frame-level energy test: a frame is speech when its RMS reaches [silenceThreshold].
 * [frameSize] is the number of samples in one frame of [frameMilliseconds].
 */
class EnergySpeechDetector(
    sampleRate: Int,
    private val silenceThreshold: Float,
    frameMilliseconds: Double
) {
    val frameSize: Int = maxOf(1, (sampleRate * frameMilliseconds / 1000.0).toInt())

    fun isSpeech(samples: FloatArray, start: Int, end: Int): Boolean {
        if (end <= start) return false
        var sumSq = 0f
        for (i in start until end) {
            val s = samples[i]
            sumSq += s * s
        }
        return sqrt(sumSq / (end - start)) >= silenceThreshold
    }
}
