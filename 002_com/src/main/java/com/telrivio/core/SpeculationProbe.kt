/*
 * Scores how often a speculative fire, taken at a fixed quiet age after the last preview change,
 * already held the text that finally became stable. observe() is called for each preview revision,
 * then stop() once when revising ends, then finish() with the stable hash, and the Outcome goes to
 * render(). Each changed hash first settles the fires that the previous reference earned, and then
 * replaces it. stop() settles the last reference and voids any fire not earlier than stop.
 * finish() turns what is left into per-threshold bitmasks and lead times, read against the stop
 * tick.
 */
package com.telrivio.core

/**
 * Watches the preview-revision stream and scores speculative fires: a fire at
 * quiet-age t is a "hit" when the stable hash at finish equals the preview hash
 * at that fire. Pure state: the clock is injected and there is no I/O.
 * Observe-only — nothing here launches a speculative enhancement call.
 *
 * Fires are settled against a single reference, the last state-changing
 * revision; identical-hash revisions extend nothing. `sp_k` (lastLead) and
 * `sp_x` read the last fire kept in each threshold's ring.
 *
 * Event ticks and thresholds are only compared and subtracted, so one
 * monotonic clock (System.nanoTime) works throughout. Not thread-safe.
 */
class SpeculationProbe(
    val thresholdsMs: List<Long> = DEFAULT_THRESHOLDS_MS,
) {
    /**
     * The reference against which fires are measured stays null until the first observe(), so
     * fireUpTo() does nothing before then.
     */
    private var lastChangeTick: Long? = null
    private var currentHash: String? = null

    /** First fire per threshold (age order), or [NONE]. */
    private val firstTrigger = LongArray(thresholdsMs.size) { NONE }
    /**
     * Holds the preview hash held at each threshold's first fire; finish() compares it with the
     * stable hash to build hitMask.
     */
    private val firstCandidate = arrayOfNulls<String>(thresholdsMs.size)

    /** Last RING fire ticks and matching candidate hashes per threshold. */
    private val ringTick = Array(thresholdsMs.size) { ArrayDeque<Long>() }
    private val ringHash = Array(thresholdsMs.size) { ArrayDeque<String>() }
    /** True once the ring has dropped an older fire to stay within RING. */
    private val ringSaturated = BooleanArray(thresholdsMs.size)

    /** Fires per threshold this round; clamped rather than overflowed. */
    private val triggerCount = IntArray(thresholdsMs.size)

    /** True once stop() voided every fire left in a ring that had already dropped older ones. */
    private var lastUnrecoverable = false

    /**
     * Once set, observe() and stop() become no-ops, and finish() measures lead times back from
     * this tick.
     */
    private var stopTick: Long? = null
    private var previewSeen = false

    /**
     * Register a preview revision at injected tick [tickNanos]. Identical-hash
     * revisions are ignored; a changed hash fires everything due before it and
     * becomes the new reference.
     */
    fun observe(tickNanos: Long, previewHash: String) {
        // previewSeen is set before the identical-hash check, so a repeated hash still counts as a
        // preview having been observed.
        if (stopTick != null) return
        previewSeen = true
        if (previewHash == currentHash) return
        // Fires are settled before the reference moves, so they are credited to the previous hash.
        // With the defaults, a change at 0 ms followed by one at 600 ms fires 300 and 500 for the
        // old hash, but not 800.
        fireUpTo(tickNanos)
        lastChangeTick = tickNanos
        currentHash = previewHash
    }

    /**
     * The utterance is done being revised: fire everything due before
     * [tickNanos], then void fires dated at or after it. Only the first call
     * has an effect.
     */
    fun stop(tickNanos: Long) {
        if (stopTick != null) return
        fireUpTo(tickNanos)
        stopTick = tickNanos
        for (i in thresholdsMs.indices) {
            // Only a first fire dated at or after stop is cleared; an earlier first fire stays
            // valid.
            if (firstTrigger[i] != NONE && firstTrigger[i] >= tickNanos) {
                firstTrigger[i] = NONE
                firstCandidate[i] = null
            }
            // If voiding empties a full ring that already dropped older fires,
            // the last surviving fire is gone and the last-hit reading is lost.
            var voided = 0
            // A threshold's ring ticks rise as references advance, so popping from the back
            // removes exactly the fires at or after stop.
            while (ringTick[i].isNotEmpty() && ringTick[i].last() >= tickNanos) {
                ringTick[i].removeLast()
                ringHash[i].removeLast()
                voided++
            }
            // The count drops by the voided fires and never goes below zero.
            triggerCount[i] = maxOf(0, triggerCount[i] - voided)
            // voided == RING means the ring was full and every fire in it was voided.
            if (ringTick[i].isEmpty() && voided == RING && ringSaturated[i]) {
                lastUnrecoverable = true
            }
        }
    }

    /**
     * Fires every threshold whose age elapsed since the last state-changing
     * revision strictly before [eventTick]; a fire landing exactly on the
     * event is not fired.
     */
    private fun fireUpTo(eventTick: Long) {
        val p = lastChangeTick ?: return
        val h = currentHash ?: return
        for (i in thresholdsMs.indices) {
            // Milliseconds are converted to nanoseconds; with p = 1_000_000_000 and 300 ms, at =
            // 1_300_000_000.
            val at = p + thresholdsMs[i] * 1_000_000L
            // Each reference is settled once, so a threshold fires at most once per state-changing
            // revision.
            if (at >= eventTick) continue
            if (firstTrigger[i] == NONE) {
                firstTrigger[i] = at
                firstCandidate[i] = h
            }
            ringTick[i].addLast(at)
            ringHash[i].addLast(h)
            // On the fifth fire, the oldest is dropped and the ring keeps the last four.
            if (ringTick[i].size > RING) {
                ringTick[i].removeFirst()
                ringHash[i].removeFirst()
                ringSaturated[i] = true
            }
            // Headroom of RING above COUNT_MAX so voids at stop() still leave a saturated count.
            if (triggerCount[i] < COUNT_MAX + RING) triggerCount[i]++
        }
    }

    /**
     * Settle against the stable hash. Null — and the whole probe invisible via
     * [render] — unless stop() was reached, a preview was observed, and no ring
     * lost its last fire. [leadIndex] selects sp_l, sp_k and sp_n.
     */
    fun finish(finalHash: String, leadIndex: Int = 1): Outcome? {
        val stop = stopTick ?: return null
        if (!previewSeen || lastUnrecoverable) return null
        var triggered = 0
        var hits = 0
        var lastHits = 0
        for (i in thresholdsMs.indices) {
            if (firstTrigger[i] != NONE) {
                // Bit i stands for thresholdsMs[i]; with the defaults, fires at 300 and 500 only
                // give a mask of 3.
                triggered = triggered or (1 shl i)
                if (firstCandidate[i] == finalHash) hits = hits or (1 shl i)
            }
            // Checks the latest kept fire, not the first one, against the stable hash.
            if (ringHash[i].isNotEmpty() && ringHash[i].last() == finalHash) {
                lastHits = lastHits or (1 shl i)
            }
        }
        // An out-of-range leadIndex or an unfired threshold gives null. A first fire at 1.5 s with
        // stop at 2.2 s gives 700, and the division truncates toward zero.
        val leadMs = firstTrigger.getOrNull(leadIndex)
            ?.takeIf { it != NONE }
            ?.let { (stop - it) / 1_000_000L }
        val lastLeadMs = ringTick.getOrNull(leadIndex)?.lastOrNull()
            ?.let { (stop - it) / 1_000_000L }
        // launchCount is capped at COUNT_MAX, even though triggerCount may exceed it by up to
        // RING.
        return Outcome(
            triggeredMask = triggered,
            hitMask = hits,
            leadMs = leadMs,
            lastHitMask = lastHits,
            lastLeadMs = lastLeadMs,
            launchCount = minOf(triggerCount.getOrNull(leadIndex) ?: 0, COUNT_MAX),
        )
    }

    /**
     * Each mask bit i refers to thresholdsMs[i]; lead values are whole milliseconds before the
     * stop tick.
     */
    data class Outcome(
        val triggeredMask: Int,
        val hitMask: Int,
        val leadMs: Long?,
        val lastHitMask: Int,
        val lastLeadMs: Long?,
        val launchCount: Int,
    )

    companion object {
        // Number of most recent fires kept per threshold.
        const val RING = 4
        // Saturated value of a 6-bit count field; display-bounded, not the
        // actual fire count (see triggerCount).
        const val COUNT_MAX = 63
        /**
         * Long.MIN_VALUE marks a threshold with no first fire.
         */
        private const val NONE = Long.MIN_VALUE

        val DEFAULT_THRESHOLDS_MS: List<Long> = listOf(300L, 500L, 800L)

        /** Serialize an outcome to the sp_ fields, or null for no fields when the probe recorded nothing valid. */
        fun render(outcome: Outcome?, tokenEndGapMs: Long?, audioDurationMs: Long?): String? {
            // A null outcome yields no fields at all.
            outcome ?: return null
            // Produces one space-separated line, for example "sp_t=3 sp_h=1 sp_l=700 sp_g=- sp_d=-
            // sp_x=1 sp_k=400 sp_n=2".
            return "sp_t=${outcome.triggeredMask} sp_h=${outcome.hitMask} " +
                "sp_l=${renderMs(outcome.leadMs)} sp_g=${renderMs(tokenEndGapMs)} " +
                "sp_d=${renderMs(audioDurationMs)} " +
                "sp_x=${outcome.lastHitMask} sp_k=${renderMs(outcome.lastLeadMs)} " +
                "sp_n=${outcome.launchCount}"
        }

        /** `-` stands in for absent and out-of-range values. */
        private fun renderMs(v: Long?): String =
            if (v == null || v < 0 || v >= 1_000_000) "-" else v.toString()
    }
}
