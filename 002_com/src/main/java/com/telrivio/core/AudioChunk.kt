/*
 * Holds one numbered slice of mono audio with its start offset, length and whether the cut was
 * forced. Equality and hashing are overridden so that two chunks match when every field matches,
 * with the samples compared by their contents.
 */
package com.telrivio.core

// A slice of audio cut from the recording stream, the unit of work for the
// live-chunking pipeline.
data class AudioChunk(
    val sequence: Int,           // order within the current session
    val samples: FloatArray,     // mono PCM, normalized -1..1
    val startTime: Double,       // recording clock offset (seconds) this chunk starts at
    val duration: Double,        // chunk length in seconds
    val forced: Boolean,         // true when the cut was forced
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioChunk) return false
        return sequence == other.sequence && samples.contentEquals(other.samples) &&
            startTime == other.startTime && duration == other.duration && forced == other.forced
    }

    /**
     * Mixes the same five fields that equals compares, using the usual multiply-by-31 scheme, so
     * equal chunks always get the same hash; the samples contribute their content hash rather than
     * their identity.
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
