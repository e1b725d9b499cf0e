/*
 * Gates recorder blocks on their way to transmission. While holding, blocks pile up instead of
 * being returned. The first of threshold release, splice, replacement, stop or bridge resolution
 * ends the hold for good, and later blocks pass straight through. Every path that hands out blocks
 * goes through commit, so committedFrames is the total ever returned. Under REVOKE an overflow
 * discards held audio, and from then on every call returns nothing.
 */
package com.telrivio.core

/**
 * Authority feed: every canonical recorder block is either sent immediately or held while the
 * feed is bridged.
 *
 * [audio] counts held frames against one [releaseFrames] threshold; on overflow the configured
 * policy decides whether held audio releases or is revoked (audio discarded, feed permanently
 * dead).
 */
class SonioxCaptureFeed(
    bridged: Boolean,
    private val releaseFrames: Int = DEFAULT_BRIDGE_RELEASE_FRAMES,
    private val overflowPolicy: BridgeOverflowPolicy = BridgeOverflowPolicy.RELEASE,
) {
    enum class BridgeOverflowPolicy {
        RELEASE,
        REVOKE,
    }

    companion object {
        const val DEFAULT_BRIDGE_RELEASE_FRAMES = 72_000 // 4.5 seconds at 16 kHz
    }

    private var holding = bridged
    val isHolding: Boolean get() = holding
    /**
     * Set only by the REVOKE overflow path; once true, every public method returns nothing or
     * Overflowed.
     */
    var overflowed = false
        private set
    private val held = mutableListOf<SonioxCanonicalBlock>()
    private var heldFrames = 0

    /**
     * Running total of frames returned for transmission, including splice seed samples; revoked
     * audio never counts.
     */
    var committedFrames: Long = 0
        private set

    /** Offer one canonical block; returns the blocks to transmit, in order. */
    fun audio(samples: FloatArray, captureStartNanos: Long): List<SonioxCanonicalBlock> {
        if (overflowed) return emptyList()
        // Copies samples so later writes to the caller's array cannot alter a held or returned
        // block.
        val block = SonioxCanonicalBlock(samples.copyOf(), captureStartNanos)
        if (!holding) return commit(listOf(block))
        held += block
        heldFrames += samples.size
        // The threshold is at least 1, so a zero or negative releaseFrames releases on the first
        // non-empty block; the last block may overshoot the threshold.
        if (heldFrames < releaseFrames.coerceAtLeast(1)) return emptyList()
        return when (overflowPolicy) {
            BridgeOverflowPolicy.RELEASE -> release()
            BridgeOverflowPolicy.REVOKE -> {
                overflowed = true
                held.clear()
                heldFrames = 0
                holding = false
                emptyList()
            }
        }
    }

    /**
     * Resolve the bridge or splice the seed window: held frames before source frame [toFrame]
     * commit with their own stamps, then [firstSamples] commits stamped [cutoverNanos]. On an
     * unbridged feed the splice just commits [firstSamples].
     */
    fun splice(
        toFrame: Long,
        cutoverNanos: Long,
        firstSamples: FloatArray,
    ): List<SonioxCanonicalBlock> {
        if (overflowed) return emptyList()
        if (!holding) {
            return commit(listOf(SonioxCanonicalBlock(firstSamples, cutoverNanos)))
        }
        val pre = mutableListOf<SonioxCanonicalBlock>()
        // Clamped to Int because sample counts are Int; a zero or negative toFrame commits no held
        // frames.
        var remaining = minOf(toFrame, Int.MAX_VALUE.toLong()).toInt()
        for (block in held) {
            if (remaining <= 0) break
            if (block.samples.size <= remaining) {
                pre += block
                remaining -= block.samples.size
            } else {
                // Example: held blocks of 3,000 and 3,000 frames with toFrame 4,000 give the first
                // block whole and 1,000 frames of the second; the other 2,000 are dropped by the
                // clear below.
                pre += SonioxCanonicalBlock(block.samples.copyOfRange(0, remaining), block.captureStartNanos)
                remaining = 0
            }
        }
        held.clear()
        heldFrames = 0
        holding = false
        // Empty seed samples add no block here, whereas the unbridged path above always commits
        // one.
        if (firstSamples.isNotEmpty()) {
            pre += SonioxCanonicalBlock(firstSamples, cutoverNanos)
        }
        return commit(pre)
    }

    /**
     * Swap in replacement audio for the held blocks: the replacement blocks detach from the held
     * originals and transmit as ready; every replacement frame within the held span is stamped
     * from the held block containing its source position. Refused once the bridge resolved or
     * the feed overflowed.
     */
    fun replaceHeld(blocks: List<SonioxCanonicalBlock>): ReplaceOutcome {
        if (overflowed) return ReplaceOutcome.Overflowed
        if (!holding) return ReplaceOutcome.RefusedAfterRelease
        val destination = blocks.map { SonioxCanonicalBlock(it.samples.copyOf(), it.captureStartNanos) }
        // Replacement frames are matched to held frames by position in the concatenated stream,
        // not block by block.
        val restamped = restampFromHeld(destination, held.toList())
        held.clear()
        heldFrames = 0
        holding = false
        return ReplaceOutcome.Applied(commit(restamped))
    }

    sealed interface ReplaceOutcome {
        /** The replacement blocks, re-stamped and ready to transmit in order. */
        data class Applied(val blocks: List<SonioxCanonicalBlock>) : ReplaceOutcome
        data object RefusedAfterRelease : ReplaceOutcome
        data object Overflowed : ReplaceOutcome
    }

    /** Release the parked frames when the recorder stops. */
    fun stopped(): List<SonioxCanonicalBlock> =
        if (holding && !overflowed) release() else emptyList()

    private fun release(): List<SonioxCanonicalBlock> {
        val out = held.toList()
        held.clear()
        heldFrames = 0
        holding = false
        return commit(out)
    }

    private fun commit(blocks: List<SonioxCanonicalBlock>): List<SonioxCanonicalBlock> {
        committedFrames += blocks.sumOf { it.samples.size.toLong() }
        return blocks
    }

    /**
     * Splits replacement blocks at held-block boundaries, so each piece takes the stamp of the
     * held frame at the same position. Example: held 1,600 and 1,600 frames and one 4,000-frame
     * replacement give pieces 0 to 1,600 and 1,600 to 3,200 stamped from each held block, and
     * 3,200 to 4,000 stamped at its own start plus 3,200 * 10^9 / 16,000 = 200,000,000 ns.
     */
    private fun restampFromHeld(
        replacement: List<SonioxCanonicalBlock>,
        held: List<SonioxCanonicalBlock>,
    ): List<SonioxCanonicalBlock> {
        // With nothing held, replacement blocks keep their own stamps, unsplit.
        if (held.isEmpty()) return replacement
        // Source-frame start of each held block's samples.
        val starts = IntArray(held.size)
        var acc = 0
        for (i in held.indices) {
            starts[i] = acc
            acc += held[i].samples.size
        }
        val heldTotal = acc
        fun heldStamp(offset: Int): Long {
            var idx = 0
            // Linear scan for the last held block starting at or before offset; the Long
            // multiplier below keeps the nanosecond product from overflowing Int.
            while (idx + 1 < starts.size && starts[idx + 1] <= offset) idx++
            return held[idx].captureStartNanos + (offset - starts[idx]) * 1_000_000_000L / 16_000
        }
        // Returns the next held-block start after the frame, or heldTotal, so no piece straddles
        // two held blocks.
        fun nextBoundary(after: Int): Int {
            for (s in starts) if (s > after) return minOf(s, heldTotal)
            return heldTotal
        }
        val out = ArrayList<SonioxCanonicalBlock>(replacement.size + held.size)
        var offset = 0
        for (block in replacement) {
            val end = offset + block.samples.size
            var piece = offset
            while (piece < end) {
                if (piece >= heldTotal) {
                    // Frames past the held span are stamped from the replacement block's own start.
                    val stamp = block.captureStartNanos + (piece - offset) * 1_000_000_000L / 16_000
                    out += SonioxCanonicalBlock(block.samples.copyOfRange(piece - offset, block.samples.size), stamp)
                    piece = end
                    continue
                }
                val cut = minOf(end, nextBoundary(piece))
                out += SonioxCanonicalBlock(block.samples.copyOfRange(piece - offset, cut - offset), heldStamp(piece))
                piece = cut
            }
            offset = end
        }
        return out
    }

    /**
     * Same as stopped: releases held blocks once if still holding, otherwise returns nothing.
     */
    fun bridgeResolved(): List<SonioxCanonicalBlock> =
        if (holding && !overflowed) release() else emptyList()
}
