/*
 * Journals one recording take to disk through a single writer thread fed by a bounded ring that
 * many producers can write to. Capture threads admit audio frames without blocking, and any
 * overflow or invalid frame shuts admission for good. Recipes and stop, seal, tombstone and close
 * requests reserve ring positions and wait until they are published, while terminate only sends a
 * wake-up. The writer, begun by start, drains the ring in order, checks each source's sequence and
 * sample rate, appends encoded records to take.journal and forces the file before each manifest
 * update. Stop must precede seal, and a seal is accepted only if PCM rebuilt from the journal on
 * disk matches the caller's bytes exactly.
 */
package com.telrivio.core

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Producers and the writer share state only through the atomics below and the ring; finished
 * counts down once, when the writer exits, and both awaitFinished and the lossless enqueue loop
 * watch it.
 */
class ActiveTakeJournal(
    private val store: DurableTakeJournalStore,
    private val initial: DurableTakeManifest,
    private val maximumExpectedBytes: Long,
    val integrity: CaptureIntegrity,
    private val onState: (DurableTakeState, String?) -> Unit,
    queueCapacity: Int,
    private val checkpointBytes: Long,
    private val checkpointNanos: Long,
) {
    /**
     * This caps how many audio frames may be queued at once. The ring gets 8 more cells, so a
     * non-blocking control offer can still find a free cell when audio is at the cap, as long as
     * those extra cells are not already taken.
     */
    private val audioQueueCapacity = queueCapacity
    private val ready = WorkRing(queueCapacity + 8)
    /**
     * Raised by admission before a frame enters the ring and lowered on rejection or once the
     * writer has handled the frame, so it counts frames not yet processed.
     */
    private val queuedAudioFrames = AtomicInteger(0)
    private val peakQueuedAudioFrames = AtomicInteger(0)
    /**
     * drainedFrames counts every frame taken from the ring, and appendedFrames counts only those
     * written; the gap is frames discarded after a failure.
     */
    private val drainedFrames = AtomicLong(0)
    private val appendedFrames = AtomicLong(0)
    /**
     * Nanosecond timestamps where zero means not yet set, which integritySnapshot reports as a
     * latency of -1.
     */
    @Volatile private var firstDrainNanos = 0L
    @Volatile private var writerStartNanos = 0L
    /**
     * This is the admission gate, and this class only ever sets it to false.
     */
    private val accepting = AtomicBoolean(true)
    /**
     * Counts producers between their gate checks and the end of their enqueue; the writer commits
     * a stop only when this is zero and the ring is empty.
     */
    private val admissionsInFlight = AtomicInteger(0)
    private val stopRequested = AtomicBoolean(false)
    /**
     * SEAL_OPEN until either seal or requestTerminate claims it; the winner decides whether a
     * close must still wait for a seal.
     */
    private val sealSlot = AtomicInteger(SEAL_OPEN)
    private val terminateState = AtomicInteger(TERMINATE_NONE)
    private val tombstoneRequested = AtomicBoolean(false)
    private val stateRef = AtomicReference(DurableTakeState.STARTING)
    private val finished = CountDownLatch(1)
    private val overflowObserved = AtomicBoolean(false)
    /**
     * The first failure reason wins, because every writer of this field uses compareAndSet from
     * null.
     */
    private val fatalReason = AtomicReference<String?>(null)
    private val writerStarted = AtomicBoolean(false)

    val takeId: String get() = initial.takeId
    val owner: DurableTakeOwner get() = initial.owner
    val state: DurableTakeState get() = stateRef.get()
    val isAccepting: Boolean get() = accepting.get()

    /**
     * Each value is read separately, so concurrent activity can make the fields disagree slightly.
     * Latency is whole milliseconds from writer start to the first drained frame: a start at
     * 1,000,000,000 ns and a first drain at 1,250,000,000 ns give 250, and either timestamp still
     * at zero gives -1.
     */
    fun integritySnapshot(): JournalIntegritySnapshot {
        val overflows = integrity.queueOverflows
        val dropped = integrity.droppedFrames
        val peak = peakQueuedAudioFrames.get()
        val failure = fatalReason.get()
        val open = accepting.get()
        val drained = drainedFrames.get()
        val appended = appendedFrames.get()
        val firstDrain = firstDrainNanos
        val startedAt = writerStartNanos
        val latency = if (firstDrain == 0L || startedAt == 0L) -1L else (firstDrain - startedAt) / 1_000_000L
        return JournalIntegritySnapshot(
            overflows,
            dropped,
            peak,
            failure,
            open,
            drained,
            appended,
            latency,
        )
    }

    /**
     * Only the first call starts a writer, and nothing is drained until it runs. The daemon thread
     * is named from the first 8 characters of the take id.
     */
    internal fun start() {
        if (!writerStarted.compareAndSet(false, true)) return
        writerStartNanos = System.nanoTime()
        thread(
            name = "take-journal-${initial.takeId.take(8)}",
            isDaemon = true,
        ) {
            writerLoop()
        }
    }

    /**
     * The array is stored in the ring by reference and encoded later by the writer, so the caller
     * must not modify it after a true return.
     */
    fun tryAudioFloat(
        sourceId: String,
        sourceSequence: Long,
        sampleRate: Int,
        ownedSamples: FloatArray,
    ): Boolean = tryFrame(sourceId, sourceSequence, sampleRate, ownedSamples, null)

    fun tryAudioPcm16(
        sourceId: String,
        sourceSequence: Long,
        sampleRate: Int,
        ownedBytes: ByteArray,
    ): Boolean = tryFrame(sourceId, sourceSequence, sampleRate, null, ownedBytes)

    /**
     * Returns false without blocking when the gate is closed; a malformed frame or a full queue
     * also closes the gate permanently and sets a fatal reason that the writer persists. The gate
     * is checked again after admissionsInFlight is raised, so any producer past that check is
     * counted and the writer cannot commit a stop underneath it.
     */
    private fun tryFrame(
        sourceId: String,
        sourceSequence: Long,
        sampleRate: Int,
        floats: FloatArray?,
        pcm16: ByteArray?,
    ): Boolean {
        if (!accepting.get()) return false
        admissionsInFlight.incrementAndGet()
        try {
            if (!accepting.get()) return false
            // PCM16 needs whole 2-byte samples, so a 3-byte buffer fails the take rather than
            // being dropped alone.
            if (
                sourceId.isBlank() ||
                sourceSequence < 0 ||
                sampleRate <= 0 ||
                (pcm16 != null && pcm16.size % 2 != 0)
            ) {
                return failClosed("invalid_audio_frame")
            }
            // Depth is reserved before the ring offer so concurrent producers cannot together
            // exceed the cap: with capacity 4, the producer that raises depth to 5 backs out and
            // the take fails.
            val depth = queuedAudioFrames.incrementAndGet()
            if (depth > audioQueueCapacity) {
                queuedAudioFrames.decrementAndGet()
                return overflow()
            }
            // The ring can still be full when control work holds cells, so the reserved depth is
            // handed back on that path as well.
            if (ready.offerFrame(sourceId, sourceSequence, sampleRate, floats, pcm16)) {
                peakQueuedAudioFrames.accumulateAndGet(depth, Math::max)
                return true
            }
            queuedAudioFrames.decrementAndGet()
            return overflow()
        } finally {
            admissionsInFlight.decrementAndGet()
        }
    }

    /**
     * Overflow is fatal rather than drop-and-continue: admission closes, and overflowObserved
     * makes the writer journal the failure on its next pass.
     */
    private fun overflow(): Boolean {
        integrity.recordQueueOverflow()
        integrity.recordDroppedFrames()
        overflowObserved.set(true)
        fatalReason.compareAndSet(null, "journal_queue_overflow")
        accepting.set(false)
        return false
    }

    /**
     * An invalid frame is handled like an overflow, so the writer persists a DURABILITY_FAILED
     * state with this reason unless an earlier reason was stored.
     */
    private fun failClosed(reason: String): Boolean {
        accepting.set(false)
        overflowObserved.set(true)
        fatalReason.compareAndSet(null, reason)
        integrity.recordDroppedFrames()
        return false
    }

    /**
     * The payload is the source id in modified UTF-8 with a 2-byte length prefix (at most 65,535
     * encoded bytes), then the byte count as a long.
     */
    fun truncate(sourceId: String, pcmBytes: Long): Boolean = offerRecipe(TakeJournalRecordType.TRUNCATE) {
        it.writeUTF(sourceId)
        it.writeLong(pcmBytes)
    }

    /**
     * A presence flag precedes the optional replacement id, and the 16 kHz prefix sample count is
     * always written, even when there is no replacement.
     */
    fun resetOrReplacePrefix(
        targetSourceId: String,
        replacementSourceId: String?,
        replacementPrefixSamplesAt16k: Long = 0L,
    ): Boolean = offerRecipe(TakeJournalRecordType.RESET_OR_REPLACE_PREFIX) {
        it.writeUTF(targetSourceId)
        it.writeBoolean(replacementSourceId != null)
        if (replacementSourceId != null) it.writeUTF(replacementSourceId)
        it.writeLong(replacementPrefixSamplesAt16k)
    }

    /**
     * The payload holds the output id, then the left id with the samples it keeps, then the right
     * id with the samples it skips, all counted at 16 kHz.
     */
    fun splice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean = offerRecipe(TakeJournalRecordType.SPLICE) {
        it.writeUTF(outputSourceId)
        it.writeUTF(leftSourceId)
        it.writeLong(leftKeepSamplesAt16k)
        it.writeUTF(rightSourceId)
        it.writeLong(rightSkipSamplesAt16k)
    }

    /** Non-blocking variant: fails instead of waiting when the queue has no free slot. */
    fun trySplice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean = tryOfferRecipe(TakeJournalRecordType.SPLICE) {
        it.writeUTF(outputSourceId)
        it.writeUTF(leftSourceId)
        it.writeLong(leftKeepSamplesAt16k)
        it.writeUTF(rightSourceId)
        it.writeLong(rightSkipSamplesAt16k)
    }

    /**
     * Unlike the other recipes, the text is stored as an int byte length plus raw UTF-8 instead of
     * writeUTF. The 65,000 limit counts chars, so the payload can reach about three bytes per
     * char.
     */
    fun checkpointLocalPartial(value: String): Boolean {
        require(value.length <= 65_000)
        return offerRecipe(TakeJournalRecordType.LOCAL_PARTIAL_UPDATE) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            it.writeInt(bytes.size)
            it.write(bytes)
        }
    }

    /**
     * The payload is serialized on the calling thread and then queued with the blocking lossless
     * enqueue. It returns false once the gate is closed, including after stopIntent, so no recipe
     * can be admitted after a stop from this side.
     */
    private fun offerRecipe(type: TakeJournalRecordType, write: (DataOutputStream) -> Unit): Boolean {
        if (!accepting.get()) return false
        admissionsInFlight.incrementAndGet()
        try {
            if (!accepting.get()) return false
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use(write)
            return enqueueControlLossless(Recipe(type, buffer.toByteArray()))
        } finally {
            admissionsInFlight.decrementAndGet()
        }
    }

    /**
     * Uses the same gate, but offerControl fails at once if the next cell still holds unreleased
     * work.
     */
    private fun tryOfferRecipe(type: TakeJournalRecordType, write: (DataOutputStream) -> Unit): Boolean {
        if (!accepting.get()) return false
        admissionsInFlight.incrementAndGet()
        try {
            if (!accepting.get()) return false
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use(write)
            return ready.offerControl(Recipe(type, buffer.toByteArray()))
        } finally {
            admissionsInFlight.decrementAndGet()
        }
    }

    /**
     * Only the first call proceeds. The gate closes before StopIntent is queued, so frames offered
     * afterwards are rejected at admission.
     */
    fun stopIntent(): Boolean {
        if (!stopRequested.compareAndSet(false, true)) return false
        accepting.set(false)
        return enqueueControlLossless(StopIntent)
    }

    /**
     * Requires stopIntent to have run and the seal slot to be open. Losing the slot to
     * requestTerminate or an earlier seal returns false, and an odd-length buffer keeps the slot
     * claimed but fails the take.
     */
    fun seal(canonicalPcm16: ByteArray): Boolean {
        if (!stopRequested.get() || !sealSlot.compareAndSet(SEAL_OPEN, SEAL_CALLER)) return false
        if (canonicalPcm16.size % 2 != 0) return failClosed("invalid_seal_pcm")
        return enqueueControlLossless(Seal(canonicalPcm16))
    }

    /**
     * The deletion intent is written through the store before anything else. If the writer has
     * already finished, no Tombstone is queued, and that store call is all this method does.
     * tombstoneRequested keeps a deferred close from ending the loop before the tombstone is
     * handled.
     */
    fun tombstone(reason: String): Boolean {
        store.persistDeletionIntent(initial.takeId, initial.owner, reason)
        accepting.set(false)
        stopRequested.set(true)
        if (finished.count == 0L) return true
        tombstoneRequested.set(true)
        return enqueueControlLossless(Tombstone(reason.take(512)))
    }

    /**
     * The writer may hold this Close until an outstanding stop or caller seal settles.
     */
    fun close(): Boolean {
        accepting.set(false)
        return enqueueControlLossless(Close)
    }

    /**
     * Idempotent terminal cutover. The first caller rejects new producer work, claims the seal
     * slot if it is still open, and wakes the writer. The writer commits the stop when this call
     * claimed it, then finalizes and closes the take.
     */
    fun requestTerminate(): Boolean {
        if (finished.count == 0L) return false
        // CLAIMING is an intermediate value, and the writer acts only on OWNS_STOP or JOINS_STOP,
        // so it never sees the terminate before stop ownership is settled.
        if (!terminateState.compareAndSet(TERMINATE_NONE, TERMINATE_CLAIMING)) return false
        // Claiming an open slot means close will not wait for a seal; a seal already claimed by a
        // caller stays required unless it commits or the take fails.
        sealSlot.compareAndSet(SEAL_OPEN, SEAL_TERMINATED)
        accepting.set(false)
        // If stopIntent has not run, this call takes the stop and the writer commits it as
        // pendingStop; otherwise the caller's StopIntent is already queued, and terminate joins
        // it.
        val ownsStop = stopRequested.compareAndSet(false, true)
        terminateState.set(if (ownsStop) TERMINATE_OWNS_STOP else TERMINATE_JOINS_STOP)
        // This is only a wake-up and may be dropped when the ring is full; the writer's 100 ms
        // wait still re-reads terminateState.
        ready.offerControl(TerminateWake)
        return true
    }

    /**
     * Claims a ring position up front, so control work is never refused for lack of space and
     * keeps its order among producers. It then retries publishing in 100 ms slices until the
     * writer frees that cell, and returns false only when the writer has finished.
     */
    private fun enqueueControlLossless(work: Work): Boolean {
        if (finished.count == 0L) return false
        val position = ready.reserveControlPosition()
        store.awaitControlPublishTestGate()
        var interrupted = false
        try {
            while (finished.count != 0L) {
                try {
                    if (ready.publishReservedControl(position, work)) return true
                    ready.awaitSpace(CONTROL_OFFER_SLICE_MS)
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
            return false
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * True once the writer has closed the journal and released the reservation; false on timeout.
     */
    fun awaitFinished(timeoutMs: Long = 5_000L): Boolean = finished.await(timeoutMs, TimeUnit.MILLISECONDS)

    /**
     * Runs on the writer thread only. All locals below are confined to it, which is why the ring's
     * dequeue side needs no atomics.
     */
    private fun writerLoop() {
        val dir = store.takeDir(initial.takeId)
        var manifest = initial
        var journalOut: FileOutputStream? = null
        var recordSequence = 0L
        var bytesSinceForce = 0L
        var lastForceNanos = System.nanoTime()
        var failureRecordCommitted = false
        // Holds the next expected sequence for each source, starting at 0; sourceSampleRates holds
        // the rate fixed by each source's first frame.
        val expectedSourceSequence = HashMap<String, Long>()
        val sourceSampleRates = HashMap<String, Int>()
        // stopCommitted and sealCommitted record what is durably in the journal, while pendingStop
        // and pendingSeal hold requests still waiting on ordering conditions.
        var stopCommitted = false
        var sealCommitted = false
        var pendingStop = false
        var pendingSeal: Seal? = null

        // Forces journal data and metadata before writing the manifest, so a manifest never counts
        // bytes the file might lack after a crash. lastRecordSequence is the number of the last
        // appended record, or -1 if none. It also resets the checkpoint counters and reports the
        // state, passing an empty error to onState as null.
        fun persist(state: DurableTakeState = manifest.state, error: String = manifest.lastError) {
            val out = journalOut!!
            out.flush()
            out.channel.force(true)
            manifest = ManifestFiles.writeNext(
                dir,
                manifest.copy(
                    state = state,
                    journalBytes = out.channel.size(),
                    lastRecordSequence = recordSequence - 1L,
                    lastError = error.take(512),
                ),
            )
            bytesSinceForce = 0L
            lastForceNanos = System.nanoTime()
            stateRef.set(state)
            onState(state, error.takeIf { it.isNotEmpty() })
        }

        // Record numbers run from 0 without gaps. A checkpoint follows when forced, when unforced
        // bytes reach checkpointBytes, or when checkpointNanos has passed since the last force.
        // With 4,000-byte records and checkpointBytes at 65,536, the 17th append (68,000 bytes)
        // triggers persist.
        fun append(type: TakeJournalRecordType, payload: ByteArray = ByteArray(0), force: Boolean = false) {
            val record = TakeJournalRecord(type, recordSequence++, System.nanoTime(), payload)
            val encoded = JournalCodec.encode(record)
            journalOut!!.write(encoded)
            bytesSinceForce += encoded.size.toLong()
            val displacedCheckpointDue = System.nanoTime() - lastForceNanos >= checkpointNanos
            if (force || bytesSinceForce >= checkpointBytes || displacedCheckpointDue) {
                persist()
            }
        }

        // Closes admission and, once per take, appends a forced DURABILITY_FAILURE record, but
        // only after START has been written. The manifest moves to DURABILITY_FAILED at most once,
        // and the recorded reason is the first one stored, which may differ from the argument.
        fun durabilityFailure(reason: String) {
            fatalReason.compareAndSet(null, reason)
            accepting.set(false)
            if (!failureRecordCommitted && journalOut != null && recordSequence > 0L) {
                failureRecordCommitted = true
                append(TakeJournalRecordType.DURABILITY_FAILURE, utfPayload(fatalReason.get() ?: reason), force = true)
            }
            if (stateRef.get() != DurableTakeState.DURABILITY_FAILED) {
                persist(DurableTakeState.DURABILITY_FAILED, fatalReason.get() ?: reason)
            }
        }

        // STOPPING is persisted only on a healthy take, so a failed manifest state is not
        // overwritten.
        fun commitStop() {
            check(!stopCommitted && !sealCommitted)
            append(TakeJournalRecordType.STOP_INTENT, force = true)
            stopCommitted = true
            pendingStop = false
            if (fatalReason.get() == null) persist(DurableTakeState.STOPPING)
        }

        // A seal on a failed take is dropped and leaves sealCommitted false.
        fun commitSeal(work: Seal) {
            check(stopCommitted && !sealCommitted)
            if (fatalReason.get() != null) {
                pendingSeal = null
                return
            }
            journalOut!!.flush()
            // Rebuilds the PCM from what is actually on disk rather than from memory, so the seal
            // certifies the journal's contents; any mismatch in bytes or SHA-256 fails the take
            // instead of sealing.
            val scan = JournalCodec.scanAndRepair(File(dir, "take.journal"))
            val reconstruction = RecoveredTake(dir, manifest, scan.records).reconstructPcm16()
            val expectedHash = sha256(work.canonicalPcm16)
            val reconstructionHash = sha256(reconstruction)
            if (!reconstruction.contentEquals(work.canonicalPcm16) || !reconstructionHash.contentEquals(expectedHash)) {
                durabilityFailure("seal_content_mismatch")
                pendingSeal = null
                return
            }
            append(
                TakeJournalRecordType.SEAL,
                sealPayload(reconstruction.size.toLong(), reconstructionHash),
                force = true,
            )
            sealCommitted = true
            pendingSeal = null
            // The PCM length and lowercase hex hash are set before persist, so they land in the
            // same manifest write as RECORDED_LOCAL.
            manifest = manifest.copy(
                sealedPcmBytes = reconstruction.size.toLong(),
                sealedPcmSha256 = reconstructionHash.toHex(),
            )
            persist(DurableTakeState.RECORDED_LOCAL)
        }

        try {
            try {
                // Pending deletions are replayed and storage is reserved for maximumExpectedBytes
                // before anything of this take is written; a throw here lands in the outer catch.
                store.replayPendingDeletions(); store.reserveOrThrow(initial.takeId, maximumExpectedBytes)
                if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create take directory")
                initial.startRecipe.dictionarySnapshot.forceArtifact(dir)
                // The journal opens in append mode. START carries the encoded initial manifest and
                // is forced before the state becomes RECORDING.
                journalOut = FileOutputStream(File(dir, "take.journal"), true)
                append(TakeJournalRecordType.START, ManifestCodec.encode(initial), force = true)
                persist(DurableTakeState.RECORDING)
                store.awaitWriterDrainTestGate()
                var done = false
                var deferredClose = false
                var terminating = false
                // Each pass handles, in order, terminate detection, a signalled overflow, a
                // pending stop, a pending seal and a deferred close, then at most one ring cell.
                // The continue after each commit restarts the pass, so later checks see the
                // updated state.
                while (!done) {
                    // The terminating flag makes this block run at most once.
                    if (!terminating && terminateState.get() >= TERMINATE_OWNS_STOP) {
                        terminating = true
                        // Terminate closes once drained; only the caller that claimed the stop
                        // has STOP committed here.
                        deferredClose = true
                        if (terminateState.get() == TERMINATE_OWNS_STOP) pendingStop = true
                    }
                    // compareAndSet clears the flag, so each overflow signal is journaled once.
                    if (overflowObserved.compareAndSet(true, false)) {
                        durabilityFailure(fatalReason.get() ?: "journal_queue_overflow")
                    }
                    // The stop waits until no producer is mid-admission and the ring is drained,
                    // so every admitted frame is journaled before STOP_INTENT.
                    if (pendingStop && admissionsInFlight.get() == 0 && ready.isEmpty()) {
                        commitStop()
                        continue
                    }
                    val sealNow = pendingSeal
                    if (sealNow != null && stopCommitted) {
                        commitSeal(sealNow)
                        continue
                    }
                    // The loop closes only when every requested stop is committed, no tombstone is
                    // pending, and any seal claimed by a caller has committed or the take has
                    // failed. A terminate that won the seal slot removes the seal requirement.
                    if (deferredClose && !pendingStop && pendingSeal == null &&
                        admissionsInFlight.get() == 0 && ready.isEmpty() &&
                        (!stopRequested.get() || stopCommitted) &&
                        !tombstoneRequested.get() &&
                        (sealSlot.get() != SEAL_CALLER || sealCommitted || fatalReason.get() != null)
                    ) {
                        persist()
                        done = true
                        continue
                    }
                    // The wait times out after 100 ms to run idle checkpoints and re-check
                    // terminate and stop. Permits can outnumber published cells after passes that
                    // continued without polling, so poll may still return null.
                    if (!ready.awaitReady(100L)) {
                        // This idle checkpoint makes sure buffered records are forced within about
                        // checkpointNanos even when no new appends arrive.
                        if (bytesSinceForce > 0L && System.nanoTime() - lastForceNanos >= checkpointNanos) {
                            persist()
                        }
                        if (ready.isEmpty()) continue
                    }
                    val cell = ready.poll() ?: continue
                    try {
                        if (cell.isFrame) {
                            if (drainedFrames.get() == 0L) {
                                firstDrainNanos = System.nanoTime()
                            }
                            drainedFrames.incrementAndGet()
                            try {
                                if (stopCommitted || sealCommitted) {
                                    integrity.recordReorderedFrames()
                                    durabilityFailure("audio_after_stop")
                                    continue
                                }
                                // After a failure, frames are still drained so their depth is
                                // returned, but nothing more is written.
                                if (fatalReason.get() != null) continue
                                // With expected 5, sequence 8 records 3 dropped frames and
                                // sequence 3 records a reorder, and both fail the take; at
                                // expected 0, any other value counts as an invalid first sequence.
                                val expected = expectedSourceSequence[cell.sourceId] ?: 0L
                                if (cell.sourceSequence != expected) {
                                    if (cell.sourceSequence < expected) integrity.recordReorderedFrames()
                                    else integrity.recordDroppedFrames(cell.sourceSequence - expected)
                                    durabilityFailure(
                                        if (expected == 0L) "invalid_first_source_sequence"
                                        else "source_sequence_gap_or_reorder"
                                    )
                                    continue
                                }
                                expectedSourceSequence[cell.sourceId] = cell.sourceSequence + 1L

                                // putIfAbsent returns the prior rate, or null for a source's first
                                // frame, which then fixes that source's rate.
                                val priorRate = sourceSampleRates.putIfAbsent(cell.sourceId, cell.sampleRate)
                                if (priorRate != null && priorRate != cell.sampleRate) {
                                    durabilityFailure("source_sample_rate_changed")
                                    continue
                                }

                                // Float frames are converted to PCM16 here, on the writer thread
                                // rather than the capture thread.
                                val pcm = cell.pcm16 ?: CapturePcm16.encode(cell.floats ?: FloatArray(0))
                                val payload = audioPayload(cell.sourceId, cell.sourceSequence, cell.sampleRate, pcm)
                                append(TakeJournalRecordType.AUDIO, payload)
                                appendedFrames.incrementAndGet()
                            } finally {
                                // This runs for every drained frame, discarded ones included, so
                                // admission capacity is always handed back.
                                queuedAudioFrames.decrementAndGet()
                            }
                            continue
                        }
                        when (val work = requireNotNull(cell.control)) {
                            is Recipe -> {
                                // Recipes are forced one by one. After a stop they fail the take,
                                // and after a failure they are dropped.
                                if (stopCommitted || sealCommitted) durabilityFailure("recipe_after_stop")
                                else if (fatalReason.get() == null) append(work.type, work.payload, force = true)
                            }
                            StopIntent -> {
                                // Work admitted before the stop may still be in flight or queued
                                // behind this cell, so the stop is deferred to the loop-top check
                                // until both clear.
                                if (admissionsInFlight.get() != 0 || !ready.isEmpty()) {
                                    pendingStop = true
                                    continue
                                }
                                if (stopCommitted || sealCommitted) {
                                    durabilityFailure("duplicate_or_late_stop")
                                    continue
                                }
                                commitStop()
                            }
                            is Seal -> {
                                // A seal dequeued before its stop commits is parked and committed
                                // on a later pass.
                                if (!stopCommitted) pendingSeal = work
                                else if (sealCommitted) durabilityFailure("duplicate_seal")
                                else commitSeal(work)
                            }
                            is Tombstone -> {
                                // The journal is closed and nulled so the final cleanup skips it;
                                // the reservation is released and deletion completed through the
                                // store before the loop ends.
                                append(TakeJournalRecordType.TOMBSTONE, utfPayload(work.reason), force = true)
                                persist(DurableTakeState.TOMBSTONED)
                                journalOut!!.close(); journalOut = null
                                store.releaseReservation(initial.takeId)
                                store.completeDeletion(initial.takeId)
                                done = true
                            }
                            // This only wakes the loop, so the terminate check at its top runs.
                            TerminateWake -> Unit
                            Close -> {
                                // A close that arrives while a stop or a caller's seal is
                                // outstanding becomes a deferred close, handled at the loop top
                                // once they settle.
                                if (pendingStop || pendingSeal != null ||
                                    admissionsInFlight.get() != 0 || !ready.isEmpty() ||
                                    (stopRequested.get() && !stopCommitted) ||
                                    (sealSlot.get() == SEAL_CALLER && !sealCommitted && fatalReason.get() == null)
                                ) {
                                    deferredClose = true
                                } else { persist(); done = true }
                            }
                        }
                    } finally {
                        // Every polled cell is released, even after continue or a throw, so its
                        // slot returns to the ring.
                        ready.release(cell)
                    }
                }
            } catch (t: Throwable) {
                // Any throwable ends the take as DURABILITY_FAILED without rethrowing. The
                // manifest write is best effort and is skipped when the directory is missing.
                accepting.set(false)
                stateRef.set(DurableTakeState.DURABILITY_FAILED)
                onState(DurableTakeState.DURABILITY_FAILED, t.message ?: t.javaClass.simpleName)
                runCatching {
                    if (dir.isDirectory) {
                        manifest = ManifestFiles.writeNext(
                            dir,
                            manifest.copy(
                                state = DurableTakeState.DURABILITY_FAILED,
                                lastError = (t.message ?: "durability failure").take(512),
                            ),
                        )
                    }
                }
            }
        } finally {
            // Each cleanup step is wrapped on its own so one failure does not skip the rest;
            // finished counts down last, after the journal is closed and the reservation released.
            runCatching { journalOut?.flush() }
            runCatching { journalOut?.channel?.force(true) }
            runCatching { journalOut?.close() }
            store.releaseReservation(initial.takeId)
            finished.countDown()
        }
    }

    /**
     * These control items travel through the ring; the objects carry no data and are matched by
     * identity in the writer's when.
     */
    private sealed interface Work
    private object StopIntent : Work
    private object TerminateWake : Work
    private object Close : Work
    private data class Recipe(val type: TakeJournalRecordType, val payload: ByteArray) : Work
    private data class Seal(val canonicalPcm16: ByteArray) : Work
    private data class Tombstone(val reason: String) : Work

    /**
     * sequence is the handoff: producers write the plain fields before the atomic set, and the
     * writer reads them after the atomic get, which orders those accesses across threads. Its
     * value is the position a producer may fill, and that position plus one once published.
     */
    private class QueueCell(index: Long) {
        val sequence = AtomicLong(index)
        var consumerPosition = -1L
        var isFrame = false
        var sourceId: String = ""
        var sourceSequence: Long = 0L
        var sampleRate: Int = 0
        var floats: FloatArray? = null
        var pcm16: ByteArray? = null
        var control: Work? = null

        /**
         * Drops the array and work references so released cells do not keep audio alive, and
         * resets the frame flag the writer branches on.
         */
        fun clear() {
            consumerPosition = -1L
            isFrame = false
            sourceId = ""
            sourceSequence = 0L
            sampleRate = 0
            floats = null
            pcm16 = null
            control = null
        }
    }

    /**
     * A bounded ring with many producers and one consumer. With capacity 10, position 13 uses cell
     * 3: a producer may fill it when its sequence is 13, publishing sets 14, poll takes it when
     * the sequence equals 13 + 1, and release sets 23 so position 23 can reuse it.
     */
    private class WorkRing(private val capacity: Int) {
        private val cells = Array(capacity) { QueueCell(it.toLong()) }
        private val enqueuePosition = AtomicLong(0)
        /**
         * Touched only by the writer thread.
         */
        private var dequeuePosition = 0L
        /**
         * readySignal gets one permit per publish, and spaceSignal wakes blocked control
         * publishers after releases.
         */
        private val readySignal = Semaphore(0)
        private val spaceSignal = Semaphore(0)

        fun offerFrame(
            sourceId: String,
            sourceSequence: Long,
            sampleRate: Int,
            floats: FloatArray?,
            pcm16: ByteArray?,
        ): Boolean {
            // A difference of 0 means the cell is free for this position. Below 0, the cell still
            // holds work from the previous lap, so the ring is full. Above 0, another producer
            // took the position, so reload and retry.
            var position = enqueuePosition.get()
            while (true) {
                val cell = cells[(position % capacity).toInt()]
                val difference = cell.sequence.get() - position
                if (difference == 0L && enqueuePosition.compareAndSet(position, position + 1L)) {
                    cell.isFrame = true
                    cell.sourceId = sourceId
                    cell.sourceSequence = sourceSequence
                    cell.sampleRate = sampleRate
                    cell.floats = floats
                    cell.pcm16 = pcm16
                    cell.sequence.set(position + 1L)
                    readySignal.release()
                    return true
                }
                if (difference < 0L) return false
                position = enqueuePosition.get()
            }
        }

        /**
         * Claims a position whether or not its cell is free. The caller must publish it, since
         * poll stops at any position still unpublished.
         */
        fun reserveControlPosition(): Long = enqueuePosition.getAndIncrement()

        /**
         * Succeeds only once the cell has been released to exactly this position; the consumer may
         * need to go around the ring first when the position was reserved a lap ahead.
         */
        fun publishReservedControl(position: Long, work: Work): Boolean {
            val cell = cells[(position % capacity).toInt()]
            if (cell.sequence.get() != position) return false
            cell.control = work
            cell.sequence.set(position + 1L)
            readySignal.release()
            return true
        }

        /**
         * Uses the same claim rule as offerFrame, but stores work instead of frame fields, leaving
         * isFrame false.
         */
        fun offerControl(work: Work): Boolean {
            var position = enqueuePosition.get()
            while (true) {
                val cell = cells[(position % capacity).toInt()]
                val difference = cell.sequence.get() - position
                if (difference == 0L && enqueuePosition.compareAndSet(position, position + 1L)) {
                    cell.control = work
                    cell.sequence.set(position + 1L)
                    readySignal.release()
                    return true
                }
                if (difference < 0L) return false
                position = enqueuePosition.get()
            }
        }

        fun awaitReady(timeoutMs: Long): Boolean =
            readySignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)

        /**
         * The timeout result is ignored; callers re-check the cell themselves.
         */
        fun awaitSpace(timeoutMs: Long) {
            spaceSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)
        }

        /**
         * Takes the cell at dequeuePosition only once it is published, and records the position so
         * release can compute the next lap's sequence.
         */
        fun poll(): QueueCell? {
            val position = dequeuePosition
            val cell = cells[(position % capacity).toInt()]
            if (cell.sequence.get() - (position + 1L) != 0L) return null
            dequeuePosition = position + 1L
            cell.consumerPosition = position
            return cell
        }

        /**
         * Uses the same test as poll without advancing, so it reports only whether the next cell
         * in order is published.
         */
        fun isEmpty(): Boolean {
            val position = dequeuePosition
            val cell = cells[(position % capacity).toInt()]
            return cell.sequence.get() - (position + 1L) != 0L
        }

        /**
         * Sets the sequence a full lap ahead, which frees the cell for position + capacity.
         */
        fun release(cell: QueueCell) {
            val position = cell.consumerPosition
            check(position >= 0L)
            cell.clear()
            cell.sequence.set(position + capacity)
            // At most one permit is kept; waiting control publishers wake and retry their reserved slot.
            if (spaceSignal.availablePermits() == 0) spaceSignal.release()
        }
    }

    companion object {
        // Wait slice between attempts to publish a reserved control slot.
        private const val CONTROL_OFFER_SLICE_MS = 100L

        /**
         * Records who owns the seal slot: a seal call or requestTerminate, whichever claims it
         * first.
         */
        private const val SEAL_OPEN = 0
        private const val SEAL_CALLER = 1
        private const val SEAL_TERMINATED = 2
        /**
         * CLAIMING covers the moment before stop ownership is known, and the writer treats any
         * value of at least OWNS_STOP as a terminate.
         */
        private const val TERMINATE_NONE = 0
        private const val TERMINATE_CLAIMING = 1
        private const val TERMINATE_OWNS_STOP = 2
        private const val TERMINATE_JOINS_STOP = 3

        /**
         * The layout is the modified-UTF-8 source id, the sequence as a long, the rate and the PCM
         * length as ints, then the PCM bytes.
         */
        private fun audioPayload(
            sourceId: String,
            sourceSequence: Long,
            sampleRate: Int,
            pcm: ByteArray,
        ): ByteArray {
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use { output ->
                output.writeUTF(sourceId)
                output.writeLong(sourceSequence)
                output.writeInt(sampleRate)
                output.writeInt(pcm.size)
                output.write(pcm)
            }
            return buffer.toByteArray()
        }

        /**
         * The layout is the byte count as a long, the hash length as an int (32 for SHA-256), then
         * the hash.
         */
        private fun sealPayload(byteCount: Long, hash: ByteArray): ByteArray {
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use {
                it.writeLong(byteCount)
                it.writeInt(hash.size)
                it.write(hash)
            }
            return buffer.toByteArray()
        }

        /**
         * writeUTF throws for values over 65,535 encoded bytes; tombstone reasons are already cut
         * to 512 chars before reaching this.
         */
        private fun utfPayload(value: String): ByteArray {
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use { it.writeUTF(value) }
            return buffer.toByteArray()
        }

        private fun sha256(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Formatter renders each byte, negatives included, as two lowercase hex digits, so a
         * 32-byte digest becomes 64 characters.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
