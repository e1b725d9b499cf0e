/*
 * Bounded queue of PCM frames between the capture thread and the Soniox transport. A frame that
 * would exceed the capacity is dropped and marks the ring overflowed for good, since the stream
 * can no longer be contiguous. The transport drains it in order; evaluateLag reports whether the
 * oldest queued frame is older than maxLagSeconds.
 */
package com.telrivio.core

class SonioxPCMRing(
    private val capacitySamples: Int = DEFAULT_CAPACITY_SAMPLES,
    val maxLagSeconds: Double = DEFAULT_MAX_LAG_SECONDS,
) {
    enum class Admission { ADMITTED, OVERFLOW }

    private val frames = ArrayDeque<SonioxPCMFrame>()
    private var queuedSamples = 0

    @Volatile
    var overflowed: Boolean = false
        private set

    @Synchronized
    fun tryEnqueue(frame: SonioxPCMFrame): Admission {
        if (overflowed || queuedSamples.toLong() + frame.samples16k.size > capacitySamples) {
            overflowed = true
            return Admission.OVERFLOW
        }
        frames.addLast(frame)
        queuedSamples += frame.samples16k.size
        return Admission.ADMITTED
    }

    /** Removes and returns every queued frame, oldest first. */
    @Synchronized
    fun drain(): List<SonioxPCMFrame> {
        val drained = frames.toList()
        frames.clear()
        queuedSamples = 0
        return drained
    }

    /** True when the oldest queued frame was captured more than maxLagSeconds before [nowSeconds]. */
    @Synchronized
    fun evaluateLag(nowSeconds: Double): Boolean {
        val oldest = frames.firstOrNull() ?: return false
        return nowSeconds - oldest.hostCaptureTimeSeconds > maxLagSeconds
    }

    companion object {
        const val DEFAULT_MAX_LAG_SECONDS = 2.0
        /** 30 s of 16 kHz audio: room for the backlog held while admission and connect run. */
        const val DEFAULT_CAPACITY_SAMPLES = 30 * 16_000
    }
}
