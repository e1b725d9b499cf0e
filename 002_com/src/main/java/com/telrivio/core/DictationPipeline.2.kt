/*
 * Turns dictated text into a flow of pipeline events, either from text that was already
 * transcribed or from a chunked transcription session. Both paths end in emitPostTranscription,
 * which receives the dictionary, formatting mode, language and destination settings. The class
 * holds only the transcriber, the dictionary applier and a retry count; each call reads its
 * dictionary from the snapshot it is given. A caller builds a session with makeChunkedSession,
 * feeds it audio, then collects runChunked with that same session and a WAV of the whole take as
 * fallback.
 */
package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * transcriptionRetries is passed unchanged to every session that makeChunkedSession builds.
 */
@StabilityInferred(parameters = 0)
class DictationPipeline(
    private val transcriber: TranscriptionProvider,
    private val applier: DictionaryApplier,
    private val transcriptionRetries: Int,
) {
    /**
     * A cold flow, so nothing runs until it is collected. There is no transcription step: the raw
     * text goes straight to post-processing, labelled "sonioxContextFree" and given an empty
     * target-language list.
     */
    fun runPretranscribed(
        raw: String,
        snapshot: DictionarySnapshot,
        enhanceEnabled: Boolean = true,
        mode: FormattingMode = FormattingMode.POLISHED,
        context: DestinationContext? = null,
        effectiveLanguage: String = "en",
        romanize: Boolean = false,
        takeId: String? = null,
        reinforcementExcludedTerms: List<String> = emptyList(),
        sonioxSession: SonioxSessionRef? = null,
        onSonioxComplete: ((messageCorrection: String, sessionLabel: String) -> Unit)? = null,
        openingCheck: (() -> OpeningCheckAttachment?)? = null,
    ): Flow<PipelineEvent> = flow {
            try {
                emitPostTranscription(
                    raw = raw,
                    dictionary = snapshot.dictionary,
                    enhanceEnabled = enhanceEnabled,
                    mode = mode,
                    inputMethod = "sonioxContextFree",
                    targetLanguageCodes = emptyList(),
                    contextTerms = reinforcementExcludedTerms,
                    context = context,
                    effectiveLanguage = effectiveLanguage,
                    romanize = romanize,
                    takeId = takeId,
                    sonioxSession = sonioxSession,
                    onSonioxComplete = onSonioxComplete,
                    openingCheck = openingCheck,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown untouched so that it is never reported as a Failed
                // event.
                throw e
            } catch (e: Throwable) {
                emit(PipelineEvent.Failed(e.message ?: e.toString()))
                // The collector first receives Failed, built from the message or from toString
                // when the message is null, and then the same exception, so both event consumers
                // and the exception path see the failure.
                throw e
            }
    }

    /**
     * Builds a session that shares this pipeline's transcriber and retry count and, when biasing
     * is allowed, a bias prompt built from the dictionary. For example, ["en","es"] gives biasing
     * on and no hint. A single code that isEnglishLang rejects gives biasing off and that code as
     * the hint. An empty list gives biasing on and no hint.
     */
    fun makeChunkedSession(
        snapshot: DictionarySnapshot,
        engine: TranscriptionEngine = TranscriptionEngine.GROQ,
        parameters: ChunkedTranscriptionParameters = ChunkedTranscriptionParameters.DEFAULT,
        languages: List<String> = listOf("en"),
        romanize: Boolean = false,
        takeContext: AsrTakeContext? = null,
        timingTrace: TakeTimingTrace? = null,
        durableCheckpointSink: DurableAsrCheckpointSink? = null,
        onChunkCompleted: (suspend (CompletedChunkCheckpoint) -> Unit)? = null,
        manualRetryGeneration: Int = 0,
        chunkingRecipeVersion: Int = 2,
        recoveredPlan: DurableChunkPlan? = null,
        takeId: String? = null,
    ): ChunkedTranscriptionSession {
        // The bias lambda captures these locals, so every chunk uses the dictionary read when the
        // session was created.
        val applier = this.applier
        val dict = snapshot.dictionary
        // Dictionary biasing is skipped when exactly one non-English language is pinned.
        val singlePinnedNonEnglish =
            languages.size == 1 && !isEnglishLang(languages.single())
        val biasEnabled = !singlePinnedNonEnglish
        // A hint language is set only when exactly one language is given; with zero or several it
        // stays null.
        val hintLanguage = languages.takeIf { it.size == 1 }?.single()
        return ChunkedTranscriptionSession(
            transcriber = transcriber,
            engine = engine,
            biasProvider =
                if (biasEnabled) { accumulatedText ->
                    chunkBiasPrompt(applier, dict, accumulatedText)
                } else {
                    // With a null provider the session transcribes chunks with no dictionary bias
                    // prompt.
                    null
                },
            parameters = parameters,
            retries = transcriptionRetries,
            hintLanguage = hintLanguage,
            takeContext = takeContext,
            timingTrace = timingTrace,
            durableCheckpointSink = durableCheckpointSink,
            onChunkCompleted = onChunkCompleted,
            manualRetryGeneration = manualRetryGeneration,
            chunkingRecipeVersion = chunkingRecipeVersion,
            recoveredPlan = recoveredPlan,
            takeId = takeId,
        )
    }

    /**
     * Has three outcomes. On a normal finish, Progress events are followed by post-processing of
     * the stitched text. If finish fails with anything other than cancellation, the flow emits one
     * Failed event and completes. If finish is cancelled, the flow transcribes fallbackAudioWav
     * again and then propagates the cancellation.
     */
    fun runChunked(
        session: ChunkedTranscriptionSession,
        fallbackAudioWav: ByteArray,
        snapshot: DictionarySnapshot,
        lastPartial: String = "",
        enhanceEnabled: Boolean = true,
        mode: FormattingMode = FormattingMode.POLISHED,
        engine: TranscriptionEngine = TranscriptionEngine.GROQ,
        context: DestinationContext? = null,
        languages: List<String> = listOf("en"),
        romanize: Boolean = false,
        takeContext: AsrTakeContext? = null,
        timingTrace: TakeTimingTrace? = null,
        durableCheckpointSink: DurableAsrCheckpointSink? = null,
        manualRetryGeneration: Int = 0,
        takeId: String? = null,
    ): Flow<PipelineEvent> = flow {
        // Records whether any emitPostTranscription call reported emitting. Each call's result is
        // OR-ed in, so once the flag is true it stays true.
        var emittedEvent = false
        try {
            val result =
                try {
                    // Each progress callback from the session is emitted as a Progress event from
                    // inside this flow.
                    session.finish(
                        fallbackAudioWav = fallbackAudioWav,
                        onProgress = { accumulated, current ->
                            emit(PipelineEvent.Progress(current, accumulated))
                        },
                    )
                } catch (e: CancellationException) {
                    try {
                        // Running under NonCancellable lets the fallback transcription and its
                        // events finish even though the collecting coroutine is already cancelled.
                        withContext(NonCancellable) {
                            transcribeAndEmit(
                                snapshot = snapshot,
                                fallbackAudioWav = fallbackAudioWav,
                                engine = engine,
                                takeContext = takeContext,
                                timingTrace = timingTrace,
                                durableCheckpointSink = durableCheckpointSink,
                                manualRetryGeneration = manualRetryGeneration,
                                finalStage = "durableCheckpointFallback",
                                source = TranscriptSource.FINAL_CHUNK_STITCH,
                                emitTranscription = { _, raw ->
                                    emittedEvent =
                                        emitPostTranscription(
                                            raw = raw,
                                            dictionary = snapshot.dictionary,
                                            enhanceEnabled = enhanceEnabled,
                                            mode = mode,
                                            inputMethod = "sonioxContextBiased",
                                            targetLanguageCodes = languages,
                                            context = context,
                                            effectiveLanguage = languages.firstOrNull() ?: "en",
                                            romanize = romanize,
                                            takeId = takeId,
                                            sonioxSession = null,
                                            onSonioxComplete = null,
                                            openingCheck = null,
                                        ) ||
                                            emittedEvent
                                },
                                diagnosticSuffix = "_after_cancellation",
                                diagnosticResolvedFlag = "durable_checkpoint_fallback_recovery",
                            )
                        }
                    } catch (fallbackError: Throwable) {
                        // The fallback error is kept as a suppressed exception, so the original
                        // cancellation is still the exception that is thrown.
                        e.addSuppressed(fallbackError)
                    }
                    // The cancellation is always rethrown here; the outer catch decides whether it
                    // reaches the collector.
                    throw e
                } catch (e: Throwable) {
                    // A null message becomes an empty string. return@flow ends the flow normally,
                    // without rethrowing.
                    emit(PipelineEvent.Failed(e.message.orEmpty()))
                    return@flow
                }
            // Stitched labelling applies when there is more than one chunk or when the source is
            // CHUNK_STITCH. For example, chunkCount 1 with source CHUNK_STITCH gives
            // "sonioxChunkStitch", while chunkCount 1 with any other source gives
            // "sonioxContextBiased".
            emittedEvent =
                emitPostTranscription(
                    raw = result.text,
                    dictionary = snapshot.dictionary,
                    enhanceEnabled = enhanceEnabled,
                    mode = mode,
                    inputMethod =
                        if (result.chunkCount > 1 || result.transcriptSource == TranscriptSource.CHUNK_STITCH) {
                            "sonioxChunkStitch"
                        } else {
                            "sonioxContextBiased"
                        },
                    targetLanguageCodes = languages,
                    context = context,
                    effectiveLanguage = languages.firstOrNull() ?: "en",
                    romanize = romanize,
                    takeId = takeId,
                    sonioxSession = null,
                    onSonioxComplete = null,
                    openingCheck = null,
                ) ||
                    emittedEvent
        } catch (e: CancellationException) {
            // When the fallback or the final post-processing has already emitted, the cancellation
            // is swallowed and the flow completes with that result; otherwise the cancellation
            // goes on to the collector.
            if (!emittedEvent) {
                throw e
            }
        }
    }

}
