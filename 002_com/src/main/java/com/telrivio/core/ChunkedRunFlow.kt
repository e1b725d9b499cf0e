package com.telrivio.core

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Carries everything one chunked take needs to finish. That is the session holding the chunk
 * results, plus every input that pipeline.run needs to transcribe the whole-take WAV if the
 * chunked path cannot produce a result.
 */
private class ChunkedRunFlow(
    private val takeContext: AsrTakeContext?,
    private val takeId: String?,
    private val session: ChunkedTranscriptionSession,
    private val languages: List<String>,
    private val pipeline: DictationPipeline,
    private val snapshot: DictionarySnapshot,
    private val enhanceEnabled: Boolean,
    private val mode: FormattingMode,
    private val context: DestinationContext?,
    private val romanize: Boolean,
    private val fallbackAudioWav: ByteArray,
    private val lastPartial: String?,
    private val engine: TranscriptionEngine?,
    private val timingTrace: TakeTimingTrace?,
    private val durableCheckpointSink: DurableAsrCheckpointSink?,
    private val manualRetryGeneration: Int,
) {
/**
 * Waits for the session to finish, then ends in one of four ways: post-transcription events,
 * NoSpeech, QueuedForRetry, or a hand-off to single-shot. The finally block cancels the session on
 * every exit path.
 */
suspend fun collect(collector: FlowCollector<PipelineEvent>) {
    // Prefers the take context's id, then the explicit id, then a fresh UUID, so the log lines and
    // the fallback run all share one id.
    val resolvedTakeId = takeContext?.takeId ?: takeId ?: UUID.randomUUID().toString()
    // Timer for the chunked LatencyLog line.
    val tStart = System.nanoTime()
    // Once single-shot is running it reports its own terminal events;
    // the catch below must not add a second Failed.
    var forwardingFallback = false

    // Sets the flag before any work starts, so a failure inside the fallback is not reported a
    // second time as Failed by the outer catch.
    suspend fun runSingleShot() {
        forwardingFallback = true
        // With a live take context, cancel queued chunk work before the
        // whole-take fallback.
        if (takeContext != null) {
            session.cancelAndJoin()
        }
        val singleShot = pipeline.run(
            fallbackAudioWav,
            snapshot,
            lastPartial,
            mode,
            engine,
            enhanceEnabled,
            context,
            languages,
            romanize,
            takeContext,
            timingTrace,
            durableCheckpointSink,
            "fallback",
            manualRetryGeneration,
            resolvedTakeId,
        )
        // Forwards every single-shot event unchanged, including its terminal ones.
        singleShot.collect { event -> collector.emit(event) }
    }

    try {
        val finishResult = try {
            session.finish()
        } catch (cancellation: CancellationException) {
            // Rethrows cancellation so that it is never mistaken for a finish failure and never
            // triggers the fallback.
            throw cancellation
        } catch (error: Throwable) {
            DurableDiagnosticsLog.event(
                "chunkedFinishThrew",
                mapOf(
                    "take" to takeContext?.takeId,
                    "completed" to session.completedChunkCount,
                    "scheduled" to session.scheduledChunkCount,
                ),
                error,
            )
            // Only a live take context consults the retry policy. Without one, any finish error
            // goes straight to single-shot.
            if (takeContext != null) {
                val decision = AsrRetryPolicy.classify(error)
                if (decision !is AsrRetryPolicy.Decision.Retryable) {
                    session.cancelAndJoin()
                    // The flag is still false here, so the outer catch emits Failed before it
                    // rethrows.
                    throw error
                }
                // Keeps partial progress instead of re-running the whole take. For example, with 3
                // of 5 chunks done, this emits QueuedForRetry(3, 5). If no chunk has completed, it
                // falls through to single-shot.
                if (session.completedChunkCount > 0) {
                    session.cancelAndJoin()
                    collector.emit(
                        PipelineEvent.QueuedForRetry(
                            session.completedChunkCount,
                            session.scheduledChunkCount,
                        ),
                    )
                    return
                }
            }
            runSingleShot()
            return
        }

        // A null result means there is no chunked transcript, so the whole take is transcribed in
        // one pass instead.
        if (finishResult == null) {
            runSingleShot()
            return
        }

        // This block only logs diagnostics; the flow continues the same way whether or not chunks
        // were dropped.
        if (takeContext != null && finishResult.droppedChunkCount > 0) {
            DurableDiagnosticsLog.event(
                "chunkedDropsResolvedLocally",
                mapOf(
                    "take" to takeContext.takeId,
                    "completed" to session.completedChunkCount,
                    "chunks" to finishResult.chunkCount,
                    "gateNoSpeech" to finishResult.gateNoSpeechChunkCount,
                    "filteredNoSpeech" to finishResult.filteredNoSpeechChunkCount,
                    "allResolvedLocally" to finishResult.allDropsResolvedLocally,
                ),
            )
        }

        // Trimming makes a whitespace-only transcript count as no speech.
        val rawTranscript = finishResult.rawTranscript.trim()
        if (rawTranscript.isEmpty()) {
            collector.emit(PipelineEvent.NoSpeech)
            return
        }

        val resolvedLanguage = DictationPipeline.resolveChunkedLanguage(languages, finishResult.detectedLanguage)
        // Log the bias prompt terms used across the whole take.
        val promptTerms = session.biasPromptTermsUsed
        BiasLog.log(
            "tier=chunked promptTerms=$promptTerms",
        )
        // Measures the ASR phase, from the start of collect up to the end of finish, before
        // post-processing begins.
        val finishMs = (System.nanoTime() - tStart) / 1_000_000
        // Brings the pipeline's emitPostTranscription extension on the collector into scope.
        with(pipeline) {
            collector.emitPostTranscription(
                rawText = rawTranscript,
                dictionary = snapshot.dictionary,
                enhanceEnabled = enhanceEnabled,
                mode = mode,
                telemetryTier = "chunked",
                promptTermsUsed = promptTerms,
                promptEchoTermsObserved = session.promptEchoTermsObserved,
                context = context,
                resolvedLanguage = resolvedLanguage,
                romanize = romanize,
                takeId = resolvedTakeId,
            )
        }
        // The post-processing time is derived by subtraction. For example, finish at 800ms and
        // total at 1100ms logs post=300ms.
        val totalMs = (System.nanoTime() - tStart) / 1_000_000
        // ASR/post split per take.
        LatencyLog.log(
            "take=$resolvedTakeId asr=${finishMs}ms " +
                "post=${totalMs - finishMs}ms total=${totalMs}ms " +
                "tier=chunked",
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Throwable) {
        // Emits Failed only when single-shot has not started, then rethrows so the caller still
        // sees the error.
        if (!forwardingFallback) {
            collector.emit(PipelineEvent.Failed(error.message ?: error.toString()))
        }
        throw error
    } finally {
        // Runs after a successful finish, an error or a cancellation, including the paths that
        // already called cancelAndJoin.
        session.cancel()
    }
}
}
