/*
 * Turns a finished transcription into a sequence of pipeline events: the raw transcript first,
 * then exactly one Completed result. It builds dictionary candidate hints and a bias trace, then
 * decides whether LLM cleanup runs at all. Long input goes to chunked cleanup; other input goes to
 * a streamed enhancement whose deltas are forwarded as progress. Any failure of the stream other
 * than cancellation falls back to the hygiene-only transcript.
 */
package com.telrivio.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * The cleanup host resolver is invoked once for each take that reaches cleanup; when it is null,
 * the route defaults to the SUPABASE host.
 */
class DictationPipeline(
    private val enhancer: EnhancementProvider,
    private val applier: DictionaryApplier,
    private val cleanupHostResolver: (() -> CleanupHost)? = null,
) {

    /**
     * Emits the events that follow a finished transcription: the final transcript, then either
     * the unprocessed result, a chunked cleanup, or a streamed cleanup with an offline fallback.
     */
    private suspend fun FlowCollector<PipelineEvent>.emitPostTranscription(
        raw: String,
        dict: UserDictionary,
        enhanceEnabled: Boolean,
        mode: FormattingMode,
        biasTier: String,
        promptTerms: List<String>,
        echoTerms: List<String>,
        contextTerms: List<String>,
        recoveredConfusions: List<ASRReconciler.Replacement>,
        asrWordCounts: BiasTrace.ASRWordCounts,
        tailOutcome: String,
        context: DestinationContext?,
        effectiveLanguage: String?,
        romanize: Boolean,
        takeId: String?,
        sonioxSession: SonioxSessionRef?,
        onSonioxComplete: ((String, String) -> Unit)?,
        openingCheck: (() -> OpeningCheckAttachment?)?,
    ) {
        emit(PipelineEvent.FinalTranscript(raw))

        val isEng = isEnglishLang(effectiveLanguage)
        val scriptMode = if (romanize) "romanize" else null
        val candidates = if (isEng) {
            applier.candidateHints(raw, dict)
        } else {
            // Non-English languages get orthographic hints, with a flag for whether the language
            // is CJK.
            applier.orthographicCandidateHints(raw, dict, isCJK(effectiveLanguage))
        }
        val trace = BiasTrace(
            biasTier,
            promptTerms,
            candidates.map { it.canonical },
            echoTerms,
            contextTerms,
            recoveredConfusions,
            asrWordCounts,
            tailOutcome,
        )
        // Only English takes may skip the LLM for short input without dictionary candidates.
        val skip = when {
            !enhanceEnabled -> CleanupSkip.OTHER
            // Non-English takes with enhancement enabled never get the short-input skip.
            !isEng -> CleanupSkip.NONE
            CleanupPrompt.shouldSkipLLM(raw) && candidates.isEmpty() -> CleanupSkip.SHORT3
            else -> CleanupSkip.NONE
        }

        // When the chosen skip reports no LLM call, the result carries the hygiene-cleaned raw
        // text, usedLLM set to false and no usage.
        if (!skip.llmInvoked) {
            emit(
                PipelineEvent.Completed(
                    DictationResult(raw, TextHygiene.apply(raw), false, null, trace, effectiveLanguage, skip),
                ),
            )
            return
        }

        val cleanupRoute = CleanupRoute(cleanupHostResolver?.invoke() ?: CleanupHost.SUPABASE)

        // Long input goes through ChunkedCleanup, which reports its own text, LLM use and usage.
        // This branch emits no progress events, only CleaningStarted followed by Completed.
        if (ChunkedCleanup.shouldChunk(raw)) {
            emit(PipelineEvent.CleaningStarted)
            val outcome = ChunkedCleanup(
                enhancer,
                applier,
                takeId = takeId,
                cleanupRoute = cleanupRoute,
            ).run(raw, dict, candidates, mode, context, effectiveLanguage, scriptMode)
            emit(
                PipelineEvent.Completed(
                    DictationResult(
                        raw,
                        TextHygiene.apply(outcome.text),
                        outcome.usedLLM,
                        outcome.usage,
                        trace,
                        effectiveLanguage,
                        skip,
                    ),
                ),
            )
            return
        }

        emit(PipelineEvent.CleaningStarted)
        var cleaned = ""
        var usage: EnhancementUsage? = null
        var meta: CleanupResponseMeta? = null
        try {
            // The opening check is evaluated only here, just before the streamed request, so
            // chunked and skipped takes never call it.
            val opening = openingCheck?.invoke()
            enhancer.enhance(
                EnhancementRequest(
                    raw,
                    candidates,
                    mode,
                    context = context,
                    language = effectiveLanguage,
                    scriptMode = scriptMode,
                    sonioxSession = sonioxSession,
                    onSonioxComplete = onSonioxComplete,
                    takeId = takeId,
                    cleanupRoute = cleanupRoute,
                    openingCheck = opening,
                ),
            ).collect { event ->
                when (event) {
                    is EnhancementEvent.Delta -> {
                        // Deltas accumulate, and each progress event carries the whole text so
                        // far: deltas "Hel" and "lo" emit "Hel" and then "Hello".
                        cleaned += event.text
                        emit(PipelineEvent.CleaningProgress(cleaned))
                    }
                    is EnhancementEvent.Usage -> usage = event.usage
                    is EnhancementEvent.Meta -> meta = event.meta
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the collecting coroutine is not turned
            // into an offline fallback.
            throw e
        } catch (e: Throwable) {
            // Cleanup failed: fall back to the hygiene-only transcript.
            val clean = TextHygiene.apply(raw)
            // OfflineFallback is emitted before Completed. Any usage and meta received before the
            // failure are dropped.
            emit(PipelineEvent.OfflineFallback(clean))
            emit(
                PipelineEvent.Completed(
                    DictationResult(raw, clean, false, null, trace, effectiveLanguage, skip),
                ),
            )
            return
        }

        // An empty cleanup result means the raw transcript is used instead.
        val trimmedCleaned = cleaned.trim()
        // A whitespace-only stream such as "  \n" counts as no LLM use. The final text then falls
        // back to raw with usedLLM false, while any usage and meta received are still reported.
        val usedLLM = trimmedCleaned.isNotEmpty()
        val finalText = TextHygiene.apply(if (usedLLM) trimmedCleaned else raw)
        emit(
            PipelineEvent.Completed(
                DictationResult(raw, finalText, usedLLM, usage, trace, effectiveLanguage, skip, meta),
            ),
        )
    }
}
