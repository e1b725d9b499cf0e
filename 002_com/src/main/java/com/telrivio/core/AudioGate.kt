/*
 * Decides whether audio holds any speech by splitting it into 20 ms frames at 16 kHz and counting
 * the frames whose RMS reaches a fixed threshold. WAV bytes are first decoded by decodePCM16 into
 * normalized floats, which the float overload then scans. speechSeconds uses the same frame test
 * to turn the voiced count into a duration.
 */
package com.telrivio.core

import kotlin.math.sqrt

// Client-side speech gate: a deterministic RMS scan over 16-bit PCM audio that
// decides whether a clip contains any speech at all.
object AudioGate {
    const val voicedRMSThreshold = 0.012f
    const val minVoicedFrames = 6
    const val minVoicedFraction = 0.02
    private const val pcm16HeaderSize = 44

    /**
     * Returns false when decoding yields nothing, which includes any input of 44 bytes or fewer.
     */
    fun hasSpeech(wav: ByteArray): Boolean {
        val samples = decodePCM16(wav)
        if (samples.isEmpty()) return false
        return hasSpeech(samples)
    }

    // 20 ms RMS frames at 16 kHz, amplitude read in normalized float (the same
    // scale as the decoded PCM): a frame at or above the voiced threshold is
    // voiced, and the clip has speech when at least minVoicedFrames frames or
    // 2% of all frames are voiced.
    fun hasSpeech(samples: FloatArray): Boolean {
        // 320 samples is 20 ms at 16 kHz; clips shorter than one frame never count as speech.
        val frameSize = 320
        if (samples.size < frameSize) return false
        var voicedFrames = 0
        var testedFrames = 0
        var offset = 0
        // A trailing partial frame is ignored, so up to 319 final samples are never tested.
        while (offset + frameSize <= samples.size) {
            var sumSq = 0f
            for (i in offset until offset + frameSize) {
                val s = samples[i]
                sumSq += s * s
            }
            val rms = sqrt(sumSq / frameSize)
            if (rms >= voicedRMSThreshold) voicedFrames++
            testedFrames++
            offset += frameSize
        }
        if (testedFrames <= 0) return false
        // For clips under 300 frames the 2% rule passes first: with 100 frames, 2 voiced frames
        // give 0.02 and return true. Longer clips pass on 6 voiced frames.
        if (voicedFrames >= minVoicedFrames) return true
        return voicedFrames.toDouble() / testedFrames >= minVoicedFraction
    }

    // Seconds of voiced audio: voiced 20 ms frames times the frame length at 16 kHz.
    fun speechSeconds(samples: FloatArray): Double {
        val frameSize = 320
        if (samples.size < frameSize) return 0.0
        var voicedFrames = 0
        var offset = 0
        while (offset + frameSize <= samples.size) {
            var sumSq = 0f
            for (i in offset until offset + frameSize) {
                val s = samples[i]
                sumSq += s * s
            }
            if (sqrt(sumSq / frameSize) >= voicedRMSThreshold) voicedFrames++
            offset += frameSize
        }
        // Example: 50 voiced frames × 320 / 16000 = 1.0 second, whatever the gaps between those
        // frames.
        return voicedFrames.toDouble() * frameSize / 16000.0
    }

    // 16-bit little-endian PCM WAV with a 44-byte header.
    fun decodePCM16(wav: ByteArray): FloatArray {
        if (wav.size <= pcm16HeaderSize) return floatArrayOf()
        // An odd trailing byte is dropped by the integer division.
        val sampleCount = (wav.size - pcm16HeaderSize) / 2
        if (sampleCount <= 0) return floatArrayOf()
        val out = FloatArray(sampleCount)
        for (i in 0 until sampleCount) {
            val lo = wav[pcm16HeaderSize + i * 2].toInt() and 0xFF
            val hi = wav[pcm16HeaderSize + i * 2 + 1].toInt() and 0xFF
            // Joins the two bytes little-endian, and toShort sign-extends the result, so bytes
            // 0xFF, 0xFF decode to -1.
            val value = (lo or (hi shl 8)).toShort().toInt()
            // Dividing by 32767 maps -32768 slightly below -1.
            out[i] = value / 32767f
        }
        return out
    }
}
