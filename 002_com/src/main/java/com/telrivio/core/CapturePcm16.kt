/*
 * Converts float audio to signed 16-bit little-endian PCM, writing chunks back to back in list
 * order into one presized array.
 */
package com.telrivio.core

object CapturePcm16 {
    fun encode(samples: FloatArray): ByteArray = encode(listOf(samples))

    fun encode(chunks: List<FloatArray>): ByteArray {
        var count = 0
        for (chunk in chunks) count += chunk.size
        val out = ByteArray(count * 2)
        var offset = 0
        for (chunk in chunks) for (sample in chunk) {
            // Scaling by 32768 maps 1.0 to 32768, which the second clamp pulls back to 32767,
            // while -1.0 gives exactly -32768.
            val value = (sample.coerceIn(-1f, 1f) * 32768f)
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // Low byte first; e.g. -2 writes 0xFE then 0xFF.
            out[offset++] = (value and 0xff).toByte()
            out[offset++] = ((value ushr 8) and 0xff).toByte()
        }
        return out
    }
}
