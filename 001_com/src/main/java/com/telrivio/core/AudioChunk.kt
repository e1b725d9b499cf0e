package com.telrivio.core

/**
 * One chunk of audio samples with its sequence number, start time and duration.
 */
data class AudioChunk(
    val sequence: Int,
    val samples: FloatArray,
    val startTime: Double,
    val duration: Double,
    val forced: Boolean,
) {
    // Compares sample content rather than array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioChunk) return false
        return sequence == other.sequence && samples.contentEquals(other.samples) &&
            startTime == other.startTime && duration == other.duration && forced == other.forced
    }

    /**
     * Hashes sample content to match equals, so two chunks with equal samples in distinct arrays
     * land in the same bucket of a hash set or map.
     */
    override fun hashCode(): Int {
        var result = sequence
        result = 31 * result + samples.contentHashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + forced.hashCode()
        return result
    }
}
