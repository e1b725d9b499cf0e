/*
 * Equality and hash compare sample contents rather than array identity, so blocks with equal audio
 * and start time match in lists and maps.
 */
package com.telrivio.core

/** One canonical PCM block paired with its capture start time. */
data class SonioxCanonicalBlock(
    val samples: FloatArray,
    val captureStartNanos: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is SonioxCanonicalBlock &&
            samples.contentEquals(other.samples) &&
            captureStartNanos == other.captureStartNanos

    override fun hashCode(): Int = 31 * samples.contentHashCode() + captureStartNanos.hashCode()
}
