package com.telrivio.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 16-bit mono PCM WAV with the canonical 44-byte header, so a file of n bytes holds (n - 44) / 2
 * samples. Samples are scaled as CapturePcm16 scales them, so journal PCM re-encodes to the same
 * bytes.
 */
object WavEncoder {
    const val HEADER_BYTES = 44

    fun encode(samples: FloatArray, sampleRate: Int): ByteArray {
        val pcm = CapturePcm16.encode(samples)
        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(36 + pcm.size)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1) // PCM
            putShort(1) // mono
            putInt(sampleRate)
            putInt(sampleRate * 2) // byte rate
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcm.size)
        }.array()
        return header + pcm
    }

    /** Seconds of audio in [sampleCount] samples. */
    fun duration(sampleCount: Int, sampleRate: Int = 16_000): Double =
        sampleCount.toDouble() / sampleRate
}
