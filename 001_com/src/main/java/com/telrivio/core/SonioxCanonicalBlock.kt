package com.telrivio.core

data class SonioxCanonicalBlock(
    val samples: FloatArray,
    val captureStartNanos: Long,
) {
    /**
     * FloatArray uses reference equality, so equality and hashing compare sample contents instead.
     */
    override fun equals(other: Any?): Boolean =
        other is SonioxCanonicalBlock &&
            samples.contentEquals(other.samples) &&
            captureStartNanos == other.captureStartNanos

    override fun hashCode(): Int =
        31 * samples.contentHashCode() + captureStartNanos.hashCode()
}
