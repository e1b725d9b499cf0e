package com.telrivio.core

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Drain a [ChunkedTranscriptionSession] and emit the post-processed transcript. Falls back to the
 * single-shot [run] on the full WAV when the session yields no result, or when finishing fails and
 * no completed chunks can be kept for a retry.
 *
 * @param languages Candidate language codes; together with the detected language they decide the
 *   language used for post-processing.
 */
internal fun DictationPipeline.runChunked(
    takeContext: AsrTakeContext?,
    session: ChunkedTranscriptionSession,
    languages: List<String>,
    snapshot: DictionarySnapshot,
    enhanceEnabled: Boolean,
    mode: FormattingMode,
    context: DestinationContext,
    romanize: Boolean,
    fallbackAudioWav: ByteArray,
    lastPartial: String,
    engine: TranscriptionEngine,
    timingTrace: TakeTimingTrace?,
    durableCheckpointSink: DurableAsrCheckpointSink?,
    manualRetryGeneration: Int
): Flow<PipelineEvent> = flow {
    // A random id keeps the latency log keyed when there is no take context.
    val asrTakeId = takeContext?.takeId ?: UUID.randomUUID().toString()
    val tStart = System.nanoTime()
    var forwardingSingleShot = false
    try {
        val chunkedResult = try {
            session.finish()
        } catch (ce: CancellationException) {
            // Cancellation must not be treated as a finish failure, which would start the
            // single-shot fallback.
            throw ce
        } catch (t: Throwable) {
            DurableDiagnosticsLog.event(
                event = "chunkedFinishThrew",
                fields = mapOf(
                    "take" to takeContext?.takeId,
                    "completed" to session.completedChunkCount,
                    "scheduled" to session.scheduledChunkCount
                ),
                throwable = t
            )
            if (takeContext != null) {
                val classification = AsrRetryPolicy.classify(t)
                // A non-retryable error is rethrown after stopping the session, and the outer
                // catch reports it as Failed.
                if (classification !is AsrRetryPolicy.Decision.Retryable) {
                    session.cancelAndJoin()
                    throw t
                }
                // Keep the completed chunks and queue the take for a retry.
                if (session.completedChunkCount > 0) {
                    session.cancelAndJoin()
                    emit(PipelineEvent.QueuedForRetry(
                        completedChunks = session.completedChunkCount,
                        totalChunks = session.scheduledChunkCount
                    ))
                    return@flow
                }
            }
            // Fall back to single-shot with the full WAV.
            forwardingSingleShot = true
            // Workers are stopped and joined before the full WAV is transcribed again. The finally
            // block only cancels, without joining.
            if (takeContext != null) session.cancelAndJoin()
            run(
                fallbackAudioWav, snapshot, lastPartial, mode, engine, enhanceEnabled,
                context, languages, romanize, takeContext, timingTrace,
                durableCheckpointSink, location = "fallback",
                manualRetryGeneration = manualRetryGeneration
            ).collect { emit(it) }
            return@flow
        }
        if (chunkedResult == null) {
            forwardingSingleShot = true
            if (takeContext != null) session.cancelAndJoin()
            run(
                fallbackAudioWav, snapshot, lastPartial, mode, engine, enhanceEnabled,
                context, languages, romanize, takeContext, timingTrace,
                durableCheckpointSink, location = "fallback",
                manualRetryGeneration = manualRetryGeneration
            ).collect { emit(it) }
            return@flow
        }
        if (takeContext != null && chunkedResult.droppedChunkCount > 0) {
            DurableDiagnosticsLog.event(
                event = "chunkedDropsResolvedLocally",
                fields = mapOf(
                    "take" to takeContext.takeId,
                    "completed" to session.completedChunkCount,
                    "chunks" to chunkedResult.chunkCount,
                    "gateNoSpeech" to chunkedResult.gateNoSpeechChunkCount,
                    "filteredNoSpeech" to chunkedResult.filteredNoSpeechChunkCount,
                    "allResolvedLocally" to chunkedResult.allDropsResolvedLocally
                )
            )
        }
        val transcript = chunkedResult.rawTranscript.trim()
        // A whitespace-only transcript ends as NoSpeech, skipping post-processing and the latency
        // log.
        if (transcript.isEmpty()) {
            emit(PipelineEvent.NoSpeech)
            return@flow
        }
        val chunkedLangEffective = DictationPipeline.resolveChunkedLanguage(languages, chunkedResult.detectedLanguage)
        val chunkedPromptBiasTerms = session.biasPromptTermsUsed
        BiasLog.log("tier=chunked promptTerms=$chunkedPromptBiasTerms")
        // ASR time ends here, so post-processing time is the difference. For example, asr=1200 and
        // total=1500 give post=300ms.
        val asrMs = (System.nanoTime() - tStart) / 1_000_000
        emitPostTranscription(
            initialDraft = transcript,
            dict = snapshot.dictionary,
            enhanceEnabled = enhanceEnabled,
            mode = mode,
            finalAsrTransport = "chunked",
            finalAsrPromptBiasTerms = chunkedPromptBiasTerms,
            promptEchoTermsObserved = session.promptEchoTermsObserved,
            destinationContext = context,
            cloudLanguage = chunkedLangEffective,
            romanize = romanize,
            takeId = asrTakeId
        )
        val totalMs = (System.nanoTime() - tStart) / 1_000_000
        LatencyLog.log("take=$asrTakeId asr=${asrMs}ms post=${totalMs - asrMs}ms total=${totalMs}ms tier=chunked")
    } catch (ce: CancellationException) {
        // Rethrown so that cancellation never becomes a fallback or a Failed event.
        throw ce
    } catch (t: Throwable) {
        // Once forwarding to the single-shot run, its errors propagate unchanged and no Failed
        // event is added here.
        if (forwardingSingleShot) throw t
        emit(PipelineEvent.Failed(t.message ?: t.toString()))
        throw t
    } finally {
        // This runs on every exit, including early returns and the retry queue, so no chunk work
        // outlives this flow.
        session.cancel()
    }
}
