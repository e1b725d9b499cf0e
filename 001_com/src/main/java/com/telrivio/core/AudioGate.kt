package com.telrivio.core

object AudioGate {
    // Voiced-frame RMS threshold on [-1,1] PCM16 amplitude.
    const val voicedRMSThreshold = 0.012f
    const val minVoicedFraction = 0.02

    // A clip counts as speech with at least this many voiced frames, or when
    // voiced frames reach minVoicedFraction of all frames.
    const val minVoicedFrames = 6

    fun hasSpeech(wav: ByteArray): Boolean {
        val samples = decodePCM16(wav)
        if (samples.isEmpty()) return false
        return hasSpeech(samples)
    }

    fun hasSpeech(samples: FloatArray): Boolean {
        val frameSize = 320  // 20 ms at 16 kHz
        if (samples.size < frameSize) return false

        var voiced = 0
        var total = 0
        var i = 0
        while (i + frameSize <= samples.size) {
            var sumSq = 0f
            for (j in i until i + frameSize) sumSq += samples[j] * samples[j]
            val rms = Math.sqrt((sumSq / frameSize).toDouble()).toFloat()
            if (rms >= voicedRMSThreshold) voiced++
            total++
            i += frameSize
        }

        if (total <= 0) return false
        // Either rule is enough: six voiced frames (120 ms) pass at any clip length, while a
        // 100-frame clip needs only two voiced frames (2%).
        return voiced >= minVoicedFrames || voiced.toDouble() / total >= minVoicedFraction
    }

    fun speechSeconds(samples: FloatArray): Double {
        val frameSize = 320
        if (samples.size < frameSize) return 0.0
        var voiced = 0
        var i = 0
        while (i + frameSize <= samples.size) {
            var sumSq = 0f
            for (j in i until i + frameSize) sumSq += samples[j] * samples[j]
            if (Math.sqrt((sumSq / frameSize).toDouble()).toFloat() >= voicedRMSThreshold) voiced++
            i += frameSize
        }
        // Each voiced frame is 320 samples, 20 ms at 16 kHz: 50 voiced frames give 50 * 320 /
        // 16000 = 1.0 s. A trailing partial frame is never counted.
        return voiced.toDouble() * frameSize / 16_000.0
    }

    /** Minimal PCM16 WAV (44-byte header) → Float32 samples. Expects little-endian
     * PCM16 after the header. */
    fun decodePCM16(wav: ByteArray): FloatArray {
        if (wav.size <= 44) return FloatArray(0)
        val dataLen = wav.size - 44
        // Integer division drops an odd trailing byte.
        val count = dataLen / 2
        if (count <= 0) return FloatArray(0)
        val out = FloatArray(count)
        for (k in 0 until count) {
            val lo = wav[44 + k * 2].toInt() and 0xFF
            val hi = wav[44 + k * 2 + 1].toInt() and 0xFF
            val s = (lo or (hi shl 8)).toShort()
            // Dividing by 32767 maps -32768 slightly below -1.
            out[k] = s / 32767f
        }
        return out
    }
}
