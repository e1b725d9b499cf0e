/*
 * Fills long zero holes in a primary audio stream with samples copied from a parallel backstop
 * buffer, and reuses the same alignment search to measure anchor offsets and to tell repeated
 * speech from new speech. In decide, a hole first passes a content gate on the backstop. Its start
 * is then aligned by a coarse cosine search over 20ms RMS envelopes followed by a sample-level
 * correlation refine, or by the refine alone around a chained estimate. The aligned segment is
 * screened for long zero runs and checked against the per-instance budgets, then level-matched,
 * ramped in and cross-faded into the primary's right edge. holesPatched and patchedSamples build
 * up across decide calls on one instance and nothing here resets them, so the budgets cover the
 * whole life of that instance. Every search stage checks a deadline taken from the injected
 * nowNanos clock.
 */
package com.telrivio.core

import kotlin.math.max
import kotlin.math.min

/**
 * Replaces long zero holes in the primary stream with audio taken from the continuous
 * backstop buffer, so the output carries the lost speech rather than a cliff.
 *
 * Every patch must be alignment-verified against the backstop window, and each hole
 * that has content on the backstop either ships a patch or says why it didn't.
 */
class HolePatcher(
    private val nowNanos: () -> Long = System::nanoTime,
    private val elapsedCeilingNanos: Long = ELAPSED_CEILING_NANOS,
) {
    /**
     * Outcome of one decision. [patch] is non-null only on a verified in-budget
     * splice; [refusal] names why a content-positive hole was NOT patched.
     * [contentPositive] is true iff the backstop span had enough voiced frames
     * that a hole there is a loss we could have filled. [alignedHoleStart] is the
     * window-local index of the verified hole start (null unless a patch was
     * built), the baseline for a chained hole's continuation.
     */
    class Result(
        val patch: DropoutRepair.Patch?,
        val refusal: Refusal?,
        val contentPositive: Boolean,
        val alignedHoleStart: Int? = null,
    )

    /**
     * decide returns CONTENT with contentPositive false; it returns every other refusal through
     * refuse, with contentPositive true.
     */
    enum class Refusal {
        /** The backstop span is not speech-shaped -- nothing lost, nothing to say. */
        CONTENT,
        /** The aligned backstop segment holds a zero run of at least
         *  [PARALLEL_ZERO_RUN_SAMPLES] -- a stream gap, not a word that dropped frames. */
        PARALLEL_ZERO,
        /** Alignment failed or the hole is too short to align; the hole keeps its silence. */
        ALIGNMENT,
        /** The per-turn patch caps held it. */
        BUDGET,
        /** The elapsed ceiling held it. */
        ELAPSED,
    }

    /**
     * Read by the budget check in decide and incremented only after a patch has been fully built,
     * so refused holes never count against the caps.
     */
    private var holesPatched = 0
    private var patchedSamples = 0L

    /**
     * IDENTICAL means the backstop repeats audio the primary already has, DISTINCT means an
     * acceptable match below the identical level, and INDECISIVE means no decision.
     */
    enum class Verify { IDENTICAL, DISTINCT, INDECISIVE }

    /**
     * verifyDistinct stores these in lastVerifyReason, and measureAnchor returns them inside
     * AnchorResult.
     */
    enum class Reason { OK, QUIET, WEAK_PEAK, AMBIGUOUS_RATIO, ELAPSED, COVERAGE, CONTENTION }

    /**
     * Why the most recent [verifyDistinct] call returned what it did.
     */
    @Volatile var lastVerifyReason: Reason = Reason.OK

    /**
     * The refined offset of the most recent [measureAnchor] call's winning
     * alignment; set whenever refinement succeeds, even if the offset then
     * falls outside the allowed range.
     */
    var lastMeasureBestOffset: Int? = null
        /**
         * Only measureAnchor writes this. It resets it to null at entry, so after any early return
         * the value is null.
         */
        private set

    /**
     * [continuationExpectedStart]: a window-local estimate of the hole start for
     * the next hole of a chain. On that path the coarse envelope align is skipped
     * and only the sample refine runs around the estimate; a refined offset larger
     * than [continuationResidualSamples] refuses, leaving the hole silent.
     */
    fun decide(
        hole: FloatArray,
        rightEdge: FloatArray,
        primaryPre: FloatArray,
        backstopWindow: FloatArray,
        backstopHoleIndex: Int,
        budgetSamples: Int,
        precedingCanonical: FloatArray,
        emittedSamples: Long,
        continuationExpectedStart: Int? = null,
        continuationResidualSamples: Int = 0,
    ): Result {
        // One deadline is shared by every stage of this call, so the coarse search, the refine and
        // the build all draw from a single elapsed budget.
        val deadline = nowNanos() + elapsedCeilingNanos
        // Content gate: only a hole where the counterpart stream has SPEECH is a loss.
        val envLo = max(backstopHoleIndex - budgetSamples, 0)
        // The gate span reaches budgetSamples on each side of the nominal hole. For example, index
        // 5000, a hole of 2000 and a budget of 640 give the span 4360..7640, cut to the window
        // size.
        val envHi = min(backstopHoleIndex + hole.size + budgetSamples, backstopWindow.size)
        // The span is empty when backstopHoleIndex lies at or beyond the window end.
        if (envLo >= envHi) return Result(null, Refusal.CONTENT, contentPositive = false)
        val envelope = backstopWindow.copyOfRange(envLo, envHi)
        // Content needs both at least 6 frames that AudioSeam.contentFrames counts and a segment
        // level of at least 0.004. Either one alone does not pass.
        val contentPositive = AudioSeam.contentFrames(envelope) >= 6 &&
            AudioSeam.segmentLevel(envelope) >= 0.004f
        if (!contentPositive) return Result(null, Refusal.CONTENT, contentPositive = false)
        // From here a content-positive hole ships or explains why it doesn't.
        if (hole.size < 1280) return refuse(Refusal.ALIGNMENT)
        if (nowNanos() > deadline) return refuse(Refusal.ELAPSED)
        val alignedHoleStart: Int
        if (continuationExpectedStart != null) {
            // Chained-hole continuation: the estimate is the alignment baseline,
            // so only a sample search around it runs; failure refuses.
            val refined = sampleRefine(primaryPre, backstopWindow, continuationExpectedStart, deadline)
                ?: return refuse(if (nowNanos() > deadline) Refusal.ELAPSED else Refusal.ALIGNMENT)
            // The continuation estimate must already be close. With a residual of 64, a refined
            // offset of -80 refuses even though the correlation peak passed.
            if (kotlin.math.abs(refined) > continuationResidualSamples) return refuse(Refusal.ALIGNMENT)
            alignedHoleStart = continuationExpectedStart + refined
        } else {
            // Coarse 20ms envelope search within +-[budgetSamples]...
            val coarse = envelopeAlign(primaryPre, backstopWindow, backstopHoleIndex, budgetSamples, deadline)
                ?: return refuse(if (nowNanos() > deadline) Refusal.ELAPSED else Refusal.ALIGNMENT)
            // ...then sample refinement over +-20ms.
            val refined = sampleRefine(primaryPre, backstopWindow, backstopHoleIndex + coarse, deadline)
                ?: return refuse(if (nowNanos() > deadline) Refusal.ELAPSED else Refusal.ALIGNMENT)
            // Both offsets are relative to the nominal index. For example, 48000 with coarse -640
            // and refined 37 gives 47397.
            alignedHoleStart = backstopHoleIndex + coarse + refined
        }
        val segEnd = alignedHoleStart + hole.size + rightEdge.size
        // The segment must include room for the right edge as well, because the cross-fade reads
        // segEdge at the same alignment.
        if (alignedHoleStart < 0 || segEnd > backstopWindow.size) {
            return refuse(Refusal.ALIGNMENT)
        }
        // segHole is aligned with the hole, and segEdge continues straight after it for the length
        // of rightEdge.
        val segHole = backstopWindow.copyOfRange(alignedHoleStart, alignedHoleStart + hole.size)
        val segEdge = backstopWindow.copyOfRange(alignedHoleStart + hole.size, segEnd)
        // The zero-run test runs after alignment, so it judges the audio that would actually be
        // copied.
        if (longestZeroRun(segHole) >= PARALLEL_ZERO_RUN_SAMPLES) {
            // A stream gap, not a word -- never synthesize into the void.
            return refuse(Refusal.PARALLEL_ZERO)
        }
        // Budgets: patched samples <= 30%, patched holes <= 8. Before much audio has
        // flowed, the denominator is floored so a single patch on a fresh turn
        // isn't a 100% verdict.
        val pipelineFloor = max(emittedSamples + hole.size, BUDGET_BOOTSTRAP_SAMPLES)
        // Both caps count this hole before accepting it, so the eighth patch is the last one
        // allowed and a ninth call refuses.
        if (holesPatched >= MAX_PATCHED_HOLES || patchedSamples + hole.size > MAX_PATCHED_RATIO * pipelineFloor) {
            return refuse(Refusal.BUDGET)
        }
        // The deadline is checked again just before the build, since the alignment searches may
        // have used up the budget.
        if (nowNanos() > deadline) return refuse(Refusal.ELAPSED)
        // Build: level-match to the preceding canonical audio, keep the peak below
        // clipping, ramp in unless this hole continues a chain.
        val targetLevel = AudioSeam.segmentLevel(precedingCanonical)
        val sourceLevel = AudioSeam.segmentLevel(segHole)
        // A silent source or target leaves the gain at 1 instead of dividing by zero.
        var gain = if (sourceLevel > 0f && targetLevel > 0f) targetLevel / sourceLevel else 1f
        // For example, a target level of 0.02 over a source level of 0.1 gives 0.2, which is
        // raised to 0.25. The upper bound is 4.
        gain = gain.coerceIn(MIN_PATCH_GAIN, 4f)
        var sourcePeak = 0f
        for (s in segHole) if (kotlin.math.abs(s) > sourcePeak) sourcePeak = kotlin.math.abs(s)
        // The peak includes segEdge because the cross-fade scales it by the same gain.
        for (s in segEdge) if (kotlin.math.abs(s) > sourcePeak) sourcePeak = kotlin.math.abs(s)
        // The peak limit runs after coerceIn and can push the gain below MIN_PATCH_GAIN. A peak of
        // 0.5 with a gain of 4 would reach 2.0, so the gain becomes 1.9.
        if (sourcePeak * gain > 0.95f) gain = 0.95f / sourcePeak
        val patch = FloatArray(hole.size)
        // A continuation is not the head of a gap: it gets no ramp-in.
        val rampSamples = if (continuationExpectedStart != null) 0 else min(192, patch.size)
        for (i in patch.indices) {
            // The ramp starts at exactly 0, so the first patch sample is always silent. At i = 96
            // of 192 it is 0.5.
            val ramp = if (rampSamples > 0 && i < rampSamples) i.toFloat() / rampSamples else 1f
            patch[i] = clamp(segHole[i] * gain * ramp)
        }
        // Cross-fade from the backstop segment into the primary's right edge.
        val edge: FloatArray? = if (rightEdge.isEmpty()) {
            null
        } else {
            FloatArray(rightEdge.size) { i ->
                val fade = (i + 1).toFloat() / rightEdge.size
                // Only the backstop share is scaled by the gain. The primary right edge keeps its
                // own level.
                clamp((1f - fade) * segEdge[i] * gain + fade * rightEdge[i])
            }
        }
        // The counters are updated only here, after every refusal path, so they count shipped
        // patches only.
        holesPatched += 1
        patchedSamples += hole.size
        // alignedHoleStart is returned so the caller can build the continuationExpectedStart of a
        // chained next hole.
        return Result(DropoutRepair.Patch(patch, edge), null, contentPositive = true, alignedHoleStart)
    }

    /**
     * Refusals built here never carry alignedHoleStart, so a refused hole gives a chain no
     * baseline.
     */
    private fun refuse(reason: Refusal) = Result(null, reason, contentPositive = true)

    /**
     * offsetSamples is non-null only when reason is OK.
     */
    class AnchorResult(val offsetSamples: Int?, val reason: Reason)

    /**
     * Measures the distance from the tail end to the anchor end on the primary.
     * [primaryTail] is the primary's contiguous tail; [segment] is the matching
     * region starting at [segmentStartNanos]; [tailEndNanos] is the tail end on
     * the same clock. Envelopes are correlated at lags between [minOffsetSamples]
     * and [maxOffsetSamples], then the winner is refined at sample resolution.
     *
     * Any doubt (quiet input, weak or ambiguous peak, elapsed ceiling, an offset
     * outside the allowed range) returns no offset, with a reason.
     */
    fun measureAnchor(
        primaryTail: FloatArray,
        segment: FloatArray,
        segmentStartNanos: Long,
        tailEndNanos: Long,
        maxOffsetSamples: Int = ANCHOR_SEARCH_SAMPLES,
        minOffsetSamples: Int = 0,
    ): AnchorResult {
        lastMeasureBestOffset = null
        // The anchor search has its own 25ms ceiling, separate from the constructor's elapsed
        // ceiling.
        val deadline = nowNanos() + ANCHOR_CEILING_NANOS
        if (AudioSeam.contentFrames(primaryTail) < 6 ||
            AudioSeam.contentFrames(segment) < 6
        ) return AnchorResult(null, Reason.QUIET)
        // This converts the clock difference to a sample index in segment at 16000 samples per
        // second. For example, 0.5s gives 8000.
        val tailEndSample =
            ((tailEndNanos - segmentStartNanos) * 16_000L / 1_000_000_000L).toInt()
        val frame = 320 // 20ms
        val primaryFrames = primaryTail.size / frame
        // At least 8 whole frames, which is 2560 samples, are needed. Leftover samples at the end
        // of the tail are not used.
        if (primaryFrames < MIN_ALIGN_FRAMES) return AnchorResult(null, Reason.QUIET)
        val primaryEnv = FloatArray(primaryFrames) { f ->
            frameRms(primaryTail, f * frame, frame)
        }
        centerInPlace(primaryEnv)
        val maxLag = maxOffsetSamples / frame
        // Integer division rounds both bounds down to whole frames. For example, 6400 gives 20,
        // and a minimum of 100 gives 0.
        val minLag = minOffsetSamples / frame
        if (maxLag < minLag) return AnchorResult(null, Reason.COVERAGE)
        // Slots for lags that are never scored stay NaN, and the selection below skips them.
        val scores = FloatArray(maxLag - minLag + 1) { Float.NaN }
        val candidateEnv = FloatArray(primaryFrames)
        for (lag in minLag..maxLag) {
            if (nowNanos() > deadline) return AnchorResult(null, Reason.ELAPSED)
            val correspondingEnd = tailEndSample - lag * frame
            // Each candidate is a window of primaryFrames frames that ends lag frames before
            // tailEndSample in segment.
            val start = correspondingEnd - primaryFrames * frame
            if (start < 0 || correspondingEnd > segment.size) continue
            for (f in 0 until primaryFrames) {
                candidateEnv[f] = frameRms(segment, start + f * frame, frame)
            }
            centerInPlace(candidateEnv)
            var dot = 0f
            var pDot = 0f
            var bDot = 0f
            for (f in 0 until primaryFrames) {
                dot += primaryEnv[f] * candidateEnv[f]
                pDot += primaryEnv[f] * primaryEnv[f]
                bDot += candidateEnv[f] * candidateEnv[f]
            }
            // An envelope that becomes all zeros after centering (a flat level) has no direction
            // and is skipped.
            if (pDot <= 0f || bDot <= 0f) continue
            scores[lag - minLag] = dot / kotlin.math.sqrt(pDot * bDot)
        }
        val best = scores.indices.filter { !scores[it].isNaN() }
            .maxByOrNull { scores[it] } ?: return AnchorResult(null, Reason.COVERAGE)
        if (scores[best] < MIN_PEAK) return AnchorResult(null, Reason.WEAK_PEAK)
        // Only rivals more than one lag away from the winner count, so the winner's own
        // neighbouring lags do not make the match ambiguous.
        val challenger = scores.indices
            .filter { kotlin.math.abs(it - best) > 1 && !scores[it].isNaN() }
            .maxOfOrNull { scores[it] } ?: -1f
        // A challenger at or below zero never triggers the ratio test.
        if (challenger > 0f && scores[best] / challenger < MIN_PEAK_RATIO) {
            return AnchorResult(null, Reason.AMBIGUOUS_RATIO)
        }
        // best is a slot index, so minLag is added back to get the winning lag before converting
        // it to a segment sample index.
        val coarseEnd = tailEndSample - (best + minLag) * frame
        val refined = sampleRefine(primaryTail, segment, coarseEnd, deadline)
            ?: return AnchorResult(null, if (nowNanos() > deadline) Reason.ELAPSED else Reason.WEAK_PEAK)
        // The offset is measured from the refined alignment end back to tailEndSample, in samples.
        val offset = tailEndSample - (coarseEnd + refined)
        // This is recorded before the range check, so callers can see an out-of-range winner.
        lastMeasureBestOffset = offset
        if (offset < minOffsetSamples || offset > maxOffsetSamples) {
            return AnchorResult(null, Reason.WEAK_PEAK)
        }
        return AnchorResult(offset, Reason.OK)
    }

    /**
     * Does the backstop carry DIFFERENT speech than the primary saw, or the SAME
     * speech the primary already got? After the envelope align, the primary's last
     * 100ms is correlated sample by sample against backstop candidates within
     * +-320 samples. IDENTICAL at [IDENTICAL_PEAK] or above, DISTINCT at [MIN_PEAK]
     * or above, otherwise INDECISIVE; [lastVerifyReason] records why.
     */
    fun verifyDistinct(
        primaryTail: FloatArray,
        backstopWindow: FloatArray,
        expectedIndex: Int,
        budgetSamples: Int,
    ): Verify {
        // QUIET is reported before any alignment when either input has fewer than 6 content
        // frames.
        val deadline = nowNanos() + elapsedCeilingNanos
        if (AudioSeam.contentFrames(primaryTail) < 6 ||
            AudioSeam.contentFrames(backstopWindow) < 6
        ) { lastVerifyReason = Reason.QUIET; return Verify.INDECISIVE }
        val coarse = envelopeAlign(primaryTail, backstopWindow, expectedIndex, budgetSamples, deadline)
        if (coarse == null) {
            lastVerifyReason = if (nowNanos() > deadline) Reason.ELAPSED else Reason.WEAK_PEAK
            return Verify.INDECISIVE
        }
        // The comparison uses the last 1600 samples of the tail, or the whole tail if it is
        // shorter but at least 320 samples.
        val k = min(1600, primaryTail.size)
        if (k < 320) { lastVerifyReason = Reason.COVERAGE; return Verify.INDECISIVE }
        val p = primaryTail.copyOfRange(primaryTail.size - k, primaryTail.size)
        var pp = 0f
        for (v in p) pp += v * v
        if (pp <= 0f) { lastVerifyReason = Reason.QUIET; return Verify.INDECISIVE }
        var best = -1f
        for (lag in -320..320) {
            // The deadline is read only every 64 lags to keep clock calls out of most iterations.
            // The mask also works for negative lags.
            if ((lag and 0x3F) == 0 && nowNanos() > deadline) {
                lastVerifyReason = Reason.ELAPSED
                return Verify.INDECISIVE
            }
            // Each candidate window ends at expectedIndex plus the coarse offset plus the lag,
            // matching where the tail's last sample would fall.
            val start = expectedIndex + coarse - k + lag
            if (start < 0 || start + k > backstopWindow.size) continue
            var dot = 0f
            var bb = 0f
            for (i in 0 until k) {
                val q = backstopWindow[start + i]
                dot += p[i] * q
                bb += q * q
            }
            if (bb <= 0f) continue
            // This is a cosine of raw samples with no mean removal, so a value near 1 needs almost
            // the same waveform and not only the same loudness contour.
            val score = dot / kotlin.math.sqrt(pp * bb)
            if (score > best) best = score
        }
        return when {
            // The identical threshold is checked first because any score at or above 0.98 also
            // passes MIN_PEAK.
            best >= IDENTICAL_PEAK -> { lastVerifyReason = Reason.OK; Verify.IDENTICAL }
            best >= MIN_PEAK -> { lastVerifyReason = Reason.OK; Verify.DISTINCT }
            else -> {
                // A search cut short by the deadline reports ELAPSED rather than a weak match.
                lastVerifyReason = if (nowNanos() > deadline) Reason.ELAPSED else Reason.WEAK_PEAK
                Verify.INDECISIVE
            }
        }
    }

    /**
     * Coarse stage: compares SPEECH ENVELOPES, not raw samples -- 20ms RMS frames
     * of the primary, mean-centered, cosine against every frame lag of the backstop
     * within +-[budgetSamples]. [sampleRefine] then sharpens at sample resolution.
     */
    private fun envelopeAlign(
        primary: FloatArray,
        backstop: FloatArray,
        expectedIndex: Int,
        budgetSamples: Int,
        deadline: Long,
    ): Int? {
        val fa = 320
        val n = primary.size / fa
        if (n < MIN_ALIGN_FRAMES) return null
        val primaryEnv = FloatArray(n) { f -> frameRms(primary, f * fa, fa) }
        centerInPlace(primaryEnv)
        // A ceiling division, so a budget of 700 samples searches ±3 frames.
        val budgetFrames = (budgetSamples + fa - 1) / fa
        val lags = (-budgetFrames..budgetFrames)
        val scores = FloatArray(lags.count()) { Float.NaN }
        val candidateEnv = FloatArray(n)
        for ((idx, lag) in lags.withIndex()) {
            if (nowNanos() > deadline) return null
            // The candidate envelope covers the n frames that end at expectedIndex shifted by lag
            // frames.
            val base = expectedIndex - n * fa + lag * fa
            var inBounds = true
            for (f in 0 until n) {
                val s = base + f * fa
                // A lag whose window leaves the backstop is dropped as a whole, and its score
                // stays NaN.
                if (s < 0 || s + fa > backstop.size) { inBounds = false; break }
                candidateEnv[f] = frameRms(backstop, s, fa)
            }
            if (!inBounds) continue
            centerInPlace(candidateEnv)
            var dot = 0f
            var pp = 0f
            var bb = 0f
            for (f in 0 until n) {
                dot += primaryEnv[f] * candidateEnv[f]
                pp += primaryEnv[f] * primaryEnv[f]
                bb += candidateEnv[f] * candidateEnv[f]
            }
            if (pp <= 0f || bb <= 0f) continue
            scores[idx] = dot / kotlin.math.sqrt(pp * bb)
        }
        val best = scores.indices.filter { !scores[it].isNaN() }
            .maxByOrNull { scores[it] } ?: return null
        if (scores[best] < MIN_PEAK) return null
        val challenger = scores.indices
            .filter { kotlin.math.abs(it - best) > 1 && !scores[it].isNaN() }
            .maxOfOrNull { scores[it] } ?: -1f
        if (challenger > 0f && scores[best] / challenger < MIN_PEAK_RATIO) return null
        // The result is a sample offset that is always a multiple of 320. Slot best maps back to
        // the frame lag best - budgetFrames.
        return (best - budgetFrames) * fa
    }

    private fun sampleRefine(
        primary: FloatArray,
        backstop: FloatArray,
        expectedIndex: Int,
        deadline: Long,
    ): Int? {
        // The refine correlates the last 100ms of primary, or its whole length down to a minimum
        // of 320 samples.
        val k = min(REFINE_WINDOW_SAMPLES, primary.size)
        if (k < 320) return null
        val p = primary.copyOfRange(primary.size - k, primary.size)
        var pp = 0f
        for (v in p) pp += v * v
        if (pp <= 0f) return null
        // Rival peaks within REFINE_EXCLUDE_SAMPLES of the best are its own shoulder.
        val scores = FloatArray(2 * UNCERTAINTY_SAMPLES + 1) { Float.NaN }
        for (lag in -UNCERTAINTY_SAMPLES..UNCERTAINTY_SAMPLES) {
            if ((lag and 0x3F) == 0 && nowNanos() > deadline) return null
            // The window tested for a lag ends at expectedIndex + lag, so the returned lag says
            // where the primary's last sample lands.
            val start = expectedIndex - k + lag
            if (start < 0 || start + k > backstop.size) continue
            var dot = 0f
            var bb = 0f
            for (i in 0 until k) {
                val q = backstop[start + i]
                dot += p[i] * q
                bb += q * q
            }
            if (bb <= 0f) continue
            scores[lag + UNCERTAINTY_SAMPLES] = dot / kotlin.math.sqrt(pp * bb)
        }
        val best = scores.indices.filter { !scores[it].isNaN() }
            .maxByOrNull { scores[it] } ?: return null
        if (scores[best] < MIN_PEAK) return null
        val challenger = scores.indices
            .filter { kotlin.math.abs(it - best) > REFINE_EXCLUDE_SAMPLES && !scores[it].isNaN() }
            .maxOfOrNull { scores[it] } ?: -1f
        if (challenger > 0f && scores[best] / challenger < MIN_PEAK_RATIO) return null
        // The returned offset is in samples, in the range -320..320, relative to expectedIndex.
        return best - UNCERTAINTY_SAMPLES
    }

    private fun centerInPlace(v: FloatArray) {
        // Subtracting the mean makes the cosines compare the shape of the loudness changes rather
        // than the overall loudness.
        val mean = v.sum() / v.size
        for (i in v.indices) v[i] -= mean
    }

    /**
     * There is no bounds check here. Callers keep from + n inside the array.
     */
    private fun frameRms(samples: FloatArray, from: Int, n: Int): Float {
        var acc = 0f
        for (i in from until from + n) acc += samples[i] * samples[i]
        return kotlin.math.sqrt(acc / n)
    }

    /** The longest run of exact zeros in a patch segment -- `>=
     *  PARALLEL_ZERO_RUN_SAMPLES` means a stream gap, not a dropout. */
    private fun longestZeroRun(samples: FloatArray): Int {
        var run = 0
        var longest = 0
        for (s in samples) {
            // Only exact zeros extend a run, so very quiet but non-zero samples reset it.
            if (s == 0f) {
                run += 1
                if (run > longest) longest = run
            } else {
                run = 0
            }
        }
        return longest
    }

    /**
     * This keeps every output sample in -1..1 after the gain and the cross-fade mixing.
     */
    private fun clamp(v: Float): Float = min(1f, max(-1f, v))

    companion object {
        const val BUDGET_BOOTSTRAP_SAMPLES = 106_667L  // ~6.7s denominator floor at a cold start
        const val UNCERTAINTY_SAMPLES = 320       // +-20ms sample-refine radius
        const val PARALLEL_ZERO_RUN_SAMPLES = 3840  // 240ms: a run this long is a stream gap, never a word
        const val MAX_PATCHED_HOLES = 8
        const val MAX_PATCHED_RATIO = 0.3
        const val MIN_PEAK = 0.5f           // minimum correlation peak for an alignment
        const val MIN_PEAK_RATIO = 1.3f     // best peak over the strongest rival
        const val IDENTICAL_PEAK = 0.98f
        const val REFINE_EXCLUDE_SAMPLES = 32
        const val MIN_ALIGN_FRAMES = 8       // 160ms floor: envelopes this short cannot justify a patch
        const val REFINE_WINDOW_SAMPLES = 1600  // 100ms
        // A patch's level RELATIVE to the preceding canonical speech; a patch far
        // quieter than its context is a whisper, far louder a plant.
        const val MIN_PATCH_GAIN = 0.25f
        // The patch and verification searches give up after 8ms from the start of the call.
        const val ELAPSED_CEILING_NANOS = 8_000_000L
        const val ANCHOR_SEARCH_SAMPLES = 6400   // tail-end -> anchor-end: 400ms window at the lag scan
        // The anchor measurement allows 25ms, longer than the patch ceiling, for its wider lag
        // scan.
        const val ANCHOR_CEILING_NANOS = 25_000_000L
    }
}
