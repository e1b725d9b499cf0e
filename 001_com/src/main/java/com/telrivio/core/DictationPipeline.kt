package com.telrivio.core

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Runs one dictation take from captured audio through ASR to a completed result, as a cold [Flow].
 */
class DictationPipeline {

    fun run(
        takeContext: AsrTakeContext?,
        timingTrace: TakeTimingTrace?,
        durableCheckpointSink: DurableAsrCheckpointSink?,
        operationPrefix: String?,
        manualRetryGeneration: Int,
        audioWav: ByteArray,
        snapshot: DictionarySnapshot,
        lastPartial: String,
        transcriptionEngine: TranscriptionEngine,
        languages: List<String>,
        romanize: Boolean,
        enhanceEnabled: Boolean,
        mode: FormattingMode,
        context: DestinationContext?,
    ): Flow<PipelineEvent> = flow {
        try {
        // A random id is used when there is no take context, so the latency line always names a
        // take.
        val takeId = takeContext?.takeId ?: UUID.randomUUID().toString()
        val operationScope = AsrOperationScope(
            takeContext,
            timingTrace,
            durableCheckpointSink,
            operationPrefix,
            manualRetryGeneration,
        )
        // The clock starts before the speech check, so the asr figure also covers gating, both
        // passes and filtering.
        val tStart = System.nanoTime()
        // Skip ASR entirely when the clip contains no speech.
        if (!AudioGate.hasSpeech(audioWav)) { emit(PipelineEvent.NoSpeech); return@flow }

        val dict = snapshot.dictionary
        val biased = try {
            timingTrace?.mark(TakeTimingTrace.Stage.ASR_TASK_START)
            transcribeBiased(audioWav, lastPartial, dict, transcriptionEngine, languages, romanize, operationScope)
        } catch (e: CancellationException) {
            // Cancellation and quota errors skip the preview fallback, so a cancelled or
            // quota-blocked take never completes from the partial text.
            throw e
        } catch (e: DictateException.QuotaExceeded) {
            throw e
        } catch (e: Throwable) {
            // Failures other than cancellation/quota: fall back to the streaming preview if
            // present, otherwise rethrow.
            val preview = lastPartial.trim()
            // A blank or whitespace-only preview cannot stand in, so the ASR error goes to the
            // outer handler and becomes a Failed event.
            if (preview.isEmpty()) throw e
            emit(PipelineEvent.OfflineFallback(preview))
            val cleaned = TextHygiene.apply(preview)
            // The language is set only when exactly one was requested, since otherwise the spoken
            // one is unknown here.
            emit(PipelineEvent.Completed(DictationResult(preview, cleaned, false, null, language = if (languages.size == 1) languages[0] else "")))
            return@flow
        }
        // Drop hallucinated segments before anything downstream sees the text.
        val filterOutcome = HallucinationFilter.filtered(
            biased.transcription.text,
            biased.transcription.segments,
            biased.promptTerms,
            // Sample count after the WAV header, 16-bit samples.
            WavEncoder.duration((audioWav.size - 44).coerceAtLeast(0) / 2),
            biased.anchoredAddress,
        )
        val transcribed = filterOutcome.text
        if (transcribed == null) {
            // Entire audio rejected: log the word counts and report no speech.
            BiasLog.log(
                "asr words pass1=${biased.pass1Words ?: "-"} pass2=${biased.pass2Words ?: "-"} " +
                    "postFilter=0 tail=${biased.tailOutcome ?: "-"}"
            )
            emit(PipelineEvent.NoSpeech)
            return@flow
        }
        timingTrace?.mark(TakeTimingTrace.Stage.RAW_READY)

        // Counted on the unfiltered text so it can be compared with the survivors. With 30
        // recognized and 14 surviving, 28 < 30, so the drop is logged.
        val recognizedWords = HallucinationFilter.normalize(biased.transcription.text)
            .split(" ").count { it.isNotEmpty() }
        val survivingWords = HallucinationFilter.normalize(transcribed)
            .split(" ").count { it.isNotEmpty() }
        val postFilterTokens = Tokenizer.words(transcribed).size
        BiasLog.log(
            "asr words pass1=${biased.pass1Words ?: "-"} pass2=${biased.pass2Words ?: "-"} " +
                "postFilter=$postFilterTokens tail=${biased.tailOutcome ?: "-"}"
        )

        // Diagnostic only: note when the filter removed most of a substantial utterance.
        if (recognizedWords >= 20 && survivingWords * 2 < recognizedWords) {
            BiasLog.log(
                "hallucination filter dropped ${recognizedWords - survivingWords}/$recognizedWords " +
                    "words (tier=${biased.tier})"
            )
        }

        val tAsr = System.nanoTime()
        // Integer division truncates, so 1,250,900,000 ns gives 1250 ms.
        val asrMs = (tAsr - tStart) / 1_000_000

        emitPostTranscription(
            transcribed,
            dict,
            enhanceEnabled,
            mode,
            biased.tier,
            biased.promptTerms,
            filterOutcome.echoedPromptTerms,
            recoveredConfusions = biased.recoveredConfusions,
            wordCounts = BiasTrace.ASRWordCounts(biased.pass1Words, biased.pass2Words, postFilterTokens),
            tailOutcome = biased.tailOutcome,
            context = context,
            effectiveLanguage = biased.effectiveLanguage,
            romanize = romanize,
            takeId = takeId,
        )
        timingTrace?.mark(TakeTimingTrace.Stage.FINAL_READY)

        val totalMs = (System.nanoTime() - tStart) / 1_000_000
        // One latency line per transcribed take.
        LatencyLog.log("take=$takeId asr=${asrMs}ms post=${totalMs - asrMs}ms total=${totalMs}ms tier=${biased.tier}")
        } catch (e: CancellationException) {
            // Cancellation propagates without a Failed event; only other errors are reported.
            throw e
        } catch (e: Throwable) {
            // Surface any other failure as a Failed event before propagating it.
            emit(PipelineEvent.Failed(e.message ?: e.toString()))
            // The collector first receives Failed, then the same exception ends the flow.
            throw e
        }
    }
}
