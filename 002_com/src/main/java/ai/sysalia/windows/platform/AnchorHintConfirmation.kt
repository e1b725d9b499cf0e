/*
 * Arms an anchor hint only after two strong observations corroborate each other. observe drops
 * weak observations, keeps the last few in a bounded deque and looks for the newest earlier one
 * that agrees with the fresh one. A match is still refused when both carry a matching strong
 * second peak away from the primary offset. The counters tally each outcome.
 */
package ai.sysalia.windows.platform

import kotlin.math.abs

internal class AnchorHintConfirmation(
    private val capacity: Int = CAPACITY,
    private val agreementMs: Int = AGREEMENT_MS,
    private val minTailSpacingFrames: Int = MIN_TAIL_SPACING_FRAMES,
    private val minPeak: Float = MIN_PEAK,
) {
    private val observations = ArrayDeque<Observation>()

    var recorded = 0
        private set
    var agreements = 0
        private set
    var disagreements = 0
        private set
    var ambiguousRefusals = 0
        private set

    val pending: Int get() = observations.size

    fun clear() = observations.clear()

    fun observe(fresh: Observation): Outcome {
        if (fresh.peak < minPeak) return Outcome.Ignored
        recorded += 1
        // Because eviction happens before the search, a fresh observation is compared with at most
        // capacity - 1 earlier ones.
        while (observations.size >= capacity) observations.removeFirst()
        val partner = observations.lastOrNull { previous -> agrees(previous, fresh) }
        observations.addLast(fresh)
        if (partner == null) {
            // Any recorded observation without a partner counts here, including the very first
            // one.
            disagreements += 1
            return Outcome.Pending
        }
        if (stationaryAmbiguity(partner, fresh)) {
            ambiguousRefusals += 1
            return Outcome.AmbiguousStationary
        }
        agreements += 1
        return Outcome.Armed(fresh)
    }

    /**
     * Tail ends must be more than minTailSpacingFrames apart, so two observations with nearly the
     * same tail end never confirm each other.
     */
    fun agrees(a: Observation, b: Observation): Boolean =
        a.primaryEpoch == b.primaryEpoch &&
            a.backstopEpoch == b.backstopEpoch &&
            abs(a.offsetMs - b.offsetMs) <= agreementMs &&
            abs(a.tailEndFrameIndex - b.tailEndFrameIndex) > minTailSpacingFrames

    fun stationaryAmbiguity(a: Observation, b: Observation): Boolean {
        val aSecond = a.secondOffsetMs ?: return false
        val bSecond = b.secondOffsetMs ?: return false
        if (a.secondPeak < minPeak || b.secondPeak < minPeak) return false
        // For example, second offsets at 300 and 320 ms agree (20 ≤ 60); with b's primary offset
        // at 100 ms, 200 > 60 makes the pair ambiguous.
        if (abs(aSecond - bSecond) > agreementMs) return false
        // Ambiguous when a strong second peak agrees across both observations
        // and lies outside the agreement band of the primary offset.
        return abs(bSecond - b.offsetMs) > agreementMs
    }

    class Observation(
        val offsetMs: Int,
        val peak: Float,
        val secondOffsetMs: Int?,
        val secondPeak: Float,
        val tailEndFrameIndex: Int,
        val primaryEpoch: Int,
        val backstopEpoch: Int,
    )

    sealed interface Outcome {
        data object Ignored : Outcome
        data object Pending : Outcome
        data object AmbiguousStationary : Outcome
        class Armed(val observation: Observation) : Outcome
    }

    companion object {
        const val CAPACITY = 4
        const val AGREEMENT_MS = 60
        const val MIN_TAIL_SPACING_FRAMES = 4
        const val MIN_PEAK = 0.75f
    }
}
