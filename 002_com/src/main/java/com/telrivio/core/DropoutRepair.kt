/*
 * Splits the capture stream into runs of exact zeros and nonzero samples and drives a four-state
 * machine over them. Nonzero audio is enqueued at once. A zero-run is held, and once it is long
 * enough its right edge is collected before hole and edge are packed into a window for the host to
 * decide. While a decision is deferred, new frames and carved remainders queue in order and are
 * replayed through the same parser once the host answers. All output, patched or verbatim, passes
 * through enqueue, which joins contiguous spans into fixed-size chunks, and finish forces every
 * open decision to settle.
 */
package com.telrivio.core

/**
 * Recording-side dropout repair. Runs of exact zeros in the captured stream are held as holes;
 * once a hole reaches [minHoleSamples] and its right edge has been collected (or the hold cap
 * is hit), the hole is packed into a [DecisionWindow] and offered to [admit]. The host either
 * grants a [Patch] of matching size, refuses (the hole is emitted verbatim), or asks to wait,
 * in which case the window stays pending ([pendingWindow]) and later frames are buffered until
 * [reofferEvidence] concludes it.
 *
 * Pure by design: no platform surface, fed by the recorder's frame loop, with all sizes given
 * in samples. Output reaches [emit] in chunks of at most [maxEmitChunk] samples.
 */
class DropoutRepair(
    private val minHoleSamples: Int = MIN_HOLE_SAMPLES,
    private val maxHoldSamples: Int = MAX_HOLD_SAMPLES,
    private val rightEdgeSamples: Int = RIGHT_EDGE_SAMPLES,
    private val maxEmitChunk: Int = MAX_EMIT_CHUNK,
    /** Capture rate used to derive timestamps from sample offsets. */
    private val sampleRate: Int = 16000,
    /** Decides a completed window. `draining` is true during [finish]; answering Wait then is a
     *  host contract breach and throws. On the live path a Wait parks the window until the host
     *  calls [reofferEvidence] or [discard]. */
    private val admit: (window: DecisionWindow, draining: Boolean) -> Answer,
    /** Called for every accepted patch with (runId, holeStartNanos, holeSamples, continuation). */
    private val onPatchAccepted: ((runId: Long, nanos: Long, holeSamples: Int, continuation: Boolean) -> Unit)? = null,
    private val emit: (samples: FloatArray, captureNanos: Long) -> Unit,
) {
    /**
     * The defaults are sample counts, so the seconds in their comments hold only while sampleRate
     * stays 16000.
     */
    companion object {
        /** 0.24 s at 16 kHz. */
        const val MIN_HOLE_SAMPLES = 3840

        /** 2.0 s at 16 kHz — the cap on a held hole. */
        const val MAX_HOLD_SAMPLES = 32000

        /** 0.012 s at 16 kHz. */
        const val RIGHT_EDGE_SAMPLES = 192

        /** 0.2 s at 16 kHz. */
        const val MAX_EMIT_CHUNK = 3200
    }

    /** What to emit in place of a repaired hole: [hole] must match the hole's length; [edge], if
     *  given, replaces the right edge and must match its length. */
    class Patch(val hole: FloatArray, val edge: FloatArray? = null)

    /**
     * Everything a decision needs, accumulated by the engine. [edge] is empty for a window settled
     * at the hold cap. [runId] identifies the uninterrupted zero-run; [continuation] is set when the
     * window continues a run whose previous window did not end it.
     */
    class DecisionWindow(
        val runId: Long,
        val holeStartSample: Long,
        val holeStartNanos: Long,
        val hole: FloatArray,    // the held zero-run
        val edge: FloatArray,    // the right edge that followed it
        val edgeStartNanos: Long,
        val continuation: Boolean,
        val endsRun: Boolean,
    )

    /** The host's answer to a window: grant a patch, refuse it, or wait for more evidence. */
    sealed class Answer {
        /**
         * A Grant is still checked in concludeWindow, and a size mismatch there produces the same
         * verbatim output as Refuse.
         */
        class Grant(val patch: Patch) : Answer()
        object Refuse : Answer()
        object Wait : Answer()
    }

    /**
     * PASSTHROUGH enqueues nonzero audio, HOLDING accumulates zeros, AWAITING_RIGHT_EDGE collects
     * up to rightEdgeSamples after a long enough hole, and AWAITING_EVIDENCE forbids parse so that
     * all input is parked in buffered.
     */
    private enum class State { PASSTHROUGH, HOLDING, AWAITING_RIGHT_EDGE, AWAITING_EVIDENCE }
    private var state = State.PASSTHROUGH

    /**
     * This counts samples passed to enqueue, not samples already emitted, so holeStartSample is
     * the count of samples enqueued before the hole's first zero.
     */
    private var emittedSamples = 0L             // samples enqueued for emission so far
    private var holeStartSample = 0L            // hole start, by emitted index
    private var holeStartNanos = 0L
    private val hole = ArrayList<Float>()
    private var edgeStartNanos = 0L
    private val rightEdge = ArrayList<Float>()

    // Set while a zero-run continues past a window that did not end it; passed on as the next
    // window's continuation flag.
    private var holeCycleOpen = false
    /**
     * Incremented each time a zero-run opens from PASSTHROUGH or inside a right edge; windows cut
     * at the hold cap keep the runId of the run they split.
     */
    private var runId = 0L
    private var pendingDecision: DecisionWindow? = null
    private val buffered = ArrayList<Pair<FloatArray, Long>>() // frames parked behind a pending decision, with capture nanos
    private var bufferInsertAt = -1             // >= 0 while replaying, so carved remainders go back in front
    private var draining = false                // finish() in progress: the host must answer immediately

    /**
     * These are enqueued samples not yet handed to emit; pendingEndNanos is the capture time just
     * past the last one, checked by the next enqueue for a gap.
     */
    private val pendingOut = ArrayList<Float>()
    private var pendingStartNanos = 0L
    private var pendingEndNanos = 0L

    /**
     * Every settled window counts here, including each hold-cap slice of one run; a parked window
     * counts toward patched or verbatim only once it concludes.
     */
    var holesDetected = 0; private set
    var holesPatched = 0; private set
    var holesEmittedVerbatim = 0; private set
    /**
     * Counts windows settled at the hold cap.
     */
    var bypassEngaged = 0; private set
    var patchedSamples = 0L; private set
    var holeSamplesTotal = 0L; private set

    /** Remainders carved out of [parse] during a replay must be parsed again BEFORE the frames
     *  still buffered behind them. */
    private fun bufferRemainder(chunk: FloatArray, nanos: Long) {
        // During a replay bufferInsertAt starts at 0 and advances, so remainders A then B land at
        // indices 0 and 1, ahead of older frames and in their own order.
        if (bufferInsertAt < 0) buffered.add(chunk to nanos) else buffered.add(bufferInsertAt++, chunk to nanos)
    }

    /** Feed the next capture chunk; [captureStartNanos] is its start time. */
    fun frame(samples: FloatArray, captureStartNanos: Long) {
        if (state == State.AWAITING_EVIDENCE) {
            // Give the host another chance to answer before parking this frame.
            reofferEvidence(false)
            // A copy is parked so later writes to the caller's array do not reach the queue; it
            // joins the end, behind any remainders.
            if (state == State.AWAITING_EVIDENCE) { buffered.add(samples.copyOf() to captureStartNanos); return }
        }
        parse(samples, 0, captureStartNanos)
        // Emit this frame's passthrough audio now rather than waiting for a full chunk.
        flushPending()
    }

    fun awaitingEvidence(): Boolean = state == State.AWAITING_EVIDENCE

    fun pendingWindow(): DecisionWindow? = if (state == State.AWAITING_EVIDENCE) pendingDecision else null

    /**
     * Offer the pending window to the host again and conclude it if answered. With [finalOffer]
     * true the host must grant or refuse; a Wait then throws. Returns true once no decision is
     * pending; false if the host is still waiting.
     */
    fun reofferEvidence(finalOffer: Boolean): Boolean {
        // Nothing counts as pending unless a window is stored and the state is parked; if either
        // is missing, true is returned without calling admit.
        val window = pendingDecision ?: return true
        if (state != State.AWAITING_EVIDENCE) return true
        // finalOffer is passed as the draining flag, which tells the host that Wait is not
        // allowed.
        when (val answer = admit(window, finalOffer)) {
            is Answer.Wait -> {
                if (finalOffer) throw IllegalStateException("a final offer answered WAIT")
                return false
            }
            is Answer.Grant -> concludeWindow(window, answer.patch)
            is Answer.Refuse -> concludeWindow(window, null)
        }
        // Concluding sets HOLDING or PASSTHROUGH, so the parked frames can be parsed again; a
        // replay may park a new window, and then false is returned.
        replayBuffered()
        return state != State.AWAITING_EVIDENCE
    }

    private fun replayBuffered() {
        while (buffered.isNotEmpty() && state != State.AWAITING_EVIDENCE) {
            val (b, bn) = buffered.removeAt(0)
            bufferInsertAt = 0  // remainders carved from this frame go ahead of the rest
            parse(b, 0, bn)
            bufferInsertAt = -1
        }
        // This flushes only when nothing is parked, since settleCycle already flushed the audio
        // ahead of a parked window.
        if (state != State.AWAITING_EVIDENCE) flushPending()
    }

    /**
     * Splits samples from fromIndex into maximal runs of one kind; for example [0,0,1,1,1,0] gives
     * zero 0..2, nonzero 2..5 and zero 5..6.
     */
    private fun parse(samples: FloatArray, fromIndex: Int, captureStartNanos: Long) {
        var i = fromIndex
        while (i < samples.size) {
            val zero = samples[i] == 0f
            var j = i
            while (j < samples.size && (samples[j] == 0f) == zero) j++
            val segNanos = captureStartNanos + (i - fromIndex) * 1_000_000_000L / sampleRate
            if (zero) zeroSegment(samples, i, j, segNanos) else nonzeroSegment(samples, i, j, segNanos)
            i = j
            if (state == State.AWAITING_EVIDENCE) {   // a decision is pending — the rest of the frame waits behind it
                // Only the unparsed tail is carved off, stamped with its own offset, so its replay
                // resumes exactly where this pass stopped.
                if (i < samples.size) bufferRemainder(samples.copyOfRange(i, samples.size), captureStartNanos + (i - fromIndex) * 1_000_000_000L / sampleRate)
                return
            }
        }
    }

    fun finish() {
        // While draining, a Wait from admit throws, so every settle below concludes at once and
        // nothing is parked again.
        draining = true
        if (state == State.AWAITING_EVIDENCE) reofferEvidence(true)
        // Because no settle can park while draining, no remainders are carved here and plain FIFO
        // order is enough.
        while (buffered.isNotEmpty()) {
            val (b, bn) = buffered.removeAt(0)
            parse(b, 0, bn)
        }
        when (state) {
            // A trailing hole goes through the same settle as any other hole; one too short
            // to count is emitted as it was captured.
            State.HOLDING ->
                if (hole.size >= minHoleSamples) settleHole()
                else emitHoleVerbatim()
            State.AWAITING_RIGHT_EDGE -> settleHole()            // settle with the partial right edge
            State.PASSTHROUGH, State.AWAITING_EVIDENCE -> Unit
        }
        // The engine resets to PASSTHROUGH with no open run, and the tail shorter than
        // maxEmitChunk is flushed.
        draining = false
        holeCycleOpen = false
        state = State.PASSTHROUGH
        flushPending()
    }

    /**
     * Cancel a session: drop any pending decision, buffered frames and unemitted audio without
     * emitting anything. Returns the pending window's hole size.
     */
    fun discard(): Int {
        // Returns 0 when nothing is parked; the counters, emittedSamples and runId are left as
        // they are.
        val held = pendingDecision?.hole?.size ?: 0
        pendingDecision = null
        buffered.clear()
        hole.clear()
        rightEdge.clear()
        pendingOut.clear()
        holeCycleOpen = false
        state = State.PASSTHROUGH
        return held
    }

    private fun zeroSegment(s: FloatArray, i0: Int, i1: Int, segNanos: Long) {
        when (state) {
            State.HOLDING -> appendHold(s, i0, i1, segNanos)
            State.AWAITING_RIGHT_EDGE -> {
                // A zero-run inside the right edge: settle the previous hole, then open a new one.
                settleHole()
                // If that settle parked a window, the zeros wait in the queue; after it concludes,
                // endsRun puts the state in PASSTHROUGH, so the replay opens the new run there.
                if (state == State.AWAITING_EVIDENCE) { bufferRemainder(s.copyOfRange(i0, i1), segNanos); return }
                // A zero-run found inside the right edge is a new run and gets a fresh runId.
                state = State.HOLDING; runId += 1; holeStartSample = emittedSamples; holeStartNanos = segNanos
                hole.clear(); appendHold(s, i0, i1, segNanos)
            }
            State.PASSTHROUGH -> {
                // The run is anchored at its first zero.
                state = State.HOLDING; runId += 1; holeStartSample = emittedSamples; holeStartNanos = segNanos
                hole.clear(); appendHold(s, i0, i1, segNanos)
            }
            State.AWAITING_EVIDENCE -> error("parse must never run with a parked decision")
        }
    }

    private fun nonzeroSegment(s: FloatArray, i0: Int, i1: Int, segNanos: Long) {
        when (state) {
            State.HOLDING -> {
                val len = hole.size
                // With the defaults, a run of 3839 zeros followed by speech is emitted unchanged,
                // while 3840 or more moves on to edge collection.
                if (len >= minHoleSamples) {
                    // Long enough to be a hole: collect its right edge before deciding.
                    state = State.AWAITING_RIGHT_EDGE; edgeStartNanos = segNanos
                    rightEdge.clear()
                    collectRightEdge(s, i0, i1, segNanos)
                } else {
                    // Too short to be a hole: emit the zeros verbatim, no decision.
                    emitHoleVerbatim(); state = State.PASSTHROUGH
                    // A short run closes any open cycle, so a later hole is not marked as a
                    // continuation.
                    holeCycleOpen = false
                    enqueue(s.copyOfRange(i0, i1), segNanos)
                }
            }
            State.AWAITING_RIGHT_EDGE -> collectRightEdge(s, i0, i1, segNanos)
            State.PASSTHROUGH -> enqueue(s.copyOfRange(i0, i1), segNanos)
            State.AWAITING_EVIDENCE -> error("parse must never run with a parked decision")
        }
    }

    private fun appendHold(s: FloatArray, i0: Int, i1: Int, segNanos: Long) {
        // The hole is empty only before the first append, so the anchor is taken once per hole;
        // after a hold-cap settle the hole is empty again and the remainder re-anchors.
        if (hole.isEmpty()) {
            holeStartSample = emittedSamples  // the run's first zero anchors the hole
            holeStartNanos = segNanos
        }
        // With maxHoldSamples 32000, a hole at 31000 and a segment of 2500 zeros, take is 1000;
        // the window settles and the other 1500 start the next hole 62,500,000 ns later at 16 kHz.
        val take = minOf(maxHoldSamples - hole.size, i1 - i0)
        for (k in i0 until i0 + take) hole.add(s[k])
        if (hole.size >= maxHoldSamples) {
            // Hold cap reached: settle what is held with no edge and the run left open
            // (endsRun false); the rest of the zero-run starts the next hole.
            bypassEngaged++; settleCycle(FloatArray(0), holeCycleOpen, false)
            if (state == State.AWAITING_EVIDENCE) {
                // Decision pending: the rest of the segment waits behind it.
                if (take < i1 - i0) {
                    bufferRemainder(s.copyOfRange(i0 + take, i1), segNanos + take * 1_000_000_000L / sampleRate)
                }
                return
            }
            // Each pass settles at most one full hold, so the recursion depth is bounded by the
            // segment length divided by maxHoldSamples.
            if (take < i1 - i0) appendHold(s, i0 + take, i1, segNanos + take * 1_000_000_000L / sampleRate)
        }
    }

    private fun collectRightEdge(s: FloatArray, i0: Int, i1: Int, segNanos: Long) {
        var k = i0
        // The edge fills across segments; a nonzero segment shorter than the remaining space
        // leaves the state in AWAITING_RIGHT_EDGE for the next one.
        while (k < i1 && rightEdge.size < rightEdgeSamples) rightEdge.add(s[k++])
        if (rightEdge.size >= rightEdgeSamples) {
            settleHole()
            if (state == State.AWAITING_EVIDENCE) {
                // Decision pending: the rest of the segment waits behind it.
                if (k < i1) bufferRemainder(s.copyOfRange(k, i1), segNanos + (k - i0) * 1_000_000_000L / sampleRate)
                return
            }
            // After a conclusion with endsRun true the state is PASSTHROUGH, so the audio after
            // the edge goes straight to output.
            if (k < i1) enqueue(s.copyOfRange(k, i1), segNanos + (k - i0) * 1_000_000_000L / sampleRate)
        }
    }

    private fun settleHole() {
        // The edge is copied into the window before clearing, so a parked window keeps its own
        // array.
        settleCycle(rightEdge.toFloatArray(), holeCycleOpen, true)
        rightEdge.clear()
    }

    /**
     * Pack the held hole into a [DecisionWindow] and offer it to [admit]: a Wait parks it as the
     * pending decision, a Grant or Refuse concludes it at once.
     */
    private fun settleCycle(edgeArr: FloatArray, continuation: Boolean, endsRun: Boolean) {
        holesDetected++; holeSamplesTotal += hole.size.toLong()
        val window = DecisionWindow(
            runId, holeStartSample, holeStartNanos, hole.toFloatArray(),
            edgeArr, edgeStartNanos, continuation, endsRun,
        )
        // The hole is cleared before admit, so a conclusion that returns to HOLDING starts from an
        // empty hole.
        hole.clear()
        flushPending()   // emit the audio before the hole ahead of the decision
        // Grant and Refuse conclude inside this call; only Wait, and only outside draining, leaves
        // the window parked.
        when (val answer = admit(window, draining)) {
            is Answer.Wait -> {
                if (draining) error("a final offer answered WAIT")
                pendingDecision = window; state = State.AWAITING_EVIDENCE
            }
            is Answer.Grant -> concludeWindow(window, answer.patch)
            is Answer.Refuse -> concludeWindow(window, null)
        }
    }

    /**
     * Conclude a window. A patch is used only if its sizes match the window's; otherwise the hole
     * (and its edge) are emitted verbatim.
     */
    private fun concludeWindow(window: DecisionWindow, patch: Patch?) {
        // A 3840-sample patch for a 3840-sample hole with a null edge passes and keeps the
        // window's own edge; an edge of the wrong length rejects the whole patch.
        val admitted = patch != null && patch.hole.size == window.hole.size &&
            (patch.edge == null || patch.edge.size == window.edge.size)
        if (admitted) {
            // The !! holds because admitted is false whenever patch is null.
            holesPatched++; patchedSamples += patch!!.hole.size
            enqueue(patch.hole, window.holeStartNanos)
            // Hold-cap windows have an empty edge, so only their hole is emitted.
            if (window.edge.isNotEmpty()) enqueue(patch.edge ?: window.edge, window.edgeStartNanos)
            onPatchAccepted?.invoke(window.runId, window.holeStartNanos, patch.hole.size, window.continuation)
        } else {
            holesEmittedVerbatim++
            enqueue(window.hole, window.holeStartNanos)
            if (window.edge.isNotEmpty()) enqueue(window.edge, window.edgeStartNanos)
        }
        pendingDecision = null
        // endsRun alone picks the next state: a hold-cap slice goes back to HOLDING with the cycle
        // open, and any other window returns to PASSTHROUGH.
        if (window.endsRun) { holeCycleOpen = false; state = State.PASSTHROUGH }
        else { holeCycleOpen = true; state = State.HOLDING }
    }

    private fun emitHoleVerbatim() { enqueue(hole.toFloatArray(), holeStartNanos); hole.clear() }

    private fun enqueue(samples: FloatArray, captureStartNanos: Long) {
        emittedSamples += samples.size
        // A timestamp gap flushes what is held first, so each emit call covers one contiguous
        // span; a patch stamped before pendingEndNanos therefore starts a new chunk.
        if (pendingOut.isNotEmpty() && captureStartNanos != pendingEndNanos) flushPending()
        if (pendingOut.isEmpty()) pendingStartNanos = captureStartNanos
        for (v in samples) pendingOut.add(v)
        pendingEndNanos = captureStartNanos + samples.size * 1_000_000_000L / sampleRate
        // Full chunks leave at once, and each one moves pendingStartNanos on by 3200 samples,
        // 200,000,000 ns at 16 kHz.
        while (pendingOut.size >= maxEmitChunk) {
            val out = FloatArray(maxEmitChunk) { pendingOut[it] }
            pendingOut.subList(0, maxEmitChunk).clear()
            emit(out, pendingStartNanos)
            pendingStartNanos += maxEmitChunk * 1_000_000_000L / sampleRate
        }
    }

    private fun flushPending() {
        if (pendingOut.isEmpty()) return
        // The flushed tail may be shorter than maxEmitChunk and keeps the start time of its first
        // sample.
        emit(pendingOut.toFloatArray(), pendingStartNanos)
        pendingOut.clear()
    }
}
