package com.telrivio.core

/**
 * Local audio book-keeping across a provider cutover. While bridged, blocks are held (not dropped)
 * until [bridgeResolved], [stopped], [splice] or the release threshold frees them. On splice, the
 * first `toFrame` held frames are kept and the new provider's first samples are appended with the
 * cutover instant. [committedFrames] counts only the frames of blocks actually returned.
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

    private var holding: Boolean = bridged
    private val held = mutableListOf<SonioxCanonicalBlock>()
    private var heldFrames = 0
    var committedFrames = 0L
        private set
    var overflowed = false
        private set

    /** True while audio is gated on an in-flight bridged floor. */
    val isHolding: Boolean get() = holding

    /**
     * Accept one block. While holding, the block is kept back (nothing committed) until the
     * release threshold is reached; otherwise it streams directly.
     */
    fun audio(samples: FloatArray, captureStartNanos: Long): List<SonioxCanonicalBlock> {
        if (overflowed) return emptyList()
        // Copy so later writes to the caller's buffer cannot change held or streamed audio.
        val block = SonioxCanonicalBlock(samples.copyOf(), captureStartNanos)
        if (!holding) return commit(listOf(block))
        held += block
        heldFrames += samples.size
        // A threshold of zero or less acts as one frame, so an empty block alone never triggers
        // release. The default is 72_000 frames.
        if (heldFrames < maxOf(1, releaseFrames)) return emptyList()
        return when (overflowPolicy) {
            BridgeOverflowPolicy.RELEASE -> release()
            BridgeOverflowPolicy.REVOKE -> {
                // REVOKE discards held audio without committing it, and overflowed stays set, so
                // every later call returns nothing.
                overflowed = true
                held.clear()
                heldFrames = 0
                holding = false
                emptyList()
            }
        }
    }

    /**
     * On a confirmed splice, keep the first [toFrame] held frames and append [firstSamples]
     * stamped with [cutoverNanos].
     */
    fun splice(toFrame: Long, cutoverNanos: Long, firstSamples: FloatArray): List<SonioxCanonicalBlock> {
        if (overflowed) return emptyList()
        // Outside a hold, firstSamples are committed as one block even when empty.
        if (!holding) return commit(listOf(SonioxCanonicalBlock(firstSamples, cutoverNanos)))
        val selected = mutableListOf<SonioxCanonicalBlock>()
        // Held sizes are Int, so larger targets clamp, and zero or negative keeps no held frames.
        // Held blocks of 3 and 4 frames with toFrame 5 keep 3 frames plus the first 2.
        var remaining = toFrame.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        held.forEach { block ->
            if (remaining <= 0) return@forEach
            if (block.samples.size <= remaining) {
                selected += block
                remaining -= block.samples.size
            } else {
                selected += SonioxCanonicalBlock(
                    samples = block.samples.copyOfRange(0, remaining),
                    captureStartNanos = block.captureStartNanos,
                )
                remaining = 0
            }
        }
        held.clear(); heldFrames = 0; holding = false
        if (firstSamples.isNotEmpty()) selected += SonioxCanonicalBlock(firstSamples, cutoverNanos)
        return commit(selected)
    }

    /** On stop, flush any held audio. */
    fun stopped(): List<SonioxCanonicalBlock> =
        if (holding && !overflowed) release() else emptyList()

    /** Release the held slice once the bridge is resolved. */
    fun bridgeResolved(): List<SonioxCanonicalBlock> =
        if (holding && !overflowed) release() else emptyList()

    private fun release(): List<SonioxCanonicalBlock> {
        val out = held.toList()
        held.clear(); heldFrames = 0; holding = false
        return commit(out)
    }
    private fun commit(blocks: List<SonioxCanonicalBlock>): List<SonioxCanonicalBlock> {
        committedFrames += blocks.sumOf { it.samples.size.toLong() }
        return blocks
    }

    companion object {
        /** Default release threshold in frames. */
        const val DEFAULT_BRIDGE_RELEASE_FRAMES: Int = 72_000
    }
}
