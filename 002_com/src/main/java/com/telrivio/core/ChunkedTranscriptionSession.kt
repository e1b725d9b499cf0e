/*
 * Turns a growing recording into transcript text by cutting it into chunks and transcribing each
 * chunk on its own coroutine. Audio enters through append or appendForRecovery, which feed the
 * segmenter and pass each emitted chunk to enqueue; enqueue launches a task that gates for speech,
 * encodes WAV, picks a bias prompt, transcribes with retry, may run one unbiased re-pass, and
 * filters the text. Completed texts, prompt terms and the detected language are shared between
 * tasks under one lock, and each new completion changes the bias for chunks that start later.
 * finish must come last: it flushes the tail, seals any durable plan, awaits every task in
 * scheduling order and tallies the outcomes. When both a take context and a checkpoint sink are
 * set, planned chunks, chunk resolutions and the plan seal are also written to the sink so a
 * recovery run can replay the same chunks.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.round
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll

/**
 * Per-take chunking orchestrator.
 *
 * Feed it the recorded audio as it accumulates. It:
 *  1. slices the stream into chunks via [RealtimeAudioSegmenter];
 *  2. gates each chunk for speech (silence isn't sent);
 *  3. encodes it to WAV and transcribes it **with retry**;
 *  4. runs the per-chunk [HallucinationFilter] and drops chunks that are
 *     pure no-speech artifact;
 *  5. reassembles the survivors in order via [ChunkTranscriptAssembler].
 *
 * Chunks transcribe **concurrently** in kotlinx coroutines. The result
 * exposes total and discarded chunk counts.
 */
class ChunkedTranscriptionSession(
    private val transcriber: TranscriptionProvider,
    private val engine: TranscriptionEngine,
    private val promptProvider: ((String) -> ChunkBiasPrompt?)? = null,
    private val parameters: ChunkedTranscriptionParameters =
        ChunkedTranscriptionParameters.DEFAULT,
    private val transcriptionRetries: Int = 1,
    private val language: String? = "en",
    private val takeContext: AsrTakeContext? = null,
    private val timingTrace: TakeTimingTrace? = null,
    private val durableCheckpointSink: DurableAsrCheckpointSink? = null,
    private val onChunkCompleted: (suspend (CompletedChunkCheckpoint) -> Unit)? = null,
    private val manualRetryGeneration: Int = 0,
    /**
     * Chunking-recipe version, passed to the segmenter and into durable
     * chunk operation identities.
     */
    private val chunkingRecipeVersion: Int = 2,
    /**
     * Recovered durable planned-chunk sequence. `null` = no plan to replay.
     * When set, [appendForRecovery] replays THIS plan.
     */
    private val recoveredPlan: DurableChunkPlan? = null,
    /** Take identity passed to transcription when there is no take context. */
    private val takeId: String? = null,
) {
    /**
     * Guards every mutable field below. It is held only for short reads and writes, never around a
     * transcription, sink or provider call.
     */
    private val lock = Any()
    /**
     * The SupervisorJob keeps one failing chunk from cancelling its siblings, so each failure
     * surfaces only when finish awaits that chunk. The scope is cancelled by finish, cancel and
     * cancelAndJoin, so a session is used for one take only.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Pairs a chunk's sequence with its pending outcome. The tasks list keeps these in scheduling
     * order, which is the order finish awaits them.
     */
    private data class ChunkTaskRecord(
        val sequence: Int,
        val deferred: Deferred<ChunkOutcome>,
    )

    /**
     * A var because appendForRecovery replaces it with a segmenter that resumes after the last
     * recovered planned chunk.
     */
    private var segmenter = RealtimeAudioSegmenter(parameters, algorithmVersion = chunkingRecipeVersion)
    /**
     * Append-only. Holds live tasks and pre-resolved replay entries alike, and its size becomes
     * the result's chunkCount.
     */
    private val tasks = mutableListOf<ChunkTaskRecord>()
    /**
     * Keyed by sequence, so a chunk that completes twice overwrites its text instead of adding a
     * second entry. Chunks can finish in any order, so the key is what restores their order when
     * joining.
     */
    private val completedTexts = mutableMapOf<Int, String>()
    // Live recognition partial. Used as the bias source ONLY before any chunk
    // has completed — once chunks complete, the assembled chunk transcript
    // always wins.
    private var livePartial: String = ""
    // Prompt terms actually used, order-preserved without duplicates.
    private val usedPromptTerms = mutableListOf<String>()
    /**
     * Order-preserving union of the terms the hallucination filter reported as echoed, gathered
     * across all chunks.
     */
    private val echoedPromptTerms = mutableListOf<String>()
    // Language the transcriber reported, from the first successful chunk.
    // Write-once.
    private var detectedLanguage: String? = null
    // Durable prompt-source identity. Incremented only on a new completed
    // chunk sequence so duplicate completions don't change it.
    private var durablePromptSourceGeneration = 0
    /** Durable chunk planning is on only with both a take context and a
     *  checkpoint sink. */
    private val durableRecipeEnabled = takeContext != null && durableCheckpointSink != null
    /**
     * Set when a recovered plan covers the whole recording. finish then neither flushes the
     * segmenter nor seals a plan, because every chunk is already enqueued.
     */
    private var plannedComplete = false
    /**
     * Once true, append returns at once, appendForRecovery fails its check, and a second finish
     * does not flush the segmenter again.
     */
    private var finished = false
    /** Appends that have left the lock but not yet finished enqueueing their chunks. */
    private var appendsInFlight = 0
    /** Completed when the last in-flight append drains after [finished] is set. */
    private val appendsDrained = CompletableDeferred<Unit>()

    /**
     * Read under the lock because appendForRecovery can swap the segmenter and append mutates it
     * from another thread.
     */
    fun getTotalDuration(): Double = synchronized(lock) { segmenter.totalDuration }

    /**
     * Update the live-partial bias preview. It is only used for bias before
     * any chunk has completed.
     */
    fun updateLivePartial(text: String) {
        // Written here and read by nextBiasPrompt on worker threads, so both sides take the lock.
        synchronized(lock) { livePartial = text }
    }

    /** Prompt terms actually used, in first-use order. */
    fun getBiasPromptTermsUsed(): List<String> = synchronized(lock) { usedPromptTerms.toList() }

    /** Prompt terms the hallucination filter reported as echoed. */
    fun getPromptEchoTermsObserved(): List<String> = synchronized(lock) { echoedPromptTerms.toList() }

    /**
     * An empty list returns without taking the lock. Otherwise each term is added only on its
     * first sighting, so the list keeps first-seen order.
     */
    private fun recordEchoedTerms(terms: List<String>) {
        if (terms.isEmpty()) return
        synchronized(lock) {
            for (term in terms) if (!echoedPromptTerms.contains(term)) echoedPromptTerms.add(term)
        }
    }

    /**
     * Called both for newly chosen prompts and for prompts restored from a persisted request, so
     * replayed chunks also count as having used their terms.
     */
    private fun recordPromptTermsUsed(terms: List<String>) {
        if (terms.isEmpty()) return
        synchronized(lock) {
            // Order-preserved union without duplicates.
            for (term in terms) if (!usedPromptTerms.contains(term)) usedPromptTerms.add(term)
        }
    }

    /**
     * Blank values are dropped, so a chunk that reports no language cannot take the slot. Chunks
     * run concurrently, so the first chunk to finish sets the value, not the lowest sequence.
     */
    private fun recordDetectedLanguage(language: String) {
        val trimmed = language.trim()
        if (trimmed.isEmpty()) return
        synchronized(lock) {
            // Write-once from the first successful chunk.
            if (detectedLanguage == null) detectedLanguage = trimmed
        }
    }

    /** Reassembled transcript of the chunks completed so far. */
    internal fun getAccumulatedTranscript(): String = synchronized(lock) {
        // Contains only chunks resolved as COMPLETED. Discarded or still-running chunks are left
        // out.
        joinedCompletedTexts()
    }

    /** How many chunks have completed so far. */
    val completedChunkCount: Int
        get() = synchronized(lock) { completedTexts.size }

    /** How many chunks were scheduled onto this session's scope. */
    val scheduledChunkCount: Int
        get() = synchronized(lock) { tasks.size }

    /**
     * Sorts on every call. If chunks 2 and 0 have completed while 1 is still running or was
     * discarded, the texts are joined in the order 0 then 2 and the gap is skipped. Callers must
     * hold the lock.
     */
    private fun joinedCompletedTexts(): String =
        ChunkTranscriptAssembler.join(completedTexts.entries.sortedBy { it.key }.map { it.value })

    /**
     * Carries, along with the prompt, the completion count that chose it, so the durable operation
     * identity records which set of completed chunks the bias came from.
     */
    private data class ChunkBiasSelection(
        val bias: ChunkBiasPrompt?,
        val durableSourceGeneration: Int,
    )

    /**
     * The bias source is the joined completed transcript, or the live partial only while that
     * transcript is empty. A blank source skips the provider, and a provider that returns null or
     * an empty term list gives no bias; the generation is returned either way. For example, before
     * any chunk finishes, a live partial goes to the provider with generation 0; after chunk 0
     * completes, its text is used with generation 1.
     */
    private fun nextBiasPrompt(): ChunkBiasSelection {
        // The text and the generation are read in one locked section so they always describe the
        // same set of completed chunks.
        val (source, sourceGeneration) = synchronized(lock) {
            val accumulated = joinedCompletedTexts()
            (if (accumulated.isNotEmpty()) accumulated else livePartial) to durablePromptSourceGeneration
        }
        // The provider is called outside the lock, so a slow provider does not block other chunks
        // or append.
        val bias = (if (source.isNotBlank()) promptProvider?.invoke(source) else null)
            ?.takeIf { it.terms.isNotEmpty() }
            ?: return ChunkBiasSelection(null, sourceGeneration)
        // Terms are recorded when they are chosen, before transcription, so they count as used
        // even if that chunk later fails.
        recordPromptTermsUsed(bias.terms)
        // Name + term list only — never chunk text or prompt sentence.
        BiasLog.log("chunk bias promptTerms=${bias.terms}")
        return ChunkBiasSelection(bias, sourceGeneration)
    }

    private fun recordCompleted(sequence: Int, text: String) {
        synchronized(lock) {
            // put returns the previous value. The generation advances only when the sequence is
            // new: if chunk 3 completes twice, it rises by one, not two.
            if (completedTexts.put(sequence, text) == null) durablePromptSourceGeneration += 1
        }
    }

    /**
     * Append more recorded audio. Safe to call repeatedly as the recording
     * grows; ignored after [finish].
     */
    fun append(samples: FloatArray) {
        // The segmenter returns only the chunks that this new audio completed. The early return
        // exits append entirely when the session has finished.
        val more = synchronized(lock) {
            if (finished) return
            appendsInFlight += 1
            segmenter.append(samples)
        }
        // Runs outside the lock because enqueue calls the sink and launches tasks.
        try {
            enqueue(more)
        } finally {
            synchronized(lock) {
                appendsInFlight -= 1
                if (appendsInFlight == 0 && finished) appendsDrained.complete(Unit)
            }
        }
    }

    /**
     * Replay a durable take under its RECOVERED chunk plan so each planned
     * chunk regenerates from the same sample range. Feeds the whole recording
     * in one call; chunks the plan marks as `gateNoSpeech` or
     * `filteredNoSpeech` are resolved without transcription.
     *
     * Falls back to [append] when there is no recovered plan. If the recorded
     * audio ends inside the planned span, segmentation continues from the last
     * planned chunk's end.
     */
    fun appendForRecovery(samples: FloatArray) {
        // Without a plan, or with an empty one, recovery is just ordinary segmentation.
        val plan = recoveredPlan
        if (plan == null || plan.entries.isEmpty()) {
            append(samples); return
        }
        // Runs before any session state is changed.
        plan.validateAgainst(samples.size.toLong(), parameters, chunkingRecipeVersion)
        // The last planned entry decides whether the plan is complete and, if it is not, where
        // segmentation resumes.
        val last = plan.entries.last()
        // The plan covers the whole recording when it was sealed or when the
        // audio ends exactly at the last planned chunk.
        val complete = plan.sealedTotalSamples != null ||
            last.endSampleExclusive == samples.size.toLong()
        // Both checks throw IllegalStateException. The plan's sequences would clash with chunks
        // that were already scheduled.
        synchronized(lock) {
            check(!finished) { "appendForRecovery after finish" }
            // Recovery replay must be the first feed of this session.
            check(tasks.isEmpty()) { "appendForRecovery must be the first feed" }
            // Set under the lock so that finish reads it consistently.
            if (complete) plannedComplete = true
        }
        // With durable planning on, each entry is written back to the sink. Durably discarded
        // entries become pre-completed outcomes without transcription. The rest are cut from the
        // same sample range: at 16000 Hz, samples 32000 to 48000 give a start time of 2.0 s and a
        // duration of 1.0 s.
        for (entry in plan.entries) {
            if (durableRecipeEnabled) durableCheckpointSink?.enqueuePlannedChunk(entry)
            // These strings match the ones recordResolution writes, so a run that is recovered
            // again resolves these chunks the same way.
            if (entry.resolution == "gateNoSpeech") {
                enqueueResolved(entry.sequence, ChunkResolution.GATE_NO_SPEECH); continue
            }
            if (entry.resolution == "filteredNoSpeech") {
                enqueueResolved(entry.sequence, ChunkResolution.FILTERED_NO_SPEECH); continue
            }
            val chunk = AudioChunk(
                entry.sequence,
                samples.copyOfRange(entry.startSample.toInt(), entry.endSampleExclusive.toInt()),
                entry.startSample.toDouble() / parameters.sampleRate,
                (entry.endSampleExclusive - entry.startSample).toDouble() / parameters.sampleRate,
                entry.forced,
            )
            // recordPlan is false because the entry was already written back above, which avoids a
            // second planned entry for the same chunk. makeTask turns 2.0 s at 16000 Hz back into
            // sample 32000, so the range matches the plan.
            enqueue(listOf(chunk), recordPlan = false)
        }
        // A complete plan leaves the segmenter unused. finish sees plannedComplete and neither
        // flushes nor seals again.
        if (complete) {
            // Seal a plan that wasn't sealed yet at the recording's length.
            if (durableRecipeEnabled && plan.sealedTotalSamples == null) {
                durableCheckpointSink?.enqueueChunkPlanSeal(samples.size.toLong())
            }
            return
        }
        // The recovered audio ended inside the planned span: continue fresh
        // segmentation from the last planned chunk's end, minus its overlap
        // carry.
        val resumeStart = (last.endSampleExclusive - last.overlapCarrySamples).toInt()
        // For example, if the last chunk ends at sample 160000 with an 8000-sample carry,
        // resumption starts at 152000 and the next chunk gets sequence last+1. The swap is locked
        // because getTotalDuration reads the segmenter.
        synchronized(lock) {
            segmenter = RealtimeAudioSegmenter(
                parameters = parameters,
                resumeSequence = last.sequence + 1,
                resumeStartSample = resumeStart,
                preScannedSamples = last.overlapCarrySamples.toInt(),
                algorithmVersion = chunkingRecipeVersion,
            )
        }
        // Goes through the normal append path, so chunks emitted after the plan get planned
        // entries recorded as usual.
        append(samples.copyOfRange(resumeStart, samples.size))
    }

    /**
     * Finalize: close the segmenter (flush the tail), await every chunk
     * transcription, and assemble. Chunk failures propagate from await. Null when the recording
     * stayed within the short-dictation gate and no chunk was cut: the take goes whole instead.
     */
    suspend fun finish(): ChunkedTranscriptionResult? {
        // The finally cancels the scope even when an await throws, which cancels any chunk tasks
        // still running.
        try {
            val more = synchronized(lock) {
                // On a repeated call nothing is flushed and the tail is not enqueued again.
                if (finished) return@synchronized emptyList()
                finished = true
                // A complete recovered plan has already enqueued every chunk,
                // so the segmenter isn't flushed.
                if (plannedComplete) emptyList() else segmenter.finish()
            }
            // Wait for appends that left the lock before finished was set to enqueue their chunks.
            val appendsPending = synchronized(lock) { appendsInFlight > 0 }
            if (appendsPending) appendsDrained.await()
            // Enqueued outside the lock, like in append.
            enqueue(more ?: return null)
            // Seal the generated plan only after the tail chunk has been
            // enqueued.
            val sealTotal = synchronized(lock) {
                // The seal is read after the tail chunk's planned entry is written, so the sink
                // sees every planned chunk before the seal. Nothing is sealed if the segmenter
                // emitted no chunks or the recovered plan was already complete.
                if (durableRecipeEnabled && !plannedComplete && segmenter.hasEmittedChunks)
                    segmenter.totalSampleCount
                else null
            }
            // The sink call happens outside the lock.
            if (sealTotal != null) durableCheckpointSink?.enqueueChunkPlanSeal(sealTotal)

            // finished is already set, so append cannot add tasks after this snapshot.
            val records = synchronized(lock) { tasks.toList() }
            val kept = mutableListOf<ChunkOutcome>()
            var discarded = 0
            var filteredNoSpeechDiscarded = 0
            for (record in records) {
                // Checks the caller's own cancellation between awaits, so a cancelled finish stops
                // without waiting for the remaining chunks.
                coroutineContext.ensureActive()
                // The first failed chunk in scheduling order throws here. Later outcomes are not
                // awaited, and the finally cancels whatever is still running.
                val outcome = record.deferred.await() // propagates real failures
                when (outcome.resolution) {
                    ChunkResolution.COMPLETED -> kept.add(outcome)
                    ChunkResolution.GATE_NO_SPEECH -> discarded += 1
                    ChunkResolution.FILTERED_NO_SPEECH -> {
                        discarded += 1; filteredNoSpeechDiscarded += 1
                    }
                }
            }
            // Sorted by sequence so the text order does not depend on the order tasks were
            // scheduled.
            val ordered =
                kept.sortedBy { it.sequence }.map { it.text }
            val lang = synchronized(lock) { detectedLanguage }
            // Pre-resolved replay entries count toward chunkCount. For example, 5 records with 3
            // completed, 1 gated and 1 filtered give discarded 2, an audio-gate count of 1 and a
            // filtered count of 1.
            return ChunkedTranscriptionResult(
                rawTranscript = ChunkTranscriptAssembler.join(ordered),
                chunkCount = records.size,
                droppedChunkCount = discarded,
                detectedLanguage = lang,
                gateNoSpeechChunkCount = discarded - filteredNoSpeechDiscarded,
                filteredNoSpeechChunkCount = filteredNoSpeechDiscarded,
            )
        } finally {
            // The scope is cancelled whether finish succeeds or fails.
            scope.cancel()
        }
    }

    /**
     * Cancels without waiting. Tasks may still be unwinding after this returns; cancelAndJoin
     * waits for them.
     */
    fun cancel() {
        // Takes the snapshot under the lock and cancels outside it, so task completion handlers
        // cannot contend with this thread for the lock.
        synchronized(lock) { tasks.toList() }.forEach { it.deferred.cancel() }
        scope.cancel()
    }

    /**
     * Cancel every chunk task and the scope, then wait for them to finish.
     */
    suspend fun cancelAndJoin() {
        // Each deferred is cancelled explicitly, and then the scope. Pre-resolved replay deferreds
        // are already complete, so cancelling them has no effect.
        val records = synchronized(lock) { tasks.toList() }
        records.forEach { it.deferred.cancel() }
        scope.cancel()
        // Waits until every chunk task has finished unwinding, including any cleanup in the
        // transcriber.
        records.map { it.deferred }.joinAll()
        // Also waits for any other child of the scope's SupervisorJob.
        scope.coroutineContext[Job]?.join()
    }

    /**
     * recordPlan is false only for recovery replay, whose planned entries were already written
     * back by the caller.
     */
    private fun enqueue(chunks: List<AudioChunk>, recordPlan: Boolean = true) {
        if (chunks.isEmpty()) return
        // An empty list returns before this, so CHUNK_READY is marked only when at least one chunk
        // is ready.
        timingTrace?.mark(TakeTimingTrace.Stage.CHUNK_READY)
        // Per-chunk lifecycle events; measurement only.
        for (c in chunks) {
            timingTrace?.markChunk(c.sequence, TakeTimingTrace.ChunkStage.READY)
        }
        // Planned entries are written before any task for these chunks is launched, so the sink
        // has a chunk's plan before its resolution.
        if (recordPlan && durableRecipeEnabled) {
            // For example, 0.5 s of overlap at 16000 Hz is 8000 samples. A chunk shorter than that
            // records its own length as the carry.
            val overlapSamples = (parameters.overlapSeconds * parameters.sampleRate).toInt()
            for (chunk in chunks) {
                // Converts the start time back to a sample index with the same rounding that
                // makeTask uses, so planned and transcribed ranges agree.
                val start = round(chunk.startTime * parameters.sampleRate).toLong()
                durableCheckpointSink?.enqueuePlannedChunk(DurableChunkPlanEntry(
                    sequence = chunk.sequence, startSample = start,
                    endSampleExclusive = start + chunk.samples.size, sampleRate = parameters.sampleRate,
                    forced = chunk.forced, overlapCarrySamples = minOf(overlapSamples, chunk.samples.size),
                ))
            }
        }
        // Each chunk transcribes on its own coroutine (concurrently); a
        // failure surfaces at await() time.
        val newTasks = chunks.map { chunk ->
            ChunkTaskRecord(chunk.sequence, makeTask(chunk))
        }
        // Tasks are launched before they are listed, so one can finish early. That is harmless,
        // because finish snapshots the list only after enqueue returns.
        synchronized(lock) { tasks.addAll(newTasks) }
    }

    /**
     * Register a chunk that resolved WITHOUT transcription (replay of a
     * durably resolved chunk). The already-completed deferred feeds the same
     * [finish] tally/assembly as live outcomes.
     */
    private fun enqueueResolved(sequence: Int, resolution: ChunkResolution) {
        // Already complete and not a child of the scope, so cancellation does not touch it. No
        // resolution is written again, because the recovered plan already carries one.
        val resolved = CompletableDeferred(ChunkOutcome(sequence, resolution, ""))
        synchronized(lock) { tasks.add(ChunkTaskRecord(sequence, resolved)) }
    }

    /** Durably record a chunk's resolution so recovery replays the same
     *  eligible set. No-op when durable chunk planning is off. */
    private fun recordResolution(sequence: Int, resolution: ChunkResolution) {
        // Without durable planning, nothing is written.
        if (!durableRecipeEnabled) return
        // The wire strings must match the ones appendForRecovery compares against.
        val wire = when (resolution) {
            ChunkResolution.COMPLETED -> "completed"
            ChunkResolution.GATE_NO_SPEECH -> "gateNoSpeech"
            ChunkResolution.FILTERED_NO_SPEECH -> "filteredNoSpeech"
        }
        durableCheckpointSink?.enqueueChunkResolution(sequence, wire)
    }

    /**
     * text is empty for both discarded resolutions and holds the filtered text for COMPLETED.
     */
    private data class ChunkOutcome(
        val sequence: Int,
        val resolution: ChunkResolution,
        val text: String,
    )

    /**
     * Step order matters. The range check and speech gate run before any transcription. The bias
     * is chosen just before this chunk's transcription, so it reflects whichever chunks have
     * completed by then. The completion callback runs before the text is recorded.
     */
    private fun makeTask(chunk: AudioChunk): Deferred<ChunkOutcome> {
        return scope.async {
            // A task cancelled before it starts exits here without marking timing or doing any
            // work.
            ensureActive()
            timingTrace?.mark(TakeTimingTrace.Stage.CHUNK_ASR_TASK_START)
            timingTrace?.markChunk(chunk.sequence, TakeTimingTrace.ChunkStage.ASR_TASK_START)
            // The gate, speech timing and WAV all use the normalized samples, so they judge the
            // same audio.
            val normalized = AudioNormalize.normalized(chunk.samples)
            // Same rounding as in enqueue: 2.0 s at 16000 Hz gives 32000, and the range runs to
            // 32000 plus the sample count.
            val chunkStart = round(chunk.startTime * parameters.sampleRate).toLong()
            val durableChunkRange = DurableChunkRange(
                sequence = chunk.sequence, startSample = chunkStart,
                endSampleExclusive = chunkStart + chunk.samples.size, sampleRate = parameters.sampleRate,
            )
            // A recovered durable request must match the regenerated range and
            // pass the same speech gate.
            val persistedReplay: PreparedDurableAsrRequest? = if (durableRecipeEnabled)
                // Looked up by sequence and retry generation, so a manual retry does not reuse an
                // earlier generation's request.
                durableCheckpointSink?.recoveredChunkPrimaryRequest(
                    chunk.sequence,
                    manualRetryGeneration,
                )
            else null
            (persistedReplay?.metadata?.chunkRange)?.let { persisted ->
                if (persisted != durableChunkRange) {
                    // Logs only positions and the rate, then throws. The exception fails this task
                    // and surfaces when finish awaits it.
                    DurableDiagnosticsLog.event("chunkReplayRangeMismatch", mapOf(
                        "seq" to chunk.sequence, "persistedStart" to persisted.startSample,
                        "persistedEnd" to persisted.endSampleExclusive,
                        "regenStart" to durableChunkRange.startSample,
                        "regenEnd" to durableChunkRange.endSampleExclusive,
                        "rate" to durableChunkRange.sampleRate,
                    ))
                    // A regenerated range that differs from the persisted one would attach the
                    // stored request to different audio.
                    throw DictateException.ProtocolConflict(
                        "durable chunk ${chunk.sequence} replay range mismatch — plan/journal integrity conflict"
                    )
                }
            }
            // A silent chunk is never sent to the transcriber.
            if (!AudioGate.hasSpeech(normalized)) {
                // A persisted request means an earlier run sent this chunk, so it passed the gate
                // then. A replayed slice that now fails the gate is treated as a conflict rather
                // than a discard.
                if (persistedReplay != null) {
                    DurableDiagnosticsLog.event("chunkReplayGateConflict", mapOf("seq" to chunk.sequence))
                    throw DictateException.ProtocolConflict(
                        "durable chunk ${chunk.sequence} passed the live gate but its recovered slice did not — journal integrity conflict"
                    )
                }
                // Written so that recovery later resolves this chunk as gated without re-slicing
                // it.
                recordResolution(chunk.sequence, ChunkResolution.GATE_NO_SPEECH)
                return@async ChunkOutcome(
                    chunk.sequence,
                    ChunkResolution.GATE_NO_SPEECH,
                    "",
                )
            }
            // Encoded only after the chunk has passed the gate.
            val wav = WavEncoder.encode(samples = normalized, sampleRate = parameters.sampleRate)
            // A recovered request restores its persisted bias; otherwise the
            // bias is computed from the completed chunks at the time this
            // chunk starts.
            val selection = persistedReplay?.let {
                // A replay reuses the stored prompt and never calls the provider, so the request
                // matches what was sent before.
                val prompt = it.metadata.prompt
                recordPromptTermsUsed(it.metadata.promptTerms)
                // A stored null prompt gives no bias, but its stored terms were still recorded as
                // used on the line above.
                val restored = prompt?.let { text -> ChunkBiasPrompt(it.metadata.promptTerms, text) }
                // The generation is parsed back from the stored operation kind, with 0 when it
                // cannot be read.
                ChunkBiasSelection(
                    restored,
                    AsrOperationKinds.durableChunkSourceGeneration(it.identity.operationKind) ?: 0,
                )
            } ?: nextBiasPrompt()
            val bias = selection.bias
            // The durable kind includes the recipe, generation, prompt and terms, so a different
            // bias leads to a different operation identity.
            val primaryBaseKind = if (!durableRecipeEnabled) {
                AsrOperationKinds.chunkPrimary(chunk.sequence, bias != null)
            } else {
                AsrOperationKinds.durableChunkPrimary(
                    sequence = chunk.sequence,
                    recipeVersion = chunkingRecipeVersion,
                    sourceGeneration = selection.durableSourceGeneration,
                    prompt = bias?.prompt,
                    promptTerms = bias?.terms ?: emptyList(),
                )
            }
            // A persisted identity wins over a computed one, so the replay addresses the same
            // durable operation.
            var primaryOperationKind = persistedReplay?.identity?.operationKind
                ?: AsrOperationKinds.manualRetry(primaryBaseKind, manualRetryGeneration)
            // All retries inside go under this one operation kind.
            val transcription = transcribeWithRetry(
                transcriber, wav, bias?.prompt, engine, transcriptionRetries, language,
                takeContext, timingTrace, primaryOperationKind, durableCheckpointSink,
                durableChunkRange, bias?.terms ?: emptyList(), persistedReplay, takeId,
            )
            // Bias-density guard: if the biased pass looks collapsed for the
            // chunk's speech time, one unbiased re-pass may replace it. Re-pass
            // errors are contained (the biased pass is kept).
            val accepted = if (bias != null) {
                // Measured on the normalized samples, like the gate.
                val speechSeconds = AudioGate.speechSeconds(normalized)
                // Checked only for biased passes. An unbiased primary result is never re-passed.
                if (BiasDensityGuard.isChunkSuspect(transcription.text, speechSeconds)) {
                    try {
                        // Mirrors the options that transcribeWithRetry builds: operationKind only
                        // with a take context, takeId only without one. The re-pass is a single
                        // attempt with no retry.
                        val unbiasedOpts = TranscriptionOptions(
                            prompt = null,
                            language = language, engine = engine, takeContext = takeContext,
                            operationKind = takeContext?.let {
                                AsrOperationKinds.manualRetry(
                                    if (!durableRecipeEnabled) AsrOperationKinds.chunkDensityUnbiased(chunk.sequence)
                                    else AsrOperationKinds.durableChunkDensityUnbiased(
                                        chunk.sequence,
                                        chunkingRecipeVersion,
                                        selection.durableSourceGeneration,
                                        bias.prompt,
                                        bias.terms,
                                    ),
                                    manualRetryGeneration,
                                )
                            },
                            timingTrace = timingTrace,
                            durableCheckpointSink = durableCheckpointSink,
                            durableChunkRange = durableChunkRange,
                            takeId = if (takeContext == null) takeId else null,
                        )
                        // A failure here is caught below and the biased result is kept.
                        val retake = transcriber.transcribe(wav, unbiasedOpts)
                        // Take the re-pass only when it is materially denser
                        // than the biased pass.
                        if (BiasDensityGuard.isMateriallyDenser(retake.text, transcription.text)) {
                            // Name + counts only — never transcript content.
                            BiasLog.log(
                                "chunk ${chunk.sequence} bias REJECTED — collapsed to " +
                                    "${BiasDensityGuard.wordCount(transcription.text)}w over " +
                                    "${chunk.duration}s; kept unbiased re-pass " +
                                    "${BiasDensityGuard.wordCount(retake.text)}w",
                            )
                            // Updated so the completion checkpoint names the pass whose text is
                            // actually used.
                            primaryOperationKind = AsrOperationKinds.manualRetry(
                                if (!durableRecipeEnabled) AsrOperationKinds.chunkDensityUnbiased(chunk.sequence)
                                else AsrOperationKinds.durableChunkDensityUnbiased(
                                    chunk.sequence,
                                    chunkingRecipeVersion,
                                    selection.durableSourceGeneration,
                                    bias.prompt,
                                    bias.terms,
                                ),
                                manualRetryGeneration,
                            )
                            // The re-pass result goes forward to the language record and the
                            // hallucination filter instead of the biased one.
                            retake
                        } else transcription
                    } catch (cancellation: CancellationException) {
                        // Checked first so that cancellation is not swallowed by the general
                        // handler below.
                        throw cancellation // cancellation always propagates
                    } catch (error: Throwable) {
                        // Any other re-pass error keeps the biased result, and the chunk still
                        // completes.
                        transcription // the bias keeps its chance
                    }
                } else transcription
            } else transcription
            // Taken from the accepted pass, which may be the unbiased re-pass.
            recordDetectedLanguage(accepted.language)
            // Given the bias terms and chunk duration, so the filter can recognise prompt echoes
            // and output that is implausible for the chunk's length.
            val outcome = HallucinationFilter.filtered(
                accepted.text,
                accepted.segments,
                bias?.terms ?: emptyList(),
                chunk.duration,
            )
            // Recorded whether or not the chunk survives filtering.
            recordEchoedTerms(outcome.echoedPromptTerms)
            // Null, empty or whitespace-only output all count as no speech.
            val text = outcome.text?.trim().orEmpty()
            if (text.isEmpty()) {
                recordResolution(chunk.sequence, ChunkResolution.FILTERED_NO_SPEECH)
                ChunkOutcome(
                    chunk.sequence,
                    ChunkResolution.FILTERED_NO_SPEECH,
                    "",
                )
            } else {
                // Runs before the text is recorded. If the callback throws, the chunk fails, its
                // text never reaches the bias source, and no COMPLETED resolution is written.
                onChunkCompleted?.invoke(
                    CompletedChunkCheckpoint(
                        sequence = chunk.sequence,
                        operationKind = primaryOperationKind,
                        transcript = text,
                        range = durableChunkRange,
                    ),
                )
                // From here on, chunks that start later bias from this text under the next
                // generation.
                recordCompleted(chunk.sequence, text)
                // Written last, after the callback and the in-memory record.
                recordResolution(chunk.sequence, ChunkResolution.COMPLETED)
                ChunkOutcome(chunk.sequence, ChunkResolution.COMPLETED, text)
            }
        }
    }

    /**
     * The helper is static and relies only on its arguments, not on session state.
     */
    companion object {
        /**
         * Transcribe [audioWav], retrying transient failures up to [retries]
         * times (at most once with a take context). [prompt] is the
         * chunk-scoped bias prompt.
         */
        private suspend fun transcribeWithRetry(
            transcriber: TranscriptionProvider,
            audioWav: ByteArray,
            prompt: String?,
            engine: TranscriptionEngine,
            retries: Int,
            language: String?,
            takeContext: AsrTakeContext?,
            timingTrace: TakeTimingTrace?,
            operationKind: String,
            durableCheckpointSink: DurableAsrCheckpointSink?,
            durableChunkSampleRange: DurableChunkRange?,
            biasPromptTerms: List<String>,
            persistedDurableRequest: PreparedDurableAsrRequest?,
            takeId: String? = null,
        ): Transcription {
            // Thrown only if the loop runs out of attempts. With a negative retries value the
            // range is empty, so this error is thrown without any attempt.
            var lastError: Throwable = DictateException.Network("unknown")
            // With a take context, chunk transcription is bounded to ONE retry
            // and only retries what AsrRetryPolicy classifies as Retryable.
            val maxAttempts = if (takeContext == null) retries else minOf(1, retries)
            // There are maxAttempts + 1 attempts in total. retries = 1 without a take context
            // gives 2; retries = 3 with a take context is capped to 1, which also gives 2; retries
            // = 0 gives 1.
            for (attempt in 0..maxAttempts) {
                try {
                    // A retry without a take context drops the bias for that
                    // pass; with a take context the bias is kept.
                    val retryPrompt = if (takeContext == null && attempt > 0) null else prompt
                    // Logged only when a prompt was actually dropped.
                    if (takeContext == null && attempt > 0 && prompt != null) {
                        BiasLog.log("chunk retry attempt $attempt: bias prompt dropped")
                    }
                    // The durable fields (operation kind, sample range, prompt terms) are passed
                    // only with a take context, and takeId only without one. The persisted request
                    // is always passed.
                    val options = TranscriptionOptions(
                        prompt = retryPrompt, language = language, engine = engine,
                        takeContext = takeContext,
                        operationKind = operationKind.takeIf { takeContext != null },
                        timingTrace = timingTrace,
                        durableCheckpointSink = durableCheckpointSink,
                        durableChunkRange = durableChunkSampleRange.takeIf { takeContext != null },
                        durablePromptTerms = biasPromptTerms.takeIf { takeContext != null } ?: emptyList(),
                        durableReplayRequest = persistedDurableRequest,
                        takeId = takeId.takeIf { takeContext == null },
                    )
                    // The first success returns immediately, so later attempts never run.
                    return transcriber.transcribe(audioWav, options)
                } catch (error: Throwable) {
                    // Rethrown before any classification, so cancellation is never retried.
                    if (error is CancellationException) throw error
                    // A durable operation routes every failure through
                    // AsrRetryPolicy; other chunks use the plain retry below.
                    if (takeContext != null) {
                        // With a take context, the policy alone decides. The plain status checks
                        // below are never reached.
                        val decision = AsrRetryPolicy.classify(error)
                        // On the last attempt even a retryable error is thrown directly, so
                        // lastError is not used on this path.
                        if (decision is AsrRetryPolicy.Decision.Retryable && attempt < maxAttempts) {
                            // attempt + 1 is the number of the retry about to happen, so the first
                            // retry asks for the delay of retry 1.
                            val backoffMs = AsrRetryPolicy.foregroundDelayMs(decision, attempt + 1)
                            // A null delay means no retry, so the error falls through and is
                            // thrown.
                            if (backoffMs != null) {
                                lastError = error
                                delay(backoffMs)
                                continue
                            }
                        }
                        // Any other classification surfaces the error.
                        throw error
                    }
                    // Server errors, timeouts and network failures are retried.
                    if (error is DictateException.Http && error.status in 500..599) {
                        // The plain path retries immediately, without backoff. With retries = 1,
                        // two 503 responses in a row end the loop, and the second one is thrown
                        // below.
                        lastError = error; continue
                    }
                    // Compared by equality with the Timeout value, not by type.
                    if (error == DictateException.Timeout) {
                        lastError = error; continue
                    }
                    // Any Network failure is retried, whatever its detail.
                    if (error is DictateException.Network) {
                        lastError = error; continue
                    }
                    // Client errors and any other failure are thrown at once, without using the
                    // remaining attempts.
                    throw error
                }
            }
            // Thrown when the final attempt ended in a retryable failure on the plain path.
            throw lastError
        }
    }
}
