package com.telrivio.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll

/**
 * Overlapped chunk transcription scheduler that joins chunk texts in sequence order.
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
    private val chunkingRecipeVersion: Int = 2,
    private val recoveredPlan: DurableChunkPlan? = null,
) {
    private val lock = Any()
    /**
     * SupervisorJob keeps one failing chunk task from cancelling its siblings. The failure
     * surfaces only when finish() awaits that task.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tasks = mutableListOf<ChunkTaskRecord>()
    private var segmenter = RealtimeAudioSegmenter(
        parameters = parameters,
        recipeVersion = chunkingRecipeVersion,
    )
    private var finished = false
    private data class ChunkBiasSelection(
        val bias: ChunkBiasPrompt?,
        val durableSourceGeneration: Int,
    )

    private val completedTexts = HashMap<Int, String>()
    private var livePartial = ""
    private val usedPromptTerms = ArrayList<String>()
    private val echoedPromptTerms = ArrayList<String>()
    private var detectedLanguage: String? = null
    private var durablePromptSourceGeneration = 0
    private val durableRecipeEnabled =
        takeContext != null && durableCheckpointSink != null
    /** True when the recovered plan already covers the whole stream, so no
     *  live segmenter runs. Set at the recovery seed; finish() must then never
     *  emit a chunk. */
    private var plannedComplete = false

    fun getTotalDuration(): Double = synchronized(lock) { segmenter.totalDuration }

    fun updateLivePartial(text: String) {
        synchronized(lock) {
            livePartial = text
        }
    }

    fun getBiasPromptTermsUsed(): List<String> = synchronized(lock) {
        usedPromptTerms.toList()
    }

    fun getPromptEchoTermsObserved(): List<String> = synchronized(lock) {
        echoedPromptTerms.toList()
    }

    private fun recordEchoedTerms(terms: List<String>) {
        // An empty list returns before taking the lock.
        if (terms.isEmpty()) return
        synchronized(lock) {
            // Duplicates are skipped, and terms keep their first-seen order.
            terms.forEach { term ->
                if (term !in echoedPromptTerms) echoedPromptTerms += term
            }
        }
    }

    private fun recordPromptTermsUsed(terms: List<String>) {
        if (terms.isEmpty()) return
        synchronized(lock) {
            terms.forEach { term ->
                if (term !in usedPromptTerms) usedPromptTerms += term
            }
        }
    }

    private fun recordDetectedLanguage(language: String) {
        val trimmed = language.trim()
        if (trimmed.isEmpty()) return
        synchronized(lock) {
            // First writer wins, so concurrently finishing chunks cannot change an already
            // detected language.
            if (detectedLanguage == null) detectedLanguage = trimmed
        }
    }

    internal fun getAccumulatedTranscript(): String = synchronized(lock) {
        joinedCompletedTexts()
    }

    fun getCompletedChunkCount(): Int = synchronized(lock) { completedTexts.size }

    fun getScheduledChunkCount(): Int = synchronized(lock) { tasks.size }

    /**
     * Chunk tasks finish out of order, so entries are sorted by sequence. Missing sequences
     * (dropped or still running) are simply skipped.
     */
    private fun joinedCompletedTexts(): String {
        val ordered = completedTexts.entries
            .sortedBy { it.key }
            .map { it.value }
        return ChunkTranscriptAssembler.join(ordered)
    }

    private fun nextBiasPrompt(): ChunkBiasSelection {
        // Only the source snapshot is taken under the lock. The prompt provider runs outside it,
        // so a slow provider never blocks other chunk tasks.
        val (source, sourceGeneration) = synchronized(lock) {
            val accumulated = joinedCompletedTexts()
            // Completed chunk text is preferred. The live partial is used only while no chunk has
            // completed yet.
            val source = accumulated.ifEmpty { livePartial }
            source to durablePromptSourceGeneration
        }
        // A blank source or a prompt with no terms yields no bias. The caller still receives the
        // generation that was read.
        val bias = promptProvider
            ?.takeIf { source.isNotBlank() }
            ?.invoke(source)
            ?.takeIf { it.terms.isNotEmpty() }
            ?: return ChunkBiasSelection(null, sourceGeneration)
        recordPromptTermsUsed(bias.terms)
        BiasLog.log("chunk bias promptTerms=${bias.terms}")
        return ChunkBiasSelection(bias, sourceGeneration)
    }

    private fun recordCompleted(sequence: Int, text: String) {
        synchronized(lock) {
            // put() returns null only for a sequence not seen before, so the generation counts
            // distinct completed chunks. A repeated completion of the same sequence does not bump
            // it.
            if (completedTexts.put(sequence, text) == null) {
                durablePromptSourceGeneration += 1
            }
        }
    }

    private data class ChunkTaskRecord(
        val sequence: Int,
        val deferred: Deferred<ChunkOutcome>,
    )

    internal data class ChunkOutcome(
        val sequence: Int,
        val resolution: ChunkResolution,
        val text: String,
    )

    fun append(samples: FloatArray) {
        /**
         * The finished check and the segmenter call share one lock, so samples appended after
         * finish() are dropped. Enqueueing happens under the same lock.
         */
        synchronized(lock) {
            if (!finished) enqueue(segmenter.append(samples))
        }
    }

    /**
     * Seeds this session from the recovered durable plan; must be the first
     * feed, before finish. Every plan entry is enqueued in plan order, either
     * as its recorded no-speech resolution or as a slice of [samples]. When the
     * plan covers the whole stream no live segmenter runs; else the live
     * segmenter resumes from the last entry's end minus its overlap carry.
     * [samples] must be the plan-coordinate stream prefix.
     */
    fun appendForRecovery(samples: FloatArray) {
        val plan = recoveredPlan
        if (plan == null || plan.entries.isEmpty()) {
            append(samples)
            return
        }
        plan.validateAgainst(samples.size, parameters, chunkingRecipeVersion)
        val last = plan.entries.last()
        // The stream is complete either when the plan was sealed, or when its last entry ends
        // exactly at the supplied sample count.
        val sealed = plan.sealedTotalSamples != null ||
            last.endSampleExclusive == samples.size.toLong()
        synchronized(lock) {
            check(!finished) { "appendForRecovery after finish" }
            // Any earlier append would already have created tasks, so an empty task list shows
            // that this is the first feed.
            check(tasks.isEmpty()) { "appendForRecovery must be the first feed" }
            if (sealed) plannedComplete = true
        }
        for (entry in plan.entries) {
            if (durableRecipeEnabled) {
                // The plan entry is enqueued before its task exists, matching the ordering rule in
                // enqueue.
                durableCheckpointSink?.enqueuePlannedChunk(entry)
            }
            when (entry.resolution) {
                "gateNoSpeech" -> enqueueResolved(entry.sequence, ChunkResolution.GATE_NO_SPEECH)
                "filteredNoSpeech" -> enqueueResolved(entry.sequence, ChunkResolution.FILTERED_NO_SPEECH)
                else -> enqueue(
                    listOf(
                        AudioChunk(
                            sequence = entry.sequence,
                            samples = samples.copyOfRange(
                                entry.startSample.toInt(),
                                entry.endSampleExclusive.toInt(),
                            ),
                            startTime = entry.startSample.toDouble() / parameters.sampleRate,
                            duration = (entry.endSampleExclusive - entry.startSample)
                                .toDouble() / parameters.sampleRate,
                            forced = entry.forced,
                        ),
                    ),
                    recordPlan = false,
                )
            }
        }
        if (sealed) {
            // A plan that covers the whole stream but was never sealed gets its seal now.
            if (durableRecipeEnabled && plan.sealedTotalSamples == null) {
                durableCheckpointSink?.enqueueChunkPlanSeal(samples.size.toLong())
            }
            return
        }
        // The live segmenter restarts inside the last chunk so its overlap is reproduced. For
        // example, end 160000 with carry 8000 resumes at 152000.
        val resumeStart = (last.endSampleExclusive - last.overlapCarrySamples).toInt()
        synchronized(lock) {
            segmenter = RealtimeAudioSegmenter(
                parameters = parameters,
                initialSequence = last.sequence + 1,
                startSample = resumeStart.toLong(),
                initialOverlapSamples = last.overlapCarrySamples,
                recipeVersion = chunkingRecipeVersion,
            )
        }
        // The segmenter was constructed with startSample = resumeStart, so this tail slice lines
        // up with plan coordinates.
        append(samples.copyOfRange(resumeStart, samples.size))
    }

    suspend fun finish(): ChunkedTranscriptionResult {
        try {
            val finalChunks = synchronized(lock) {
                // A second finish() produces no final chunks.
                if (finished) {
                    emptyList()
                } else {
                    finished = true
                    // When the recovered plan already covers the stream, the segmenter is never
                    // finished, so it cannot emit extra chunks.
                    if (plannedComplete) emptyList() else segmenter.finish()
                }
            }
            enqueue(finalChunks)
            val sealAt = synchronized(lock) {
                // Seal only a plan that this live segmenter actually produced chunks for.
                if (durableRecipeEnabled && !plannedComplete && segmenter.hasEmittedChunks) {
                    segmenter.totalSampleCount
                } else {
                    null
                }
            }
            if (sealAt != null) {
                durableCheckpointSink?.enqueueChunkPlanSeal(sealAt)
            }
            // The snapshot is taken after the final chunks are enqueued, so it includes them.
            val submitted = synchronized(lock) { tasks.toList() }
            val emittedTextChunks = mutableListOf<ChunkOutcome>()
            var gateDropped = 0
            var filterDropped = 0
            for (record in submitted) {
                // Checked between awaits so a cancelled caller stops waiting promptly.
                currentCoroutineContext().ensureActive()
                // await() rethrows a task's failure, such as a ProtocolConflict, which aborts the
                // whole result.
                val outcome = record.deferred.await()
                when (outcome.resolution) {
                    ChunkResolution.COMPLETED -> emittedTextChunks.add(outcome)
                    ChunkResolution.GATE_NO_SPEECH -> gateDropped++
                    ChunkResolution.FILTERED_NO_SPEECH -> filterDropped++
                }
            }
            // Outcomes are re-sorted by sequence rather than relying on the order of the tasks
            // list.
            val orderedTexts = emittedTextChunks
                .sortedBy { it.sequence }
                .map { it.text }
            return ChunkedTranscriptionResult(
                text = ChunkTranscriptAssembler.join(orderedTexts),
                processedChunks = submitted.size,
                droppedChunks = gateDropped + filterDropped,
                detectedLanguage = synchronized(lock) { detectedLanguage },
                gateDropped = gateDropped,
                filterDropped = filterDropped,
            )
        } finally {
            // The scope is cancelled on every exit, so no task from this session outlives
            // finish().
            scope.cancel()
        }
    }

    fun cancel() {
        val submitted = synchronized(lock) { tasks.toList() }
        submitted.forEach { it.deferred.cancel() }
        scope.cancel()
    }

    suspend fun cancelAndJoin() {
        val submitted = synchronized(lock) { tasks.toList() }
        submitted.forEach { it.deferred.cancel() }
        scope.cancel()
        // Waits for the cancelled tasks to actually end, not just for the cancel request.
        submitted.map { it.deferred }.joinAll()
        // Also waits for any remaining children of the scope's job.
        scope.coroutineContext[Job]?.join()
    }

    private fun enqueue(
        chunks: List<AudioChunk>,
        recordPlan: Boolean = true,
    ) {
        if (chunks.isEmpty()) return
        timingTrace?.mark(TakeTimingTrace.Stage.CHUNK_READY)
        chunks.forEach { chunk ->
            timingTrace?.markChunk(
                chunk.sequence,
                TakeTimingTrace.ChunkStage.READY,
            )
        }
        // Plan entries are enqueued BEFORE the chunk task exists, so a task can
        // never reference a sequence absent from the durable plan. Replayed
        // chunks (recordPlan=false) had their entries enqueued by appendForRecovery.
        if (recordPlan && durableRecipeEnabled) {
            // The overlap carry is capped in samples. For example, 0.5 s at 16000 Hz gives 8000,
            // and a chunk shorter than that carries its whole length.
            val overlapCap = (parameters.overlapSeconds * parameters.sampleRate).toInt()
            chunks.forEach { chunk ->
                val start = Math.rint(
                    chunk.startTime * parameters.sampleRate,
                ).toLong()
                durableCheckpointSink?.enqueuePlannedChunk(
                    DurableChunkPlanEntry(
                        sequence = chunk.sequence,
                        startSample = start,
                        endSampleExclusive = start + chunk.samples.size,
                        sampleRate = parameters.sampleRate,
                        forced = chunk.forced,
                        overlapCarrySamples = minOf(overlapCap, chunk.samples.size),
                    ),
                )
            }
        }
        // makeTask starts each async task immediately, before the records are published to tasks.
        val newTasks = chunks.map { chunk ->
            ChunkTaskRecord(
                sequence = chunk.sequence,
                deferred = makeTask(chunk),
            )
        }
        synchronized(lock) {
            tasks.addAll(newTasks)
        }
    }

    private fun enqueueResolved(sequence: Int, resolution: ChunkResolution) {
        // The deferred is already completed, so no transcription runs for a recorded no-speech
        // entry.
        val deferred = CompletableDeferred(
            ChunkOutcome(sequence, resolution, ""),
        )
        synchronized(lock) {
            tasks.add(ChunkTaskRecord(sequence, deferred))
        }
    }

    private fun recordResolution(sequence: Int, resolution: ChunkResolution) {
        if (!durableRecipeEnabled) return
        durableCheckpointSink?.enqueueChunkResolution(
            sequence,
            when (resolution) {
                ChunkResolution.COMPLETED -> "completed"
                ChunkResolution.GATE_NO_SPEECH -> "gateNoSpeech"
                ChunkResolution.FILTERED_NO_SPEECH -> "filteredNoSpeech"
            },
        )
    }

    private fun makeTask(chunk: AudioChunk): Deferred<ChunkOutcome> = scope.async {
        currentCoroutineContext().ensureActive()
        timingTrace?.mark(TakeTimingTrace.Stage.CHUNK_ASR_TASK_START)
        timingTrace?.markChunk(
            chunk.sequence,
            TakeTimingTrace.ChunkStage.ASR_TASK_START,
        )
        // The speech gate and WAV encoding use the normalized copy, while the durable range uses
        // the raw slice length. Both have the same sample count.
        val chunkSamples = AudioNormalize.normalized(chunk.samples)
        // This must round exactly as the plan entry in enqueue does. Otherwise the recovered range
        // check below would see a mismatch for the same chunk.
        val chunkStartSample = Math.rint(chunk.startTime * parameters.sampleRate).toLong()
        val durableRange = DurableChunkRange(
            sequence = chunk.sequence,
            startSample = chunkStartSample,
            endSampleExclusive = chunkStartSample + chunk.samples.size,
            sampleRate = parameters.sampleRate,
        )
        // Recovered primary request for this chunk (recovery only). When present,
        // its stored prompt and operation kind are reused instead of selecting new ones.
        val recovered = if (durableRecipeEnabled) {
            durableCheckpointSink?.recoveredChunkPrimaryRequest(
                chunk.sequence,
                manualRetryGeneration,
            )
        } else {
            null
        }
        // The recovered request's range must match the regenerated one.
        recovered?.metadata?.chunkRange?.let { persisted ->
            if (persisted != durableRange) {
                DurableDiagnosticsLog.event(
                    "chunkReplayRangeMismatch",
                    mapOf(
                        "seq" to chunk.sequence,
                        "persistedStart" to persisted.startSample,
                        "persistedEnd" to persisted.endSampleExclusive,
                        "regenStart" to durableRange.startSample,
                        "regenEnd" to durableRange.endSampleExclusive,
                        "rate" to durableRange.sampleRate,
                    ),
                )
                throw DictateException.ProtocolConflict(
                    "durable chunk ${chunk.sequence} replay range mismatch — " +
                        "plan/journal integrity conflict",
                )
            }
        }
        if (!AudioGate.hasSpeech(chunkSamples)) {
            if (recovered != null) {
                // A recovered request means this chunk passed the gate before;
                // a silent slice now is an integrity conflict, not a dropped chunk.
                DurableDiagnosticsLog.event(
                    "chunkReplayGateConflict",
                    mapOf("seq" to chunk.sequence),
                )
                throw DictateException.ProtocolConflict(
                    "durable chunk ${chunk.sequence} passed the live gate but " +
                        "its recovered slice did not — journal integrity conflict",
                )
            }
            recordResolution(chunk.sequence, ChunkResolution.GATE_NO_SPEECH)
            return@async ChunkOutcome(chunk.sequence, ChunkResolution.GATE_NO_SPEECH, "")
        }
        val wav = WavEncoder.encode(
            chunkSamples,
            parameters.sampleRate,
        )
        // A recovered request reuses its stored prompt, terms and source generation. The
        // generation falls back to 0 when the stored operation kind does not yield one.
        val selection = if (recovered != null) {
            val replayed = recovered.metadata
            val terms = replayed.promptTerms
            recordPromptTermsUsed(terms)
            ChunkBiasSelection(
                bias = replayed.prompt?.let { ChunkBiasPrompt(terms, it) },
                durableSourceGeneration =
                    AsrOperationKinds.durableChunkSourceGeneration(
                        recovered.identity.operationKind,
                    ) ?: 0,
            )
        } else {
            nextBiasPrompt()
        }
        val bias = selection.bias
        val primaryBaseKind = if (!durableRecipeEnabled) {
            AsrOperationKinds.chunkPrimary(chunk.sequence, bias != null)
        } else {
            AsrOperationKinds.durableChunkPrimary(
                sequence = chunk.sequence,
                chunkRecipeVersion = chunkingRecipeVersion,
                sourceGeneration = selection.durableSourceGeneration,
                promptText = bias?.prompt,
                promptTerms = bias?.terms.orEmpty(),
            )
        }
        // A recovered operation kind is reused verbatim. A fresh one is wrapped with the manual
        // retry generation.
        var completedOperationKind = recovered?.identity?.operationKind
            ?: AsrOperationKinds.manualRetry(primaryBaseKind, manualRetryGeneration)
        var transcription = transcribeWithRetry(
            transcriber = transcriber,
            audioWav = wav,
            prompt = bias?.prompt,
            engine = engine,
            retries = transcriptionRetries,
            language = language,
            takeContext = takeContext,
            timingTrace = timingTrace,
            operationKind = completedOperationKind,
            durableCheckpointSink = durableCheckpointSink,
            durableChunkRange = durableRange,
            promptTerms = bias?.terms.orEmpty(),
            replayRequest = recovered,
        )

        // Bias-density guard: when a bias prompt was used and the slice's text
        // looks too sparse for its speech seconds, re-transcribe the same slice
        // without bias and keep the unbiased result if it is materially denser.
        // A failed re-pass keeps the biased result.
        if (bias != null) {
            // The density check runs only when a bias prompt was actually sent.
            val spokenSeconds = AudioGate.speechSeconds(chunkSamples)
            if (BiasDensityGuard.isChunkSuspect(transcription.text, spokenSeconds)) {
                try {
                    val unbiased = transcriber.transcribe(
                        audioWav = wav,
                        opts = TranscriptionOptions(
                            prompt = null,
                            language = language,
                            engine = engine,
                            takeContext = takeContext,
                            operationKind = takeContext?.let {
                                AsrOperationKinds.manualRetry(
                                    if (!durableRecipeEnabled) {
                                        AsrOperationKinds.chunkDensityUnbiased(
                                            chunk.sequence,
                                        )
                                    } else {
                                        AsrOperationKinds.durableChunkDensityUnbiased(
                                            sequence = chunk.sequence,
                                            chunkRecipeVersion = chunkingRecipeVersion,
                                            sourceGeneration = selection.durableSourceGeneration,
                                            promptText = bias.prompt,
                                            promptTerms = bias.terms,
                                        )
                                    },
                                    manualRetryGeneration,
                                )
                            },
                            timingTrace = timingTrace,
                            durableCheckpointSink = durableCheckpointSink,
                            durableChunkRange = durableRange,
                        ),
                    )
                    if (BiasDensityGuard.isMateriallyDenser(unbiased.text, transcription.text)) {
                        BiasLog.log(
                            "chunk ${chunk.sequence} bias REJECTED — collapsed to " +
                                "${BiasDensityGuard.wordCount(transcription.text)}w over " +
                                "${chunk.duration}s; kept unbiased re-pass " +
                                "${BiasDensityGuard.wordCount(unbiased.text)}w",
                        )
                        transcription = unbiased
                        // The checkpoint records the operation kind of the kept re-pass.
                        completedOperationKind = AsrOperationKinds.manualRetry(
                            if (!durableRecipeEnabled) {
                                AsrOperationKinds.chunkDensityUnbiased(chunk.sequence)
                            } else {
                                AsrOperationKinds.durableChunkDensityUnbiased(
                                    sequence = chunk.sequence,
                                    chunkRecipeVersion = chunkingRecipeVersion,
                                    sourceGeneration = selection.durableSourceGeneration,
                                    promptText = bias.prompt,
                                    promptTerms = bias.terms,
                                )
                            },
                            manualRetryGeneration,
                        )
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation must propagate so the take stops.
                    throw cancelled
                } catch (_: Throwable) {
                    // A failed re-pass (incl. an Error) must never take down the
                    // already-good biased primary result.
                }
            }
        }

        // Only the first non-blank detected language is kept. Later chunks cannot overwrite it.
        recordDetectedLanguage(transcription.language)
        val filter = HallucinationFilter.filtered(
            text = transcription.text,
            segments = transcription.segments,
            promptTerms = bias?.terms.orEmpty(),
            chunkDurationSeconds = chunk.duration,
        )
        recordEchoedTerms(filter.echoedPromptTerms)
        // A null filter result is treated the same as empty text, so the chunk resolves as
        // filtered no-speech.
        val text = filter.text?.trim().orEmpty()
        if (text.isEmpty()) {
            recordResolution(chunk.sequence, ChunkResolution.FILTERED_NO_SPEECH)
            return@async ChunkOutcome(chunk.sequence, ChunkResolution.FILTERED_NO_SPEECH, "")
        }
        // Checkpoint callback runs before the sequence is recorded as completed.
        onChunkCompleted?.invoke(
            CompletedChunkCheckpoint(
                sequence = chunk.sequence,
                operationKind = completedOperationKind,
                text = text,
                range = durableRange,
            ),
        )
        // This runs after the checkpoint callback. If the callback throws, the sequence is never
        // recorded as completed and the task fails.
        recordCompleted(chunk.sequence, text)
        recordResolution(chunk.sequence, ChunkResolution.COMPLETED)
        ChunkOutcome(chunk.sequence, ChunkResolution.COMPLETED, text)
    }

    companion object {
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
            durableChunkRange: DurableChunkRange?,
            promptTerms: List<String>,
            replayRequest: PreparedDurableAsrRequest?,
        ): Transcription {
            // This placeholder is thrown only if the loop ends without returning. On the
            // take-context path, every failure that is not retried is rethrown directly instead.
            var lastErr: Throwable = DictateException.Network("unknown")
            // Takes with a take context allow at most one retry.
            val maxRetries = if (takeContext == null) retries else minOf(1, retries)
            // The range is inclusive, so attempt 0 is the first try and maxRetries + 1 attempts
            // run in total.
            for (attempt in 0..maxRetries) {
                try {
                    // Takes with a take context keep the prompt on every attempt;
                    // other takes drop it on retries.
                    val attemptPrompt =
                        if (takeContext == null && attempt > 0) null else prompt
                    if (takeContext == null && attempt > 0 && prompt != null) {
                        BiasLog.log("chunk retry attempt $attempt: bias prompt dropped")
                    }
                    val opts = TranscriptionOptions(
                        prompt = attemptPrompt,
                        language = language,
                        engine = engine,
                        takeContext = takeContext,
                        operationKind = if (takeContext == null) null else operationKind,
                        timingTrace = timingTrace,
                        durableCheckpointSink = durableCheckpointSink,
                        durableChunkRange = if (takeContext == null) {
                            null
                        } else {
                            durableChunkRange
                        },
                        durableChunkPromptTerms = if (takeContext == null) {
                            emptyList()
                        } else {
                            promptTerms
                        },
                        replayRequest = replayRequest,
                    )
                    return transcriber.transcribe(audioWav, opts)
                } catch (e: Throwable) {
                    // Cancellation is rethrown before any classification, so a stopped take is
                    // never counted or delayed as a retryable failure.
                    if (e is CancellationException) throw e
                    if (takeContext != null) {
                        val decision = AsrRetryPolicy.classify(e)
                        // A retryable error on the final attempt is rethrown as is, not wrapped or
                        // replaced by lastErr.
                        if (decision is AsrRetryPolicy.Decision.Retryable && attempt < maxRetries) {
                            val delayMs = AsrRetryPolicy.foregroundDelayMs(
                                decision,
                                retryNumber = attempt + 1,
                            )
                            // A null delay means the policy allows no retry at this retry number,
                            // so the error propagates immediately.
                            if (delayMs != null) {
                                lastErr = e
                                delay(delayMs)
                            } else {
                                throw e
                            }
                        } else {
                            throw e
                        }
                    } else if (e is DictateException &&
                        (e is DictateException.Network ||
                            (e is DictateException.Http && e.status in 500..599) ||
                            e == DictateException.Timeout)
                    ) {
                        lastErr = e
                    } else {
                        throw e
                    }
                }
            }
            throw lastErr
        }
    }
}
