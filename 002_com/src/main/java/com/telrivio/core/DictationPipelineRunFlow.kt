/*
 * Runs one dictation take from WAV bytes to pipeline events: it skips silent audio, runs biased
 * transcription, filters hallucinated segments, then passes the surviving text to the
 * post-transcription stage, which emits the final result. Events go to the given collector in
 * order, and NoSpeech, OfflineFallback followed by Completed, or Failed each end a take early.
 * Cancellation passes through untouched. Any other error is emitted as Failed and then rethrown,
 * so the caller gets both the event and the exception. Timing marks and a latency log bracket the
 * ASR and post-processing stages.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun DictationPipeline.runFlow(
    flow: FlowCollector<PipelineEvent>,
    audioWav: ByteArray,
    snapshot: DictionarySnapshot,
    transcriptionEngine: TranscriptionEngine,
    languages: List<String>,
    romanize: Boolean,
    enhanceEnabled: Boolean,
    mode: FormattingMode,
    context: DestinationContext,
    lastPartial: String,
    takeId: String?,
    takeContext: AsrTakeContext?,
    timingTrace: TakeTimingTrace?,
    durableCheckpointSink: DurableAsrCheckpointSink?,
    operationPrefix: String?,
    manualRetryGeneration: Int,
) {
    try {
            // Take id precedence is the take context's id, then the passed takeId, else a random
            // UUID; this id also tags the latency log and the post-transcription stage.
            val resolvedTakeId = takeContext?.takeId ?: takeId ?: java.util.UUID.randomUUID().toString()
            // The resolved id goes into the scope only when there is no take context; otherwise
            // that argument is null.
            val operationScope = DictationPipeline.AsrOperationScope(
                takeContext,
                timingTrace,
                durableCheckpointSink,
                operationPrefix,
                manualRetryGeneration,
                resolvedTakeId.takeIf { takeContext == null },
            )
            // The start time is taken before the speech gate, so asrMs also includes gating and
            // filtering.
            val tStart = System.nanoTime()

            // Audio-level energy gate: don't transcribe empty shots.
            if (!AudioGate.hasSpeech(audioWav)) {
                flow.emit(PipelineEvent.NoSpeech)
                return
            }

            val dict = snapshot.dictionary
            val biased: DictationPipeline.BiasedTranscription
            try {
                timingTrace?.mark(TakeTimingTrace.Stage.ASR_TASK_START)
                biased = transcribeBiased(
                    audioWav,
                    lastPartial,
                    dict,
                    transcriptionEngine,
                    languages,
                    romanize,
                    operationScope,
                )
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the Throwable catch below; otherwise a stop
                // would wrongly take the offline-fallback path.
                throw e
            } catch (e: DictateException.QuotaExceeded) {
                // Quota errors never fall back to the on-device partial; the original error
                // is surfaced as Failed below.
                throw e
            } catch (e: Throwable) {
                // Any other ASR failure falls back to the on-device partial when there is one;
                // without a partial the error is surfaced as Failed below.
                val partial = lastPartial.trim()
                if (partial.isNotEmpty()) {
                    flow.emit(PipelineEvent.OfflineFallback(partial))
                    // The fallback result gets only text hygiene, with no dictionary or
                    // enhancement pass, and is marked as not enhanced.
                    val fallbackText = TextHygiene.apply(partial)
                    // The language is known only when exactly one is configured; with zero or
                    // several, it is left empty.
                    val fallbackLanguage = if (languages.size == 1) languages[0] else ""
                    flow.emit(PipelineEvent.Completed(
                        DictationResult(
                            rawTranscript = partial,
                            outputText = fallbackText,
                            enhanced = false,
                            enhancementNote = null,
                            language = fallbackLanguage,
                        ),
                    ))
                    return
                }
                // This rethrow reaches the outer catch, which emits Failed.
                throw e
            }
            // Per-segment hallucination filter; the speech duration is the PCM16 sample count
            // after the 44-byte WAV header.
            val outcome = HallucinationFilter.filtered(
                biased.transcription.text,
                biased.transcription.segments,
                biased.promptTerms,
                speechDuration = WavEncoder.duration((audioWav.size - 44).coerceAtLeast(0) / 2),
                addressAnchored = biased.anchoredAddress,
            )
            val raw = outcome.text
            // A null text means the filter dropped every segment, so the take ends as NoSpeech
            // rather than Failed, after logging postFilter=0.
            if (raw == null) {
                BiasLog.log("asr words pass1=${biased.pass1Words ?: "-"} pass2=${biased.pass2Words ?: "-"} " +
                    "postFilter=0 tail=${biased.tailOutcome ?: "-"}")
                flow.emit(PipelineEvent.NoSpeech)
                return
            }

            timingTrace?.mark(TakeTimingTrace.Stage.RAW_READY)
            // Both counts split normalized text on spaces and only feed the drop-ratio log;
            // postFilterWords uses the Tokenizer and goes into the trace counts.
            val rawWords = HallucinationFilter.normalize(biased.transcription.text).split(" ").count { it.isNotEmpty() }
            val keptWords = HallucinationFilter.normalize(raw).split(" ").count { it.isNotEmpty() }
            val postFilterWords = Tokenizer.words(raw).size
            BiasLog.log("asr words pass1=${biased.pass1Words ?: "-"} pass2=${biased.pass2Words ?: "-"} " +
                "postFilter=$postFilterWords tail=${biased.tailOutcome ?: "-"}")
            // This logs only when there are at least 20 raw words and more than half were dropped.
            // For example, 30 raw and 14 kept gives 28 < 30, which logs; 15 kept gives 30, which
            // does not.
            if (rawWords >= 20 && keptWords * 2 < rawWords) {
                BiasLog.log("hallucination filter dropped ${rawWords - keptWords}/$rawWords words " +
                    "(tier=${biased.tier})")
            }
            val tRaw = System.nanoTime()
            val asrMs = (tRaw - tStart) / 1_000_000

            // This stage emits the take's final events; FINAL_READY is marked only after it
            // returns.
            flow.emitPostTranscription(
                raw = raw,
                dict = dict,
                enhanceEnabled = enhanceEnabled,
                mode = mode,
                tier = biased.tier,
                promptTerms = biased.promptTerms,
                echoedPromptTerms = outcome.echoedPromptTerms,
                recoveredConfusions = biased.recoveredConfusions,
                asrWordCounts = BiasTrace.ASRWordCounts(biased.pass1Words, biased.pass2Words, postFilterWords),
                tailOutcome = biased.tailOutcome,
                context = context,
                activeLanguage = biased.effectiveLanguage,
                romanize = romanize,
                takeId = resolvedTakeId,
            )
            timingTrace?.mark(TakeTimingTrace.Stage.FINAL_READY)
            val tDone = System.nanoTime()
            // The post time is derived as totalMs minus asrMs, so the three logged figures always
            // add up.
            val totalMs = (tDone - tStart) / 1_000_000
            LatencyLog.log("take=$resolvedTakeId asr=${asrMs}ms post=${totalMs - asrMs}ms total=${totalMs}ms tier=${biased.tier}")
    } catch (e: CancellationException) {
        // Cooperative cancellation (stop/cancel/restart) is never surfaced as a pipeline
        // failure.
        throw e
    } catch (e: Throwable) {
        // When the exception has no message, its toString is used. QuotaExceeded and ASR errors
        // without a partial also end up here.
        flow.emit(PipelineEvent.Failed(e.message ?: e.toString()))
        throw e
    }
}
