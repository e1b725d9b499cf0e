/*
 * Decides, one hole at a time, when a dictation session should switch out after audio dropouts.
 * For a content-positive hole, each call records an event time if the runId is new, drops times
 * older than the window, and adds unadmitted samples to a running total. It then checks the three
 * rules in order. The first rule that trips sets switched and cause for good, and later calls
 * change nothing.
 */
package com.telrivio.core

import java.util.ArrayDeque

/**
 * Stateful trigger scoring one dictation session's worth of stalls through three
 * independent rules:
 *  - SINGLE_HOLE: one unpatched stall of >= [SINGLE_HOLE_SWITCH_SAMPLES] samples,
 *  - CUMULATIVE: >= [CUMULATIVE_SWITCH_SAMPLES] samples of unpatched content-positive durations,
 *  - RATE: >= 3 content-positive events inside a 60 s rolling window.
 * Switch-out is one-way within the session; admitted stalls don't add to the unpatched
 * totals (see [onHole]'s `admitted` flag). Duration-only arithmetic — no Android types.
 */
class DropoutEscalation(
    private val singleHoleSwitchSamples: Int = SINGLE_HOLE_SWITCH_SAMPLES,
    private val cumulativeSwitchSamples: Long = CUMULATIVE_SWITCH_SAMPLES,
    private val windowEvents: Int = WINDOW_EVENTS,
    private val windowNanos: Long = WINDOW_NANOS,
) {
    /**
     * NONE means no rule has tripped yet.
     */
    enum class Cause { NONE, SINGLE_HOLE, CUMULATIVE, RATE }

    /** First firing cause wins (SINGLE_HOLE > CUMULATIVE > RATE) when several fire together. */
    var cause: Cause = Cause.NONE
        private set

    private var unpatchedContentPositiveSamples = 0L
    /**
     * Arrival times, oldest first, with one entry per distinct runId; the RATE rule counts these.
     */
    private val eventTimes = ArrayDeque<Long>()
    // Insertion-ordered and capped at COUNTED_RUN_CAP entries so remembered runIds can't grow unbounded.
    private val countedRunIds = object : LinkedHashMap<Long, Unit>(16, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Unit>) =
            size > COUNTED_RUN_CAP
    }

    var switched = false
        private set

    fun onHole(
        runId: Long,
        admitted: Boolean,
        contentPositive: Boolean,
        holeSamples: Int,
        nowNanos: Long,
    ): Boolean {
        // One-way latch: after a fire, nothing scores, so an un-reset runId can never
        // inflate later counters — no rollback needed.
        if (switched || !contentPositive) return false
        // Mark and count in one statement: put() returning null means the runId is new.
        if (countedRunIds.put(runId, Unit) == null) eventTimes.addLast(nowNanos)
        // The strict > keeps an event that is exactly windowNanos old. Pruning runs even when a
        // repeated runId added no event.
        while (eventTimes.isNotEmpty() && nowNanos - eventTimes.first > windowNanos) {
            eventTimes.removeFirst()
        }
        // A repeated runId still adds its samples here, though it adds no event. For example,
        // unadmitted holes of 4,000 and then 4,000 samples total 8,000, which reaches 7,680 and
        // trips CUMULATIVE on the second hole.
        if (!admitted) unpatchedContentPositiveSamples += holeSamples
        val tripped = when {
            // With the defaults, an unadmitted hole of 16,000 samples also passes the cumulative
            // limit. Because this branch is checked first, the cause is recorded as SINGLE_HOLE.
            !admitted && holeSamples >= singleHoleSwitchSamples -> Cause.SINGLE_HOLE
            unpatchedContentPositiveSamples >= cumulativeSwitchSamples -> Cause.CUMULATIVE
            eventTimes.size >= windowEvents -> Cause.RATE
            else -> Cause.NONE
        }
        if (tripped != Cause.NONE) {
            switched = true
            cause = tripped
        }
        return tripped != Cause.NONE
    }

    companion object {
        const val SINGLE_HOLE_SWITCH_SAMPLES = 16_000
        const val CUMULATIVE_SWITCH_SAMPLES = 7_680L
        const val WINDOW_EVENTS = 3
        const val WINDOW_NANOS = 60_000_000_000L         // 60 s
        const val COUNTED_RUN_CAP = 64
    }
}
