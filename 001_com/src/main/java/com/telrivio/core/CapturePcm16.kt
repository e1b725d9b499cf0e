package com.telrivio.core

/** Encodes float samples as little-endian 16-bit PCM. */
object CapturePcm16 {
    fun encode(samples: FloatArray): ByteArray = encode(listOf(samples))

    fun encode(chunks: List<FloatArray>): ByteArray {
        val samples = chunks.sumOf { it.size }
        val bytes = ByteArray(samples * 2)
        var out = 0
        // Example: 1.0 scales to 32768, which is clamped to 32767, while -1.0 maps to -32768.
        chunks.forEach { chunk ->
            chunk.forEach { rawSample ->
                val sample = (rawSample.coerceIn(-1f, 1f) * 32768f).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                // Low byte first gives little-endian order.
                bytes[out++] = (sample and 0xff).toByte()
                bytes[out++] = ((sample ushr 8) and 0xff).toByte()
            }
        }
        return bytes
    }
}
