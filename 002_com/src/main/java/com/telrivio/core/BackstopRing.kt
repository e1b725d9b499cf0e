/*
 * Keeps the last few seconds of 16 kHz audio as whole, copied chunks and hands out spans that are
 * shown to be gap-free and of one epoch. Writers go through append under the lock, which trims
 * from the front. Most readers use tryLock and give up rather than block, so a busy ring reads as
 * CONTENTION or null. Each chunk's end is derived as start plus sample count times
 * NANOS_PER_SAMPLE. Both windowTyped and tryLatestContiguous treat a boundary mismatch of more
 * than one sample period as a hole.
 */
package com.telrivio.core

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.min

/**
 * Ring of recent audio chunks. Every append carries its capture-start nanotime and an
 * epoch, so a window read out of the ring can be checked to be contiguous.
 *
 * Chunks are kept whole (never sub-sliced on append); when the ring exceeds its capacity,
 * whole leading chunks are dropped.
 */
class BackstopRing(
    private val capacitySamples: Int = DEFAULT_CAPACITY_SAMPLES,
) {
    private class Chunk(
        val samples: FloatArray,
        /** Nanotime of the first sample. */
        val startNanos: Long,
        val epoch: Int,
    )

    private val lock = ReentrantLock()

    private val chunks = ArrayDeque<Chunk>()
    /**
     * Always equals the summed sizes of the chunks; append and clear change it only together with
     * chunks, under the lock.
     */
    private var totalSamples = 0

    /**
     * Append a chunk and drop whole leading chunks while the ring exceeds capacity.
     */
    fun append(samples: FloatArray, captureStartNanos: Long, epoch: Int = 0) {
        // An empty input never becomes a chunk, so every stored chunk has an end later than its
        // start.
        if (samples.isEmpty()) return
        lock.withLock {
            // The caller's array is copied, so later writes to it cannot alter stored audio.
            chunks.addLast(Chunk(samples.copyOf(), captureStartNanos, epoch))
            totalSamples += samples.size
            // The size > 1 condition always keeps the newest chunk, even one larger than capacity.
            // With capacity 56000, a single 60000-sample chunk stays and totalSamples exceeds
            // capacity.
            while (totalSamples > capacitySamples && chunks.size > 1) {
                totalSamples -= chunks.removeFirst().samples.size
            }
        }
    }

    /** Why a window was refused. */
    enum class WindowRead { OK, CONTENTION, BEFORE_COVERAGE, GAP, EPOCH, SHORT }

    /**
     * Copy the audio starting at `startNanos` into `dest`, and only if it is *whole*.
     * Returns false (leaving `dest` unspecified) when coverage is missing, has a hole,
     * crosses an epoch boundary, or the ring cannot be locked without waiting.
     */
    fun window(startNanos: Long, dest: FloatArray, expectedEpoch: Int? = null): Boolean =
        windowTyped(startNanos, dest, expectedEpoch) == WindowRead.OK

    /**
     * [window] with the reason kept.
     */
    fun windowTyped(startNanos: Long, dest: FloatArray, expectedEpoch: Int? = null): WindowRead {
        // An empty destination succeeds at once without taking the lock.
        if (dest.isEmpty()) return WindowRead.OK
        // tryLock: never wait on another lock holder here.
        if (!lock.tryLock()) {
            return WindowRead.CONTENTION
        }
        try {
            var wantNanos = startNanos
            var need = dest.size
            var out = 0
            var epochAt = -1
            for (chunk in chunks) {
                // At 62,500 ns per sample, a 16000-sample chunk ends exactly 1e9 ns after its
                // start.
                val chunkEnd = chunk.startNanos + chunk.samples.size * NANOS_PER_SAMPLE
                // Chunks run oldest first, so the first chunk reaching past wantNanos is the one
                // the window starts in.
                if (chunkEnd <= wantNanos) continue
                // Must start exactly where we need it: at the window start, or immediately
                // at the previous chunk's end. Anything else is a coverage hole.
                if (out == 0) {
                    // A first chunk starting after the window start leaves its head uncovered.
                    if (chunk.startNanos > wantNanos) return WindowRead.BEFORE_COVERAGE
                    if (expectedEpoch != null && chunk.epoch != expectedEpoch) return WindowRead.EPOCH
                    epochAt = chunk.epoch
                } else {
                    // A drift of up to one sample period either way is accepted; anything larger
                    // is a hole.
                    if (abs(chunk.startNanos - wantNanos) > NANOS_PER_SAMPLE) return WindowRead.GAP
                    if (chunk.epoch != epochAt) return WindowRead.EPOCH
                }
                // This is the sample index of wantNanos inside the chunk. For example, 0.25 s in
                // gives 250000000 * 16000 / 1e9 = 4000. The clamp turns a slightly early start of
                // the next chunk into offset 0.
                val offset = (((wantNanos - chunk.startNanos) * SAMPLE_RATE) / 1_000_000_000L)
                    .toInt().coerceIn(0, chunk.samples.size)
                val n = min(need, chunk.samples.size - offset)
                chunk.samples.copyInto(dest, out, offset, offset + n)
                out += n
                need -= n
                if (need == 0) return WindowRead.OK
                // The next chunk must begin at this chunk's computed end.
                wantNanos = chunkEnd
            }
            // The chunks ran out before dest was filled.
            return WindowRead.SHORT
        } finally {
            lock.unlock()
        }
    }

    /**
     * The newest contiguous run (same epoch, no hole), capped to `maxSamples` from its
     * END. One lock acquisition, one fill; returns null if that run is shorter than
     * `minSamples` or the ring cannot be locked without waiting.
     */
    fun tryLatestContiguous(minSamples: Int, maxSamples: Int): Segment? {
        if (!lock.tryLock()) return null
        try {
            // A snapshot array allows the indexed backward walk and the forward copy over the same
            // chunk order.
            val list = chunks.toTypedArray()
            var total = 0
            var first = list.size
            var wantNext: Long? = null
            var wantEpoch = 0
            // The walk goes newest to oldest. Each older chunk must end within one sample period
            // of the later chunk's start and carry the same epoch.
            for (i in list.indices.reversed()) {
                val chunk = list[i]
                val end = chunk.startNanos + chunk.samples.size * NANOS_PER_SAMPLE
                if (wantNext != null &&
                    (abs(end - wantNext) > NANOS_PER_SAMPLE || chunk.epoch != wantEpoch)
                ) break
                total += chunk.samples.size
                first = i
                wantNext = chunk.startNanos
                wantEpoch = chunk.epoch
                // The walk stops once enough is gathered, so total may exceed maxSamples by part
                // of the oldest chunk taken.
                if (total >= maxSamples) break
            }
            // first == list.size only when the ring was empty.
            if (first == list.size || total < minSamples) return null
            val keep = min(total, maxSamples)
            val out = FloatArray(keep)
            // Surplus is dropped from the oldest side so the result ends at the newest sample.
            // With chunks of 3000 and 4000 and max 5000, keep is 5000 and skip is 2000, giving
            // 1000 samples from offset 2000, then all 4000.
            var skip = total - keep
            var o = 0
            var startNanos = 0L
            for (i in first until list.size) {
                val chunk = list[i]
                if (skip >= chunk.samples.size) {
                    skip -= chunk.samples.size
                    continue
                }
                // The start time moves forward by the skipped samples.
                if (o == 0) startNanos = chunk.startNanos + skip * NANOS_PER_SAMPLE
                val n = min(chunk.samples.size - skip, keep - o)
                chunk.samples.copyInto(out, o, skip, skip + n)
                o += n
                skip = 0
                if (o >= keep) break
            }
            return Segment(out, startNanos, list[first].epoch)
        } finally {
            lock.unlock()
        }
    }

    /** The epoch of the newest chunk, or null when empty or the lock is busy. */
    fun tryNewestEpoch(): Int? {
        if (!lock.tryLock()) return null
        return try { chunks.lastOrNull()?.epoch } finally { lock.unlock() }
    }

    /**
     * Trailing audio ending after `nanos`, as (samples, startNanos) pairs.
     */
    fun tailSince(nanos: Long): List<Pair<FloatArray, Long>> = lock.withLock {
        // Unlike the other readers, this blocks on the lock. A chunk straddling nanos is returned
        // whole, so the first pair may start before nanos.
        chunks.filter { it.startNanos + it.samples.size * NANOS_PER_SAMPLE > nanos }
            .map { it.samples.copyOf() to it.startNanos }
    }

    /** `[oldest start, newest end)` in nanotime, or null when empty or the lock is busy. */
    fun coverage(): Pair<Long, Long>? {
        if (!lock.tryLock()) return null
        try {
            val first = chunks.peekFirst() ?: return null
            val last = chunks.peekLast() ?: return null
            // The end is exclusive: one sample period past the last sample's start.
            return first.startNanos to (last.startNanos + last.samples.size * NANOS_PER_SAMPLE)
        } finally {
            lock.unlock()
        }
    }

    fun clear() = lock.withLock {
        chunks.clear()
        totalSamples = 0
    }

    /**
     * One contiguous run of resident audio, starting at `startNanos`.
     */
    class Segment(val samples: FloatArray, val startNanos: Long, val epoch: Int)

    companion object {
        const val SAMPLE_RATE = 16_000L
        /**
         * 1e9 / 16000 divides exactly, giving 62,500 ns.
         */
        const val NANOS_PER_SAMPLE = 1_000_000_000L / SAMPLE_RATE

        /** 3.5 s of audio. */
        const val DEFAULT_CAPACITY_SAMPLES = (SAMPLE_RATE * 3.5).toInt()
    }
}
