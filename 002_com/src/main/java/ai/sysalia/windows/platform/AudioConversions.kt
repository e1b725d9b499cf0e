/*
 * Turns raw little-endian 16-bit PCM into float samples, changes sample rate by linear
 * interpolation, and joins byte chunks in order; each helper is stateless.
 */
package ai.sysalia.windows.platform

import kotlin.ranges.coerceIn

object AudioConversions {
    /** Convert PCM16LE bytes to float samples. */
    fun pcm16LeToFloat(bytes: ByteArray, length: Int = bytes.size): FloatArray {
        // Always process an even byte count: a torn trailing byte (mid-sample) is
        // dropped, never read, so we can never index past `bytes`.
        val evenLen = (length.coerceIn(0, bytes.size)) and 1.inv()
        // Example: a length of 7 becomes 6 bytes and 3 samples.
        val out = FloatArray(evenLen / 2)
        var bi = 0
        for (i in out.indices) {
            val lo = bytes[bi].toInt() and 0xFF
            // The high byte keeps its sign through toInt(), so bytes 0x00,0x80 give -32768 and
            // -1.0, while 0xFF,0x7F give 32767, just under 1.0.
            val hi = bytes[bi + 1].toInt()
            val sample = (hi shl 8) or lo // signed 16-bit
            out[i] = sample / 32768f
            bi += 2
        }
        return out
    }

    /** Linear resample from [srcRate] to [dstRate]. */
    fun resampleLinear(input: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        require(srcRate > 0 && dstRate > 0) { "sample rates must be positive" }
        // Returns the input array itself, not a copy, when no resampling is done.
        if (srcRate == dstRate || input.size < 2) return input
        val ratio = srcRate.toDouble() / dstRate.toDouble()
        // Example: 48000 to 16000 gives a ratio of 3, so 480 input samples become 160 outputs,
        // each reading input[3i] exactly.
        val outLen = (input.size / ratio).toInt()
        if (outLen <= 0) return FloatArray(0)
        val out = FloatArray(outLen)
        for (i in out.indices) {
            val srcPos = i * ratio
            val idx = srcPos.toInt()
            val frac = (srcPos - idx).toFloat()
            val a = input[idx]
            // The last source sample has no right neighbor, so its value is held.
            val b = if (idx + 1 < input.size) input[idx + 1] else input[idx]
            out[i] = a + (b - a) * frac
        }
        return out
    }

    fun concatenate(chunks: List<ByteArray>): ByteArray {
        val total = chunks.sumOf { it.size }
        val out = ByteArray(total)
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(out, offset)
            offset += chunk.size
        }
        return out
    }
}
