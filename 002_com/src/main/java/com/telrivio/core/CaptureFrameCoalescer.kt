/*
 * Buffers each registered source's PCM16 callbacks until about targetAudioMillis of audio has
 * collected, then hands the whole buffer to the sink as one numbered frame. A source must be
 * registered before append. flush and close push out any partial buffer. Each source's Accumulator
 * carries sticky closed and failed flags. A rate mismatch, a sink that stops accepting or a
 * refused journal call fails the source, and every later append is rejected.
 */
package com.telrivio.core

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Coalesces live capture callbacks without crossing their boundaries.
 *
 * The caller owns one decoded PCM16 LE stream per source id and one sink call is made only after a
 * PCM16 frame has been accepted. Every derived frame therefore represents contiguous source PCM, its
 * sample order is the caller's callback order, and an odd leftover byte is retained for the same stream.
 * There is no cross-stream merge, resample, gain
 * change, reorder, or trailing-silence padding.
 */
class CaptureFrameCoalescer(
    private val sink: Sink,
    private val targetAudioMillis: Int = DEFAULT_TARGET_AUDIO_MILLIS,
) {
    /**
     * accepting is checked before every append, and a false return from journal fails the source,
     * so the sink decides when coalescing stops.
     */
    interface Sink {
        fun accepting(): Boolean

        fun journal(
            sourceId: String,
            sourceSequence: Long,
            sampleRate: Int,
            pcm16Le: ByteArray,
        ): Boolean
    }

    private class Accumulator(
        val sampleRate: Int,
        val thresholdBytes: Int,
    ) {
        val buffer = ByteArrayOutputStream(thresholdBytes * 2)
        /**
         * carry holds the odd trailing byte of the last callback until the next one supplies its
         * partner; sequence is the number the next journaled frame gets, starting at 0.
         */
        var carry: Byte = 0
        var hasCarry = false
        var sequence = 0L
        var closed = false
        var failed = false
    }

    private val sources = ConcurrentHashMap<String, Accumulator>()

    fun register(sourceId: String, sampleRate: Int): Boolean {
        if (sourceId.isBlank() || sampleRate <= 0) return false
        // Computed in Long so the product cannot overflow: 16000 Hz at 100 ms gives 16000 * 2 *
        // 100 / 1000 = 3200 bytes. A rate low enough to truncate to 0 is refused.
        val thresholdBytes = sampleRate.toLong() * 2L * targetAudioMillis / 1_000L
        if (thresholdBytes <= 0L || thresholdBytes > Int.MAX_VALUE) return false
        val accumulator = Accumulator(sampleRate, thresholdBytes.toInt())
        // Re-registering keeps the existing accumulator with its sequence and flags, and succeeds
        // only when the rate matches.
        val existing = sources.putIfAbsent(sourceId, accumulator)
        return existing == null || existing.sampleRate == sampleRate
    }

    fun append(sourceId: String, sampleRate: Int, pcm16Le: ByteArray): CoalescedAppend {
        // An unknown source is rejected without creating or failing anything.
        val accumulator = sources[sourceId] ?: return CoalescedAppend.REJECTED
        if (accumulator.closed || accumulator.failed) return CoalescedAppend.REJECTED
        if (sampleRate != accumulator.sampleRate) return fail(accumulator)
        // Unlike the checks above, these mark the source failed, so later appends stay rejected
        // even if the sink recovers.
        if (!sink.accepting()) return fail(accumulator)
        accumulate(accumulator, pcm16Le)
        // One callback that pushes far past the threshold is journaled whole, not split; e.g. 5000
        // bytes against a 3200 threshold emit one 5000-byte frame.
        if (accumulator.buffer.size() < accumulator.thresholdBytes) return CoalescedAppend.ACCEPTED_BUFFERED
        return if (emit(sourceId, accumulator)) CoalescedAppend.ACCEPTED_JOURNALED else CoalescedAppend.REJECTED
    }

    fun flush(sourceId: String): Boolean {
        val accumulator = sources[sourceId] ?: return true
        if (accumulator.failed) return false
        // The carry byte lives outside the buffer, so an empty buffer flushes successfully even
        // with an odd byte pending.
        if (accumulator.buffer.size() == 0) return true
        if (accumulator.closed) return false
        return emit(sourceId, accumulator)
    }

    fun close(sourceId: String): Boolean {
        val accumulator = sources[sourceId] ?: return true
        if (accumulator.closed) return !accumulator.failed
        // A failed source skips emitting but is still marked closed.
        val flushed = !accumulator.failed && (accumulator.buffer.size() == 0 || emit(sourceId, accumulator))
        accumulator.closed = true
        // A dangling odd byte can never form a sample, so the close counts as a failure.
        if (flushed && !accumulator.hasCarry) return true
        accumulator.failed = true
        return false
    }

    /**
     * close is evaluated before ok, so one failure never short-circuits closing the remaining
     * sources.
     */
    fun closeAll(): Boolean = sources.keys.fold(true) { ok, id -> close(id) && ok }

    /** Drops every buffered byte and closes all sources without journaling anything. */
    fun discardAll() {
        // Failed flags and sequences are left as they were; afterwards isFullyDrained reports
        // true.
        sources.values.forEach { accumulator ->
            accumulator.buffer.reset()
            accumulator.hasCarry = false
            accumulator.closed = true
        }
    }

    /**
     * True when no source is registered; a pending carry byte is not considered.
     */
    fun isFullyDrained(): Boolean = sources.values.all { it.closed && it.buffer.size() == 0 }

    fun bufferedBytes(sourceId: String): Int = sources[sourceId]?.buffer?.size() ?: 0

    private fun accumulate(accumulator: Accumulator, pcm16Le: ByteArray) {
        // An empty callback returns here and leaves any carry in place.
        if (pcm16Le.isEmpty()) return
        var offset = 0
        if (accumulator.hasCarry) {
            // The carried byte and this callback's first byte form one sample and are written in
            // that order; e.g. after a 3-byte callback, a 5-byte one writes 1 + 1 + 4 bytes and
            // leaves no carry.
            accumulator.buffer.write(accumulator.carry.toInt())
            accumulator.buffer.write(pcm16Le[0].toInt())
            accumulator.hasCarry = false
            offset = 1
        }
        val remaining = pcm16Le.size - offset
        if (remaining <= 0) return
        val wholeFrameBytes = remaining - remaining % 2
        accumulator.buffer.write(pcm16Le, offset, wholeFrameBytes)
        if (remaining % 2 == 1) {
            accumulator.carry = pcm16Le.last()
            accumulator.hasCarry = true
        }
    }

    private fun emit(sourceId: String, accumulator: Accumulator): Boolean {
        val payload = accumulator.buffer.toByteArray()
        // The buffer is reset before the sink call, so a refused frame is dropped from memory as
        // the source fails.
        accumulator.buffer.reset()
        if (!sink.journal(sourceId, accumulator.sequence, accumulator.sampleRate, payload)) {
            accumulator.failed = true
            return false
        }
        // The sequence advances only on success, so a source's journaled frames are numbered 0, 1,
        // 2 without gaps.
        accumulator.sequence += 1L
        return true
    }

    private fun fail(accumulator: Accumulator): CoalescedAppend {
        accumulator.failed = true
        return CoalescedAppend.REJECTED
    }

    companion object {
        const val DEFAULT_TARGET_AUDIO_MILLIS = 100
    }
}
