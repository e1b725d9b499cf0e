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
    val takeId: String get() = initial.takeId
    val owner: DurableTakeOwner get() = initial.owner
    val state: DurableTakeState get() = stateRef.get()

    /**
     * Eight slots beyond the audio limit leave room for control work when frames fill their share.
     */
    private val ready = WorkRing(queueCapacity + 8)
    private val queuedAudioFrames = AtomicInteger(0)
    private val accepting = AtomicBoolean(true)
    private val admissionsInFlight = AtomicInteger(0)
    private val stopRequested = AtomicBoolean(false)
    private val sealRequested = AtomicBoolean(false)
    private val stateRef = AtomicReference(DurableTakeState.STARTING)
    private val finished = CountDownLatch(1)
    private val overflowObserved = AtomicBoolean(false)
    private val fatalReason = AtomicReference<String?>(null)
    private val writerStarted = AtomicBoolean(false)
    private val audioQueueCapacity = queueCapacity

    internal fun start() {
        // Only the first call starts a writer thread; the daemon thread does not keep the process
        // alive.
        if (!writerStarted.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "take-journal-${initial.takeId.take(8)}") {
            writerLoop()
        }
    }

    /**
     * The array is stored in the ring without copying, so the caller must not modify it
     * afterwards.
     */
    fun tryAudioFloat(sourceId: String, sourceSequence: Long, sampleRate: Int, ownedSamples: FloatArray): Boolean =
        tryFrame(sourceId, sourceSequence, sampleRate, ownedSamples, null)

    /**
     * The array is stored in the ring without copying, so the caller must not modify it
     * afterwards.
     */
    fun tryAudioPcm16(sourceId: String, sourceSequence: Long, sampleRate: Int, ownedBytes: ByteArray): Boolean =
        tryFrame(sourceId, sourceSequence, sampleRate, null, ownedBytes)

    private fun tryFrame(
        sourceId: String,
        sourceSequence: Long,
        sampleRate: Int,
        floats: FloatArray?,
        pcm16: ByteArray?,
    ): Boolean {
        if (!accepting.get()) return false
        // Counting before the second check lets the stop logic wait for callers that passed the
        // first check; a caller still seeing accepting here stays counted until its frame is in
        // the ring.
        admissionsInFlight.incrementAndGet()
        try {
            if (!accepting.get()) return false
            if (sourceId.isBlank() || sourceSequence < 0 || sampleRate <= 0 || (pcm16 != null && pcm16.size % 2 != 0)) {
                return failClosed("invalid_audio_frame")
            }
            // Audio admission is bounded; an overflow fails the take closed instead of dropping silently.
            if (queuedAudioFrames.incrementAndGet() > audioQueueCapacity) {
                // Undo the claim so the counter keeps matching frames actually queued.
                queuedAudioFrames.decrementAndGet()
                return overflow()
            }
            val offered = ready.offerFrame(sourceId, sourceSequence, sampleRate, floats, pcm16)
            if (!offered) {
                queuedAudioFrames.decrementAndGet()
                return overflow()
            }
            return true
        } finally {
            admissionsInFlight.decrementAndGet()
        }
    }

    /**
     * Unlike failClosed this also records a queue overflow; both stop admission and leave the
     * durable failure to the writer.
     */
    private fun overflow(): Boolean {
        integrity.recordQueueOverflow()
        integrity.recordDroppedFrames()
        overflowObserved.set(true)
        fatalReason.compareAndSet(null, "journal_queue_overflow")
        accepting.set(false)
        return false
    }

    private fun failClosed(reason: String): Boolean {
        accepting.set(false)
        overflowObserved.set(true)
        fatalReason.compareAndSet(null, reason)
        integrity.recordDroppedFrames()
        return false
    }

    fun truncate(sourceId: String, pcmBytes: Long): Boolean =
        offerRecipe(TakeJournalRecordType.TRUNCATE) { out ->
            out.writeUTF(sourceId)
            out.writeLong(pcmBytes)
        }

    fun resetOrReplacePrefix(
        targetSourceId: String,
        replacementSourceId: String?,
        replacementPrefixSamplesAt16k: Long = 0L,
    ): Boolean =
        offerRecipe(TakeJournalRecordType.RESET_OR_REPLACE_PREFIX) { out ->
            out.writeUTF(targetSourceId)
            // The presence flag precedes the optional id, so readers must test it before reading
            // the string.
            out.writeBoolean(replacementSourceId != null)
            replacementSourceId?.let { out.writeUTF(it) }
            out.writeLong(replacementPrefixSamplesAt16k)
        }

    fun splice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean = offerRecipe(TakeJournalRecordType.SPLICE) { out ->
        out.writeUTF(outputSourceId)
        out.writeUTF(leftSourceId)
        out.writeLong(leftKeepSamplesAt16k)
        out.writeUTF(rightSourceId)
        out.writeLong(rightSkipSamplesAt16k)
    }

    fun trySplice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean = tryOfferRecipe(TakeJournalRecordType.SPLICE) { out ->
        out.writeUTF(outputSourceId)
        out.writeUTF(leftSourceId)
        out.writeLong(leftKeepSamplesAt16k)
        out.writeUTF(rightSourceId)
        out.writeLong(rightSkipSamplesAt16k)
    }

    fun checkpointLocalPartial(value: String): Boolean {
        // The length prefix is an int, so the UTF-8 body may exceed 65,000 bytes, up to three
        // bytes per char.
        require(value.length <= 65_000)
        return offerRecipe(TakeJournalRecordType.LOCAL_PARTIAL_UPDATE) { out ->
            val bytes = value.toByteArray(Charsets.UTF_8)
            out.writeInt(bytes.size)
            out.write(bytes)
        }
    }

    private fun offerRecipe(type: TakeJournalRecordType, write: (DataOutputStream) -> Unit): Boolean {
        if (!accepting.get()) return false
        admissionsInFlight.incrementAndGet()
        try {
            if (!accepting.get()) return false
            // Recipe admission waits for a control slot instead of dropping; the wait ends once the
            // writer has finished.
            val payload = ByteArrayOutputStream().also { sink ->
                DataOutputStream(sink).use(write)
            }.toByteArray()
            return enqueueControlLossless(Recipe(type, payload))
        } finally {
            admissionsInFlight.decrementAndGet()
        }
    }

    private fun tryOfferRecipe(type: TakeJournalRecordType, write: (DataOutputStream) -> Unit): Boolean {
        if (!accepting.get()) return false
        admissionsInFlight.incrementAndGet()
        try {
            if (!accepting.get()) return false
            val payload = ByteArrayOutputStream().also { sink ->
                DataOutputStream(sink).use(write)
            }.toByteArray()
            // Non-blocking: returns false when the ring is full, without failing the take.
            return ready.offerControl(Recipe(type, payload))
        } finally {
            admissionsInFlight.decrementAndGet()
        }
    }

    fun stopIntent(): Boolean {
        if (!stopRequested.compareAndSet(false, true)) return false
        accepting.set(false)
        return enqueueControlLossless(StopIntent)
    }

    fun seal(canonicalPcm16: ByteArray): Boolean {
        // Accepted only after stopIntent and only once; later calls return false without
        // enqueuing.
        if (!stopRequested.get() || !sealRequested.compareAndSet(false, true)) return false
        if (canonicalPcm16.size % 2 != 0) return failClosed("invalid_seal_pcm")
        return enqueueControlLossless(Seal(canonicalPcm16))
    }

    fun tombstone(reason: String): Boolean {
        // The deletion intent is persisted first, so it exists even when the writer has already
        // finished and no TOMBSTONE record is written.
        store.persistDeletionIntent(initial.takeId, initial.owner, reason)
        accepting.set(false)
        stopRequested.set(true)
        if (finished.count == 0L) return true
        return enqueueControlLossless(Tombstone(reason.take(512)))
    }

    fun close(): Boolean {
        accepting.set(false)
        return enqueueControlLossless(Close)
    }

    /**
     * Returns false once the writer has finished; otherwise blocks until published, however long
     * the ring stays full.
     */
    private fun enqueueControlLossless(work: Work): Boolean {
        if (finished.count == 0L) return false
        // Reserving the position fixes this control's order in the ring; backpressure comes only
        // from the finite slot array.
        val position = ready.reserveControlPosition()
        var interrupted = false
        while (finished.count != 0L) {
            try {
                if (ready.publishReservedControl(position, work)) {
                    if (interrupted) Thread.currentThread().interrupt()
                    return true
                }
                // Waits at most one slice, so a finished writer is noticed within about 100 ms.
                ready.awaitSpace(CONTROL_OFFER_SLICE_MS)
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        // The writer has finished, so the work is rejected; restore the caller's interrupt status.
        if (interrupted) Thread.currentThread().interrupt()
        return false
    }

    fun awaitFinished(timeoutMs: Long = 5_000L): Boolean =
        finished.await(timeoutMs, TimeUnit.MILLISECONDS)

    private fun writerLoop() {
        val dir = store.takeDir(initial.takeId)
        var manifest = initial
        var journalOut: FileOutputStream? = null
        val expectedSourceSequence = HashMap<String, Long>()
        val sourceSampleRates = HashMap<String, Int>()
        var recordSequence = 0L
        var bytesSinceForce = 0L
        var lastForceNanos = System.nanoTime()
        var stopCommitted = false
        var sealCommitted = false
        var pendingStop = false
        var pendingSeal: Seal? = null
        var deferredClose = false
        var failureRecordCommitted = false

        fun persist(state: DurableTakeState = manifest.state, error: String = manifest.lastError) {
            // Flush and force before reading the size, so validLengthBytes never covers bytes not
            // yet on disk.
            journalOut!!.flush()
            journalOut!!.channel.force(true)
            val length = journalOut!!.channel.size()
            manifest = ManifestFiles.writeNext(
                dir,
                manifest.copy(
                    state = state,
                    validLengthBytes = length,
                    lastValidRecordSequence = recordSequence - 1L,
                    lastError = error.take(512),
                ),
            )
            bytesSinceForce = 0L
            lastForceNanos = System.nanoTime()
            stateRef.set(state)
            onState(state, error.takeIf { it.isNotEmpty() })
        }

        fun append(type: TakeJournalRecordType, payload: ByteArray, force: Boolean = false) {
            val record = TakeJournalRecord(type, recordSequence++, System.nanoTime(), payload)
            val bytes = JournalCodec.encode(record)
            journalOut!!.write(bytes)
            bytesSinceForce += bytes.size
            val elapsed = System.nanoTime() - lastForceNanos
            if (force || bytesSinceForce >= checkpointBytes || elapsed >= checkpointNanos) persist()
        }

        fun durabilityFailure(reason: String) {
            fatalReason.compareAndSet(null, reason)
            accepting.set(false)
            // The failure record is appended at most once, then the manifest is marked failed.
            if (!failureRecordCommitted && journalOut != null && recordSequence > 0L) {
                failureRecordCommitted = true
                // force = true persists the current state first; the persist below then records
                // the failed state.
                append(TakeJournalRecordType.DURABILITY_FAILURE, utfPayload(fatalReason.get() ?: reason), force = true)
            }
            // The failed state is persisted once; later failures keep the first fatalReason.
            if (stateRef.get() != DurableTakeState.DURABILITY_FAILED) {
                persist(DurableTakeState.DURABILITY_FAILED, fatalReason.get() ?: reason)
            }
        }

        fun commitSeal(sealWork: Seal) {
            check(stopCommitted && !sealCommitted)
            // After a fatal failure the seal is dropped with no SEAL record and the take stays
            // failed.
            if (fatalReason.get() != null) {
                pendingSeal = null
                return
            }
            // Flush so the scan reads every appended record; this does not force them to disk.
            journalOut!!.flush()
            val scanned = JournalCodec.scanAndRepair(File(dir, "take.journal"))
            val reconstructed = RecoveredTake(dir, manifest, scanned.records).reconstructPcm16()
            val expectedHash = sha256(sealWork.canonicalPcm16)
            val reconstructedHash = sha256(reconstructed)
            // The seal is written only if replaying the journal reproduces the caller's canonical
            // PCM exactly.
            if (!reconstructed.contentEquals(sealWork.canonicalPcm16) ||
                !reconstructedHash.contentEquals(expectedHash)) {
                durabilityFailure("seal_content_mismatch")
                pendingSeal = null
                return
            }
            append(
                TakeJournalRecordType.SEAL,
                sealPayload(reconstructed.size.toLong(), reconstructedHash),
                force = true,
            )
            sealCommitted = true
            pendingSeal = null
            // Size and lowercase hex hash go into the same manifest write that sets
            // RECORDED_LOCAL.
            manifest = manifest.copy(
                canonicalRawPcmBytes = reconstructed.size.toLong(),
                canonicalPcmSha256Hex = reconstructedHash.toHex(),
            )
            persist(DurableTakeState.RECORDED_LOCAL)
        }

        try {
            store.replayPendingDeletions()
            store.reserveOrThrow(initial.takeId, maximumExpectedBytes)
            if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create take directory")
            initial.startRecipe.dictionarySnapshot.forceArtifact(dir)
            // Opened in append mode, so an existing journal file is extended rather than
            // truncated.
            journalOut = FileOutputStream(File(dir, "take.journal"), true)
            // START carries the encoded initial manifest and is forced before the state becomes
            // RECORDING.
            append(TakeJournalRecordType.START, ManifestCodec.encode(initial), force = true)
            persist(DurableTakeState.RECORDING)
            store.awaitWriterDrainTestGate()

            while (true) {
                // Failures flagged on caller threads become durable here, on the writer thread
                // that owns the journal.
                if (overflowObserved.compareAndSet(true, false)) {
                    durabilityFailure(fatalReason.get() ?: "journal_queue_overflow")
                }

                // STOP_INTENT is written only once every admitted item has left the ring and no
                // admission is in flight, so nothing admitted before accepting was cleared lands
                // after it.
                if (pendingStop && admissionsInFlight.get() == 0 && ready.isEmpty()) {
                    check(!stopCommitted && !sealCommitted)
                    append(TakeJournalRecordType.STOP_INTENT, ByteArray(0), force = true)
                    stopCommitted = true
                    pendingStop = false
                    if (fatalReason.get() == null) persist(DurableTakeState.STOPPING)
                    continue
                }

                // A seal that arrived before STOP_INTENT was committed is applied as soon as the
                // stop is.
                val sealReady = pendingSeal
                if (sealReady != null && stopCommitted) {
                    commitSeal(sealReady)
                    continue
                }

                // A deferred close waits for stop and seal to resolve; a requested seal no longer
                // blocks it once the take has failed.
                if (deferredClose && !pendingStop && pendingSeal == null &&
                    admissionsInFlight.get() == 0 && ready.isEmpty() &&
                    (!sealRequested.get() || sealCommitted || fatalReason.get() != null)
                ) {
                    persist()
                    break
                }

                if (!ready.awaitReady(100L)) {
                    // Idle time-based checkpoint; append checks elapsed time only when a record
                    // arrives.
                    if (bytesSinceForce > 0L && System.nanoTime() - lastForceNanos >= checkpointNanos) persist()
                    continue
                }
                val cell = ready.poll() ?: continue
                try {
                    if (cell.isFrame) {
                        try {
                            // Any frame behind a committed stop fails the take instead of being
                            // journaled.
                            if (stopCommitted || sealCommitted) {
                                integrity.recordReorderedFrames()
                                durabilityFailure("audio_after_stop")
                                continue
                            }
                            // Once failed, frames are discarded but still released and counted
                            // down.
                            if (fatalReason.get() != null) continue
                            // Each source must start at sequence 0 and advance by exactly 1.
                            // Expecting 5 and receiving 8 records 3 dropped frames; receiving 3
                            // records a reorder.
                            val expectedSequence = expectedSourceSequence[cell.sourceId] ?: 0L
                            if (cell.sourceSequence != expectedSequence) {
                                if (cell.sourceSequence < expectedSequence) {
                                    integrity.recordReorderedFrames()
                                } else {
                                    integrity.recordDroppedFrames(cell.sourceSequence - expectedSequence)
                                }
                                durabilityFailure(
                                    if (expectedSequence == 0L) "invalid_first_source_sequence"
                                    else "source_sequence_gap_or_reorder"
                                )
                                continue
                            }
                            expectedSourceSequence[cell.sourceId] = cell.sourceSequence + 1L
                            // The first frame fixes the source's sample rate; any later change
                            // fails the take.
                            val priorRate = sourceSampleRates.putIfAbsent(cell.sourceId, cell.sampleRate)
                            if (priorRate != null && priorRate != cell.sampleRate) {
                                durabilityFailure("source_sample_rate_changed")
                                continue
                            }
                            val pcm16 = cell.pcm16 ?: CapturePcm16.encode(cell.floats ?: FloatArray(0))
                            val payload = audioPayload(
                                cell.sourceId,
                                cell.sourceSequence,
                                cell.sampleRate,
                                pcm16,
                            )
                            append(TakeJournalRecordType.AUDIO, payload, force = false)
                        } finally {
                            // Every polled frame returns its admission count here, including
                            // frames skipped by continue, so skipped frames still free capacity.
                            queuedAudioFrames.decrementAndGet()
                        }
                        continue
                    }
                    when (val work = requireNotNull(cell.control)) {
                        is Recipe -> {
                            if (stopCommitted || sealCommitted) {
                                durabilityFailure("recipe_after_stop")
                                continue
                            }
                            if (fatalReason.get() != null) continue
                            append(work.type, work.payload, force = true)
                        }
                        StopIntent -> {
                            // Pending frames or admissions are drained first; the stop is then
                            // committed at the top of the loop.
                            if (admissionsInFlight.get() != 0 || !ready.isEmpty()) {
                                pendingStop = true
                            } else if (stopCommitted || sealCommitted) {
                                durabilityFailure("duplicate_or_late_stop")
                            } else {
                                append(TakeJournalRecordType.STOP_INTENT, ByteArray(0), force = true)
                                stopCommitted = true
                                pendingStop = false
                                if (fatalReason.get() == null) persist(DurableTakeState.STOPPING)
                            }
                        }
                        is Seal -> {
                            if (!stopCommitted) {
                                pendingSeal = work
                            } else if (!sealCommitted) {
                                commitSeal(work)
                            } else {
                                durabilityFailure("duplicate_seal")
                            }
                        }
                        is Tombstone -> {
                            // A tombstone is honored in any state, including after a failure or
                            // seal.
                            append(
                                TakeJournalRecordType.TOMBSTONE,
                                utfPayload(work.reason),
                                force = true,
                            )
                            persist(DurableTakeState.TOMBSTONED)
                            journalOut!!.close()
                            journalOut = null
                            store.releaseReservation(initial.takeId)
                            store.completeDeletion(initial.takeId)
                            // Returning still runs the outer finally, which counts down finished.
                            return
                        }
                        Close -> {
                            if (!pendingStop && pendingSeal == null &&
                                admissionsInFlight.get() == 0 && ready.isEmpty() &&
                                (!stopRequested.get() || stopCommitted) &&
                                (!sealRequested.get() || sealCommitted || fatalReason.get() != null)
                            ) {
                                persist()
                                break
                            }
                            // Re-evaluated at the top of every loop pass.
                            deferredClose = true
                        }
                    }
                } finally {
                    ready.release(cell)
                }
            }
        } catch (t: Throwable) {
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
        } finally {
            // Runs on every exit; finished is counted down last, which makes blocked control
            // senders give up and return false.
            runCatching { journalOut?.flush() }
            runCatching { journalOut?.channel?.force(true) }
            runCatching { journalOut?.close() }
            store.releaseReservation(initial.takeId)
            finished.countDown()
        }
    }

    private sealed interface Work
    private object StopIntent : Work
    private object Close : Work
    private data class Seal(val canonicalPcm16: ByteArray) : Work
    private data class Tombstone(val reason: String) : Work
    private data class Recipe(val type: TakeJournalRecordType, val payload: ByteArray) : Work

    companion object {
        private const val CONTROL_OFFER_SLICE_MS = 100L

        /**
         * Layout: modified-UTF source id, long sequence, int rate, int byte count, then the PCM
         * bytes.
         */
        private fun audioPayload(
            sourceId: String,
            sourceSequence: Long,
            sampleRate: Int,
            pcm16: ByteArray,
        ): ByteArray =
            ByteArrayOutputStream().also { sink ->
                DataOutputStream(sink).use { out ->
                    out.writeUTF(sourceId)
                    out.writeLong(sourceSequence)
                    out.writeInt(sampleRate)
                    out.writeInt(pcm16.size)
                    out.write(pcm16)
                }
            }.toByteArray()

        /**
         * Layout: long byte count, int hash length, 32 for SHA-256, then the hash.
         */
        private fun sealPayload(byteCount: Long, hash: ByteArray): ByteArray =
            ByteArrayOutputStream().also { sink ->
                DataOutputStream(sink).use { out ->
                    out.writeLong(byteCount)
                    out.writeInt(hash.size)
                    out.write(hash)
                }
            }.toByteArray()

        private fun utfPayload(value: String): ByteArray =
            ByteArrayOutputStream().also { sink -> DataOutputStream(sink).use { it.writeUTF(value) } }.toByteArray()

        private fun sha256(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Two lowercase hex digits per byte; a SHA-256 digest gives 64 characters.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }

    /**
     * A cell's sequence drives the ring: it equals the position when free for that position,
     * position + 1 once published, and position + capacity after release. With capacity 10, cell 3
     * starts at 3, reads 4 when published for position 3, and 13 after release, ready for position
     * 13.
     */
    private class QueueCell(index: Long) {
        val sequence = AtomicLong(index)
        var consumerPosition: Long = -1L
        var isFrame = false
        var sourceId: String = ""
        var sourceSequence: Long = 0L
        var sampleRate: Int = 0
        var floats: FloatArray? = null
        var pcm16: ByteArray? = null
        var control: Work? = null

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

    private class WorkRing(private val capacity: Int) {
        private val cells = Array(capacity) { QueueCell(it.toLong()) }
        private val enqueuePosition = AtomicLong(0L)
        /**
         * Used only by the writer thread through poll, isEmpty and release, so it needs no
         * atomics.
         */
        private var dequeuePosition = 0L
        private val readySignal = Semaphore(0)
        private val spaceSignal = Semaphore(0)

        fun offerFrame(
            sourceId: String,
            sourceSequence: Long,
            sampleRate: Int,
            floats: FloatArray?,
            pcm16: ByteArray?,
        ): Boolean {
            var position = enqueuePosition.get()
            while (true) {
                val cell = cells[(position % capacity).toInt()]
                // Zero means the cell is free for this position. Negative means the previous lap
                // is not yet released, so the ring is full. Positive means another producer
                // claimed it first, so reload and retry.
                val difference = cell.sequence.get() - position
                if (difference == 0L) {
                    if (enqueuePosition.compareAndSet(position, position + 1L)) {
                        cell.isFrame = true
                        cell.sourceId = sourceId
                        cell.sourceSequence = sourceSequence
                        cell.sampleRate = sampleRate
                        cell.floats = floats
                        cell.pcm16 = pcm16
                        // The slot is published only after all fields are set.
                        cell.sequence.set(position + 1L)
                        readySignal.release()
                        return true
                    }
                } else if (difference < 0L) {
                    return false
                }
                position = enqueuePosition.get()
            }
        }

        /**
         * Takes a position unconditionally, even past the free slots. The consumer cannot poll
         * past it until it is published, so frames published later still wait behind it.
         */
        fun reserveControlPosition(): Long = enqueuePosition.getAndIncrement()

        fun publishReservedControl(position: Long, work: Work): Boolean {
            val cell = cells[(position % capacity).toInt()]
            // A reserved control waits for its own position rather than taking another slot.
            if (cell.sequence.get() != position) return false
            // No compare-and-set is needed; getAndIncrement already gave this caller the position
            // alone.
            cell.control = work
            cell.sequence.set(position + 1L)
            readySignal.release()
            return true
        }

        fun offerControl(work: Work): Boolean {
            var position = enqueuePosition.get()
            while (true) {
                val cell = cells[(position % capacity).toInt()]
                val difference = cell.sequence.get() - position
                if (difference == 0L) {
                    if (enqueuePosition.compareAndSet(position, position + 1L)) {
                        cell.control = work
                        cell.sequence.set(position + 1L)
                        readySignal.release()
                        return true
                    }
                } else if (difference < 0L) {
                    return false
                }
                position = enqueuePosition.get()
            }
        }

        fun awaitReady(timeoutMs: Long): Boolean =
            readySignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)

        fun awaitSpace(timeoutMs: Long) {
            spaceSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)
        }

        fun poll(): QueueCell? {
            val position = dequeuePosition
            val cell = cells[(position % capacity).toInt()]
            // Null when the next cell is unpublished, including a reserved control; later
            // published cells are never skipped. The ready permit taken for this call is
            // returned, so every published cell keeps its permit until it is dequeued.
            if (cell.sequence.get() - (position + 1L) != 0L) {
                readySignal.release()
                return null
            }
            dequeuePosition = position + 1L
            cell.consumerPosition = position
            return cell
        }

        /**
         * Same test as poll, so a reserved but unpublished control counts as empty.
         */
        fun isEmpty(): Boolean {
            val position = dequeuePosition
            val cell = cells[(position % capacity).toInt()]
            return cell.sequence.get() - (position + 1L) != 0L
        }

        fun release(cell: QueueCell) {
            val position = cell.consumerPosition
            check(position >= 0L)
            cell.clear()
            // Hands the cell to the producer one lap later, at position + capacity.
            cell.sequence.set(position + capacity)
            // Keeps the space signal at one permit; waiters recheck their position on each wake.
            if (spaceSignal.availablePermits() == 0) spaceSignal.release()
        }
    }
}
