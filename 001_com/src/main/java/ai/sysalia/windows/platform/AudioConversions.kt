package ai.sysalia.windows.platform

/** Pure audio conversion helpers; kept separate from any javax.sound code. */
object AudioConversions {
    /** Little-endian signed 16-bit PCM frames → normalized mono floats in [-1, 1). */
    fun pcm16LeToFloat(bytes: ByteArray, length: Int = bytes.size): FloatArray {
        // Masking bit 0 rounds down to an even byte count, so length 7 yields 3 samples.
        val usable = length.coerceIn(0, bytes.size) and 0x7FFFFFFE // whole samples only
        val out = FloatArray(usable / 2)
        var bi = 0
        for (i in out.indices) {
            val lo = bytes[bi].toInt() and 0xFF
            val hi = bytes[bi + 1].toInt() // signed high byte carries the sign
            // Bytes 0x00 0x80 give -32768/32768 = -1.0, and the maximum is 32767/32768, so 1.0 is
            // never produced.
            out[i] = ((hi shl 8) or lo) / 32768f
            bi += 2
        }
        return out
    }

    /** Linear-interpolation resample. */
    fun resampleLinear(input: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        require(srcRate > 0 && dstRate > 0) { "sample rates must be positive" }
        // Returns the same array, not a copy, when no resampling is needed.
        if (srcRate == dstRate || input.size < 2) return input
        val ratio = srcRate.toDouble() / dstRate.toDouble()
        // For 48000 to 16000 Hz the ratio is 3.0, so 300 samples become 100.
        val outLen = (input.size / ratio).toInt()
        if (outLen <= 0) return FloatArray(0)
        val out = FloatArray(outLen)
        for (j in out.indices) {
            val pos = j * ratio
            val i0 = pos.toInt()
            val frac = (pos - i0).toFloat()
            val a = input[i0]
            // The last position has no right neighbour, so it holds its own value.
            val b = if (i0 + 1 < input.size) input[i0 + 1] else a
            out[j] = a + (b - a) * frac
        }
        return out
    }

    /** Concatenates PCM chunk buffers into one contiguous buffer. */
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
