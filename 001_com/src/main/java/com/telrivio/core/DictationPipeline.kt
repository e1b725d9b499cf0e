package com.telrivio.core

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The core orchestration: audio → (dictionary-biased transcription) → cleanup → hygiene. Runs one
 * dictation take from captured audio through ASR to a completed result, as a cold [Flow].
 *
 * If the transcription call fails, the flow emits [PipelineEvent.Failed] and rethrows. If
 * cleanup/enhancement fails after a transcript exists, the hygiene-cleaned raw transcript is
 * delivered as [PipelineEvent.OfflineFallback] followed by [PipelineEvent.Completed].
 */
class DictationPipeline(
    private val transcriber: TranscriptionProvider,
    private val enhancer: EnhancementProvider,
    private val applier: DictionaryApplier = DictionaryApplier(),
    /** How many extra transcription attempts a transient failure may trigger. */
    private val transcriptionRetries: Int = 1,
    /** Cleanup host for this pipeline's enhance calls; null means Supabase. */
    private val cleanupHostProvider: (() -> CleanupHost)? = null,
) {

    companion object {
        /** Matches any English code (`"en"`, `"en-US"`, `"en_GB"`, `"english"`); blank counts as English. */
        fun isEnglishLang(code: String): Boolean {
            // Normalization example: " EN_us " becomes "en-us", which matches the "en-" prefix.
            val c = code.trim().lowercase().replace('_', '-')
            // A blank code counts as English, so a missing detection is treated as English.
            return c.isEmpty() || c == "en" || c == "english" || c.startsWith("en-")
        }

        fun isCJK(code: String): Boolean {
            val c = code.trim().lowercase().replace('_', '-')
            return c == "zh" || c.startsWith("zh-") || c == "ja" || c.startsWith("ja-") || c == "ko" || c.startsWith("ko-")
        }

        /** The multi-language SET contains [code] — English matches any English variant via
         *  [isEnglishLang]; other languages match on the normalized code. */
        fun setContains(set: List<String>, code: String): Boolean {
            val c = code.trim().lowercase().replace('_', '-')
            // English is matched by variant. Set ["en-US", "fr"] contains "en_GB", and "fr-CA"
            // does not match "fr".
            if (isEnglishLang(code)) {
                return set.any { isEnglishLang(it) }
            }
            // Non-English codes must match exactly after normalization: "FR" matches "fr", but
            // "pt-BR" does not match "pt".
            return set.any { it.trim().lowercase().replace('_', '-') == c }
        }

        /** The PRIMARY language of the set: English when the set contains it, otherwise the
         *  first entry (English when the set is empty). */
        fun setPrimary(set: List<String>): String =
            if (set.any { isEnglishLang(it) }) {
                "en"
            } else {
                // The first entry is returned as written, not normalized. For example, ["de",
                // "fr"] gives "de".
                set.firstOrNull() ?: "en"
            }

        /** A speculative span is eligible when it has one or two words and at least one of
         *  them is not a real word. */
        fun eligibleSpecSpan(span: String): Boolean {
            val toks = Tokenizer.words(span)
            // Spans of zero or three or more words are never eligible. A span whose words are all
            // real is never eligible either.
            return toks.size in 1..2 && !toks.all { WordOracle.isRealWord(it) }
        }

        /** The language a chunked dictation is pinned to: the single selected language, or the
         *  detected code snapped to the set primary when it lies outside the set. `""` = no pin. */
        fun resolveChunkedLanguage(languages: List<String>, detected: String?): String {
            // A single selected language is returned verbatim, whatever was detected.
            if (languages.size == 1) return languages[0]
            val code = DictationLanguages.whisperLangCode(detected.orEmpty())
            // An unmappable or missing detection means no pin.
            if (code.isEmpty()) return ""
            // With an empty language list, any detected code passes through unchanged.
            return if (languages.isNotEmpty() && !setContains(languages, code)) setPrimary(languages) else code
        }

        /** Longest raw transcript that previewCleanup sends for cleanup. */
        const val PREVIEW_MAX_CHARACTERS = 6_000
    }

    /** Runs one dictation take from captured audio through ASR to a completed result: audio with
     *  no speech ends as [PipelineEvent.NoSpeech]; transcription uses the tiered bias policy
     *  ([transcribeBiased]), hallucinated segments are dropped, and the cleanup tail follows.
     *  Emits [PipelineEvent.Failed] and rethrows when anything fails. */
    fun run(
        audioWav: ByteArray,
        snapshot: DictionarySnapshot,
        lastPartial: String = "",
        mode: FormattingMode = FormattingMode.POLISHED,
        transcriptionEngine: TranscriptionEngine = TranscriptionEngine.GROQ,
        enhanceEnabled: Boolean = true,
        context: DestinationContext? = null,
        languages: List<String> = listOf("en"),
        romanize: Boolean = false,
        takeContext: AsrTakeContext? = null,
        timingTrace: TakeTimingTrace? = null,
        durableCheckpointSink: DurableAsrCheckpointSink? = null,
        operationPrefix: String = "short",
        manualRetryGeneration: Int = 0,
        evidenceTakeId: String? = null,
    ): Flow<PipelineEvent> = flow {
        try {
        // Without a take context the caller's evidence id, else a random id, is used, so the
        // latency line always names a take.
        val takeId = takeContext?.takeId ?: evidenceTakeId ?: UUID.randomUUID().toString()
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
            asrWordCounts = BiasTrace.ASRWordCounts(biased.pass1Words, biased.pass2Words, postFilterTokens),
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

    /** The cleanup tail on an EXISTING transcript: candidate hints → cleanup → hygiene. */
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
        onSonioxComplete: ((state: String, winner: String?) -> Unit)? = null,
    ): Flow<PipelineEvent> = flow<PipelineEvent> {
        try {
            emitPostTranscription(
                raw = raw,
                dict = snapshot.dictionary,
                enhanceEnabled = enhanceEnabled,
                mode = mode,
                biasTier = "sonioxContextFree",
                promptTerms = emptyList(),
                contextTerms = reinforcementExcludedTerms,
                context = context,
                effectiveLanguage = effectiveLanguage,
                romanize = romanize,
                takeId = takeId,
                sonioxSession = sonioxSession,
                onSonioxComplete = onSonioxComplete,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emit(PipelineEvent.Failed(e.message ?: e.toString()))
            throw e
        }
    }

    /** Builds a [ChunkedTranscriptionSession] bound to this pipeline's provider and dictionary.
     *  A single pinned non-English language gets no bias prompt. */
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
    ): ChunkedTranscriptionSession {
        val dict = snapshot.dictionary
        // Only a single non-English language disables biasing. An empty list or a multi-language
        // set still biases.
        val biasCapable = !(languages.size == 1 && !isEnglishLang(languages[0]))
        val bias: (String) -> ChunkBiasPrompt? = { accumulated ->
            val terms = applier.asrBiasTermsForDraft(accumulated, dict)
            applier.asrPrompt(terms)?.let { ChunkBiasPrompt(terms, it) }
        }
        // singleOrNull pins a language only when exactly one is selected. Empty or multi-language
        // sets leave the session unpinned.
        return ChunkedTranscriptionSession(
            transcriber,
            engine,
            if (biasCapable) bias else null,
            parameters,
            transcriptionRetries,
            languages.singleOrNull(),
            takeContext,
            timingTrace,
            durableCheckpointSink,
            onChunkCompleted,
            manualRetryGeneration,
            chunkingRecipeVersion,
            recoveredPlan,
        )
    }

    /** The chunked engine's final-take path: cleanup-tails the session's assembled text, or
     *  transcribes [fallbackAudioWav] as a whole take when nothing was assembled. */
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
    ): Flow<PipelineEvent> = flow<PipelineEvent> {
        try {
            val takeId = takeContext?.takeId
            val dict = snapshot.dictionary
            // A null assembly means no chunk text exists, and the whole-take fallback runs.
            val assembly = session.finish()
            if (assembly != null) {
                emitPostTranscription(
                    raw = assembly.rawTranscript,
                    dict = dict,
                    enhanceEnabled = enhanceEnabled,
                    mode = mode,
                    biasTier = "chunked",
                    promptTerms = session.getBiasPromptTermsUsed(),
                    echoTerms = session.getPromptEchoTermsObserved(),
                    context = context,
                    effectiveLanguage = resolveChunkedLanguage(languages, assembly.detectedLanguage),
                    romanize = romanize,
                    takeId = takeId,
                )
                // Returning here keeps the fallback transcription from also running.
                return@flow
            }
            // Nothing assembled: transcribe the whole take once.
            val operationScope = AsrOperationScope(takeContext, timingTrace, durableCheckpointSink, "chunked-fallback", manualRetryGeneration)
            val biased = transcribeBiased(fallbackAudioWav, lastPartial, dict, engine, languages, romanize, operationScope)
            val pass1Words = biased.pass1Words
            val pass2Words = biased.pass2Words
            emitPostTranscription(
                raw = biased.transcription.text,
                dict = dict,
                enhanceEnabled = enhanceEnabled,
                mode = mode,
                biasTier = biased.tier,
                promptTerms = biased.promptTerms,
                recoveredConfusions = biased.recoveredConfusions,
                asrWordCounts = if (pass1Words != null && pass2Words != null) BiasTrace.ASRWordCounts(pass1Words, pass2Words, Tokenizer.words(biased.transcription.text).size) else null,
                tailOutcome = biased.tailOutcome,
                context = context,
                effectiveLanguage = biased.effectiveLanguage,
                romanize = romanize,
                takeId = takeId,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emit(PipelineEvent.Failed(e.message ?: e.toString()))
            throw e
        }
    }

    suspend fun previewCleanup(
        raw: String,
        dictionary: UserDictionary,
        mode: FormattingMode,
        context: DestinationContext?,
        language: String,
        scriptMode: String?,
        takeId: String?,
        deadlineMs: Long = 4_000L,
    ): PreviewCleanupResult {
        // Rejects blank input or input over 6,000 characters before any hint work or network call,
        // so a 6,001-character transcript is Unavailable at once.
        if (raw.isBlank() || raw.length > PREVIEW_MAX_CHARACTERS) {
            return PreviewCleanupResult.Unavailable
        }
        // English uses the full candidate hints; other languages get orthographic hints,
        // with CJK handled as its own case.
        val hints = if (isEnglishLang(language)) {
            applier.candidateHints(raw, dictionary)
        } else {
            applier.orthographicCandidateHints(raw, dictionary, isCJK(language))
        }
        // English-only local shortcut: a trivial raw with nothing to hint is returned
        // after local hygiene, without a cloud round trip.
        if (isEnglishLang(language) && CleanupPrompt.shouldSkipLLM(raw) && hints.isEmpty()) {
            return PreviewCleanupResult.Cleaned(TextHygiene.apply(raw))
        }
        // Cloud route comes from the provider, falling back to Supabase.
        val host = cleanupHostProvider?.invoke() ?: CleanupHost.SUPABASE
        val request = EnhancementRequest(
            rawTranscript = raw,
            hints = hints,
            mode = mode,
            context = context,
            language = language,
            scriptMode = scriptMode,
            takeId = takeId,
            cleanupRoute = CleanupRoute(host),
            preview = true,
        )
        return try {
            // Chunks are joined as they stream in; on timeout the partial text is dropped and the
            // null becomes an empty string, so slow and whitespace-only replies both yield
            // Unavailable.
            val cleaned = withTimeoutOrNull(deadlineMs) {
                val text = StringBuilder()
                enhancer.enhance(request).collect { chunk -> if (chunk is EnhancementEvent.Content) text.append(chunk.text) }
                text.toString()
            }?.trim().orEmpty()
            if (cleaned.isEmpty()) {
                PreviewCleanupResult.Unavailable
            } else {
                PreviewCleanupResult.Cleaned(TextHygiene.apply(cleaned))
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the caller's cancellation still propagates; this catch
            // must stay before the Throwable catch, which would otherwise swallow it.
            throw cancelled
        } catch (rateLimited: DictateException.Http) {
            // Only status 429 maps to RateLimited; any other HTTP error is Unavailable, like every
            // other failure.
            if (rateLimited.status == 429) {
                PreviewCleanupResult.RateLimited
            } else {
                PreviewCleanupResult.Unavailable
            }
        } catch (_: Throwable) {
            PreviewCleanupResult.Unavailable
        }
    }

    /** The tiered bias policy over one take: English partial one-shot or two-pass, pinned
     *  non-English unbiased, auto-detect, and detect-within-set with a snap to the primary. */
    private suspend fun transcribeBiased(
        audioWav: ByteArray,
        lastPartial: String,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        languages: List<String>,
        romanize: Boolean,
        operationScope: AsrOperationScope,
    ): BiasedTranscription {
        // Exact list equality: only listOf("en") takes the partial-aware path. A list of "en-US"
        // or "EN" falls to the single-language branch, and lastPartial is ignored there.
        if (languages == listOf("en")) {
            val partialTerms = applier.asrBiasTermsForPartial(lastPartial, dict)
            val partialPrompt = applier.asrPrompt(partialTerms)
            val partialAddress = addressCandidate(lastPartial, dict)
            // One-shot applies only when the partial yields a prompt, contains no eligible
            // speculative span and contains no address span. Otherwise it is demoted to two-pass.
            if (partialPrompt != null && applier.speculativeBiasTerms(lastPartial, dict).none { eligibleSpecSpan(it.span) } && partialAddress == null) {
                // EN one-shot: the partial's terms prime the only pass.
                BiasLog.log("tier=partial promptTerms=$partialTerms")
                val t = transcribeWithRetry(audioWav, partialPrompt, engine, "en", operationScope, "partial-biased", partialTerms)
                if (BiasDensityGuard.partialAlarm(lastPartial, t.text)) {
                    // The density alarm buys one unbiased re-pass; the biased pass is rejected
                    // only when that re-pass is materially denser.
                    val unbiased = reTranscribeUnbiased(audioWav, engine, "en", operationScope, kind = "partial-density-unbiased")
                    // A failed unbiased re-pass (null) keeps the biased pass. The biased pass is
                    // also kept when the re-pass is not materially denser.
                    if (unbiased != null && BiasDensityGuard.isMateriallyDenser(unbiased.text, t.text)) {
                        BiasLog.log(
                            "tier=partial bias REJECTED — biased collapsed to " +
                                "${BiasDensityGuard.wordCount(t.text)}w; kept unbiased re-pass " +
                                "${BiasDensityGuard.wordCount(unbiased.text)}w",
                        )
                        return BiasedTranscription(unbiased, "partialBiasRejected", partialTerms, "en")
                    }
                }
                // The rescue runs on the kept biased result, including after a density alarm the
                // biased pass survived.
                attemptPartialResultRescue(audioWav, t, partialTerms, dict, engine, operationScope)?.let { return it }
                return BiasedTranscription(t, "partial", partialTerms, "en")
            }
            if (partialTerms.isNotEmpty()) {
                BiasLog.log("tier=partial DEMOTED to twoPass (speculative near-match in the partial)")
            }
            // Two-pass: the unbiased pass-1 seeds the biased pass-2's prompt.
            val firstPass = transcribeWithRetry(audioWav, null, engine, "en", operationScope, "unbiased")
            // The partial's terms are passed on as extra evidence, so demotion does not lose what
            // the partial already matched.
            return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope, partialTerms, partialAddress)
        }
        if (languages.size == 1) {
            val lang = languages[0]
            if (isEnglishLang(lang)) {
                val firstPass = transcribeWithRetry(audioWav, null, engine, "en", operationScope, "unbiased")
                return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope)
            }
            // Pinned non-English — no bias.
            BiasLog.log("tier=none (pinned non-English: $lang)")
            val t = transcribeWithRetry(audioWav, null, engine, lang, operationScope, "pinned-unbiased")
            return BiasedTranscription(t, "none", emptyList(), lang)
        }
        if (languages.isEmpty()) {
            // Auto-detect: bias only when the detected language is English.
            val firstPass = transcribeWithRetry(audioWav, null, engine, null, operationScope, "detect")
            // The detect pass carries no language and no prompt. Its reported language is
            // normalized before any comparison.
            val detected = DictationLanguages.whisperLangCode(firstPass.language)
            if (!isEnglishLang(detected)) {
                BiasLog.log("tier=none (auto-detected non-English: $detected)")
                // Non-English detection costs no second pass: the detect pass is delivered as is.
                return BiasedTranscription(firstPass, "none", emptyList(), detected)
            }
            return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope)
        }
        // A multi-language set: detect, then stay within the set.
        val firstPass = transcribeWithRetry(audioWav, null, engine, null, operationScope, "detect")
        val detected = DictationLanguages.whisperLangCode(firstPass.language)
        if (setContains(languages, detected)) {
            if (!isEnglishLang(detected)) {
                BiasLog.log("tier=none (detect-within-set in-set: $detected set=[${languages.joinToString(", ")}])")
                return BiasedTranscription(firstPass, "none", emptyList(), detected)
            }
            BiasLog.log(
                "tier=detect-within-set in-set English (set=[${languages.joinToString(", ")}])",
            )
            return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope)
        }
        // Out-of-set detection — re-transcribe pinned to the set primary.
        val primary = setPrimary(languages)
        if (!isEnglishLang(primary)) {
            BiasLog.log(
                "tier=none (detect-within-set out-of-set $detected -> snap to $primary set=[${languages.joinToString(", ")}])",
            )
            val t = transcribeWithRetry(audioWav, null, engine, primary, operationScope, "snap-primary")
            return BiasedTranscription(t, "none", emptyList(), primary)
        }
        BiasLog.log(
            "tier=detect-within-set out-of-set ($detected) -> snap to English (set=[${languages.joinToString(", ")}])",
        )
        // English primary: a fresh English-pinned pass replaces the detect pass and then gets the
        // normal English biasing.
        val englishPass = transcribeWithRetry(audioWav, null, engine, "en", operationScope, "snap-english")
        return biasEnglishNoPartial(audioWav, englishPass, dict, engine, "en", operationScope)
    }

    private class BiasedTranscription(
        val transcription: Transcription,
        val tier: String,
        val promptTerms: List<String>,
        val effectiveLanguage: String,
        val recoveredConfusions: List<ASRReconciler.Replacement> = emptyList(),
        val pass1Words: Int? = null,
        val pass2Words: Int? = null,
        val tailOutcome: String? = null,
        val anchoredAddress: String? = null,
    )

    /** The take-scoped facts every ASR operation of one take carries. */
    private data class AsrOperationScope(
        val take: AsrTakeContext?,
        val trace: TakeTimingTrace?,
        val durableCheckpointSink: DurableAsrCheckpointSink?,
        val prefix: String,
        val manualRetryGeneration: Int,
    ) {
        fun options(
            kind: String,
            prompt: String?,
            language: String?,
            engine: TranscriptionEngine,
            promptTerms: List<String> = emptyList(),
        ): TranscriptionOptions = TranscriptionOptions(
            prompt = prompt,
            language = language,
            engine = engine,
            takeContext = take,
            timingTrace = trace,
            operationKind = if (take == null) null else AsrOperationKinds.manualRetry("$prefix/$kind", manualRetryGeneration),
            durableCheckpointSink = durableCheckpointSink.takeIf { take != null },
            durablePromptTerms = promptTerms.takeIf { take != null }.orEmpty(),
        )
    }

    /** The enforced enrolled email that best fits an address span detected in [text], if any. */
    private fun addressCandidate(text: String, dict: UserDictionary): AddressCarrier.Selection? {
        val span = AddressCarrier.detectAddressSpan(AddressCarrier.addressTokens(text)) ?: return null
        val enrolled = dict.all.mapNotNull { entry ->
            if (!entry.isEnforced) return@mapNotNull null
            val parsed = AddressCarrier.parseEnrolledEmail(entry.canonical) ?: return@mapNotNull null
            AddressCarrier.EnrolledEmail(entry.canonical, parsed, entry.confirmations)
        }
            .sortedBy { -it.confirmations }
        // An address span with no enforced, parseable enrolled email yields no candidate.
        if (enrolled.isEmpty()) return null
        return AddressCarrier.selectCandidate(span, enrolled)
    }

    /** Pass-2 primed with the address carrier. Accepted only when the address lands in the
     *  biased pass; any rejection or failure keeps the draft. */
    private suspend fun addressBiasedPass(
        audioWav: ByteArray,
        firstPass: Transcription,
        sel: AddressCarrier.Selection,
        draftTerms: List<String>,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
    ): BiasedTranscription {
        val composed = AddressCarrier.composeCarrier(draftTerms, sel.canonical, emptySet())
        val carrierPrompt = applier.asrPrompt(composed)
            ?: return BiasedTranscription(firstPass, "none", emptyList(), language)
        // When the draft already contains every carrier term verbatim, no second pass is spent.
        if (applier.allBiasTermsVerbatim(composed, firstPass.text)) {
            BiasLog.log("tier=oneShotVerbatim promptTerms=$composed (address verbatim)")
            return BiasedTranscription(firstPass, "oneShotVerbatim", composed, language)
        }
        BiasLog.log("tier=address(${sel.branch}) promptTerms=$composed")
        try {
            val pass2 = transcribeWithRetry(audioWav, carrierPrompt, engine, language, operationScope, "biased", composed)
            // A collapsed pass is no landing regardless of where the address sits.
            if (BiasDensityGuard.isMateriallyDenser(firstPass.text, pass2.text)) {
                BiasLog.log("tier=addressRejectedDensity — biased pass collapsed to ${BiasDensityGuard.wordCount(pass2.text)}w; kept pass-1")
                return BiasedTranscription(
                    firstPass,
                    "addressRejectedDensity",
                    emptyList(),
                    language,
                    pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                    pass2Words = BiasDensityGuard.wordCount(pass2.text),
                )
            }
            if (!AddressCarrier.acceptance(pass2.text, sel.canonical)) {
                BiasLog.log("tier=addressRejectedNoLanding — kept the reference draft")
                return BiasedTranscription(
                    firstPass,
                    "addressRejectedNoLanding",
                    emptyList(),
                    language,
                    pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                    pass2Words = BiasDensityGuard.wordCount(pass2.text),
                )
            }
            val tail = tailGuard(firstPass, pass2, audioWav, carrierPrompt, composed, emptyList(), engine, language, operationScope)
            // A tail adoption must still carry the accepted address; otherwise the accepted
            // biased pass stands.
            val (tailT, tailOutcome) =
                if (tail.transcription.text != pass2.text && !AddressCarrier.acceptance(tail.transcription.text, sel.canonical)) {
                    BiasLog.log("tail adoption REJECTED by address landing — kept the accepted biased pass")
                    pass2 to "tailRejectedAddress"
                } else {
                    tail.transcription to tail.outcome
                }
            return BiasedTranscription(
                tailT,
                if (draftTerms.isEmpty()) "addressRescued" else "addressEvidenced",
                composed,
                language,
                pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                pass2Words = BiasDensityGuard.wordCount(pass2.text),
                tailOutcome = tailOutcome,
                anchoredAddress = sel.canonical,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BiasLog.log("tier=addressPassFailed ($e) — kept the draft")
            return BiasedTranscription(firstPass, "addressPassFailed", emptyList(), language)
        }
    }

    /** English biasing off the unbiased first pass: address carrier, speculative recovery,
     *  one-shot verbatim, or a biased pass-2 (with a speculative union) guarded for density
     *  collapse and tail shortfall. */
    private suspend fun biasEnglishNoPartial(
        audioWav: ByteArray,
        firstPass: Transcription,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
        // Terms evidenced by the partial that the draft does not already carry.
        extraEvidenced: List<String> = emptyList(),
        // Address candidate found in the partial, used when the draft has none.
        partialAddress: AddressCarrier.Selection? = null,
    ): BiasedTranscription {
        val draftTermsFirst = applier.asrBiasTermsForDraft(firstPass.text, dict)
        val evidencedFirstLower = draftTermsFirst.map { it.lowercase() }.toSet()
        // Partial-evidenced terms are appended after the draft's terms, with case-insensitive
        // de-duplication. For example, draft ["Kubectl"] plus extra ["kubectl", "Helm"] gives
        // ["Kubectl", "Helm"].
        val draftTerms = draftTermsFirst +
            extraEvidenced.filter { it.lowercase() !in evidencedFirstLower }
        // An address found in the draft wins over one found in the partial.
        val addressSel = addressCandidate(firstPass.text, dict) ?: partialAddress
        if (addressSel != null) {
            return addressBiasedPass(audioWav, firstPass, addressSel, draftTerms, engine, language, operationScope)
        }
        val biasPrompt = applier.asrPrompt(draftTerms)
        if (biasPrompt == null) {
            // Speculative recovery is tried only when the draft yields no prompt. A recoveryNoOp
            // result also returns here.
            attemptSpeculativeRecovery(audioWav, firstPass, dict, engine, language, operationScope)?.let { return it }
            BiasLog.log("tier=none (no partial, no term retrieved from the unbiased draft)")
            return BiasedTranscription(firstPass, "none", emptyList(), language)
        }
        if (applier.allBiasTermsVerbatim(draftTerms, firstPass.text)) {
            BiasLog.log("tier=oneShotVerbatim promptTerms=$draftTerms")
            return BiasedTranscription(firstPass, "oneShotVerbatim", draftTerms, language)
        }
        // The union is attempted only when fewer than 6 draft terms exist, and it adds at most one
        // canonical. That canonical is placed ahead of the draft terms.
        val unionSpec = if (draftTerms.size < 6) speculativeUnionCanonicals(firstPass.text, dict, draftTerms) else emptyList()
        val carrierTerms = unionSpec + draftTerms
        // If the union terms produce no prompt, the plain draft prompt is sent instead.
        val carrierPrompt = if (unionSpec.isEmpty()) biasPrompt else applier.asrPrompt(carrierTerms) ?: biasPrompt
        BiasLog.log("tier=twoPass promptTerms=$carrierTerms")
        try {
            val pass2 = transcribeWithRetry(audioWav, carrierPrompt, engine, language, operationScope, "biased", carrierTerms)
            if (BiasDensityGuard.isMateriallyDenser(firstPass.text, pass2.text)) {
                BiasLog.log(
                    "tier=twoPass bias REJECTED — pass-2 collapsed to ${BiasDensityGuard.wordCount(pass2.text)}w " +
                        "vs unbiased pass-1 ${BiasDensityGuard.wordCount(firstPass.text)}w; kept pass-1",
                )
                return BiasedTranscription(
                    firstPass,
                    "twoPassBiasRejected",
                    draftTerms,
                    language,
                    pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                    pass2Words = BiasDensityGuard.wordCount(pass2.text),
                )
            }
            if (unionSpec.isEmpty()) {
                val tail = tailGuard(firstPass, pass2, audioWav, carrierPrompt, carrierTerms, emptyList(), engine, language, operationScope)
                return BiasedTranscription(
                    tail.transcription,
                    "twoPass",
                    carrierTerms,
                    language,
                    pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                    pass2Words = BiasDensityGuard.wordCount(pass2.text),
                    tailOutcome = tail.outcome,
                )
            }
            val rec = ASRReconciler.reconcileUnion(firstPass.text, pass2.text, unionSpec) { WordOracle.isRealWord(it) }
            // Segments are reconciled pairwise only when both passes have the same segment count.
            // Otherwise pass-2 segments are kept unreconciled, while the full text is still
            // reconciled.
            val segments = if (firstPass.segments.size == pass2.segments.size) {
                pass2.segments.mapIndexed { idx, seg ->
                    if (Tokenizer.words(firstPass.segments[idx].text).isEmpty()) {
                        seg
                    } else {
                        seg.copy(
                            text = ASRReconciler.reconcileUnion(firstPass.segments[idx].text, seg.text, unionSpec) {
                                WordOracle.isRealWord(it)
                            }.text,
                        )
                    }
                }
            } else {
                pass2.segments
            }
            if (rec.replacements.isNotEmpty()) {
                BiasLog.log("tier=twoPass union recovered=${rec.replacements.joinToString(", ") { "${it.heard}->${it.canonical}" }}")
            }
            val recovered = pass2.copy(text = rec.text, segments = segments)
            val tail = tailGuard(firstPass, recovered, audioWav, carrierPrompt, carrierTerms, unionSpec, engine, language, operationScope)
            return BiasedTranscription(
                tail.transcription,
                "twoPass",
                carrierTerms,
                language,
                tail.replacements ?: rec.replacements,
                pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                pass2Words = BiasDensityGuard.wordCount(pass2.text),
                tailOutcome = tail.outcome,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: DictateException.QuotaExceeded) {
            // A quota failure on pass-2 keeps the unbiased draft instead of failing the take.
            BiasLog.log("tier=twoPass pass-2 hit the quota boundary — kept the unbiased first draft (D-105)")
            return BiasedTranscription(firstPass, "twoPass", draftTerms, language)
        } catch (e: Throwable) {
            // If the coroutine was cancelled, this rethrows cancellation instead of delivering a
            // fallback for a take nobody awaits.
            currentCoroutineContext().ensureActive()
            BiasLog.log("tier=twoPass pass-2 failed — kept the unbiased first draft")
            return BiasedTranscription(firstPass, "twoPass", draftTerms, language)
        }
    }

    /** At most one eligible speculative canonical from [draft] that is not already evidenced. */
    private fun speculativeUnionCanonicals(draft: String, dict: UserDictionary, evidenced: List<String>): List<String> {
        val evidencedLower = evidenced.map { it.lowercase() }.toSet()
        val out = ArrayList<String>()
        for (term in applier.speculativeBiasTerms(draft, dict)) {
            if (!eligibleSpecSpan(term.span)) continue
            if (term.canonical.lowercase() in evidencedLower) continue
            out.add(term.canonical)
            // At most one speculative canonical is returned, however many qualify.
            if (out.size >= 1) break
        }
        return out
    }

    /** The EN one-shot rescue: when the one-shot result carries a near-match of an enrolled
     *  term, one more pass primed with it may recover the term. */
    private suspend fun attemptPartialResultRescue(
        audioWav: ByteArray,
        t: Transcription,
        partialTerms: List<String>,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        operationScope: AsrOperationScope,
    ): BiasedTranscription? {
        val rescueSpec = speculativeUnionCanonicals(t.text, dict, partialTerms)
        if (rescueSpec.isEmpty()) return null // no near-match — no pass, no cost
        // Rescued terms lead the prompt, ahead of the partial's terms.
        val carrierTerms = rescueSpec + partialTerms // rescued terms first
        val prompt = applier.asrPrompt(carrierTerms) ?: return null
        BiasLog.log("tier=partial RESCUE pass (near-match in the one-shot result) promptTerms=$carrierTerms")
        val t2 = try {
            val options = operationScope.options("partial-result-rescue", prompt, "en", engine, carrierTerms)
            // The rescue calls the transcriber directly, with no retry loop, since a failure
            // simply keeps the one-shot.
            transcriber.transcribe(audioWav, options)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed rescue keeps the delivered one-shot.
            coroutineContext.ensureActive()
            BiasLog.log("tier=partial rescue pass failed — kept the one-shot")
            return null
        }
        if (BiasDensityGuard.isMateriallyDenser(t.text, t2.text)) {
            BiasLog.log(
                "tier=partial rescue REJECTED — pass collapsed to ${BiasDensityGuard.wordCount(t2.text)}w; kept one-shot ${BiasDensityGuard.wordCount(t.text)}w",
            )
            return null
        }
        val rec = ASRReconciler.reconcileUnion(t.text, t2.text, rescueSpec) { WordOracle.isRealWord(it) }
        if (rec.replacements.isEmpty()) {
            BiasLog.log("tier=partial rescue no-op — kept the one-shot")
            return null
        }
        // A recovered span that sounds like a carrier term has ambiguous provenance.
        for (r in rec.replacements) {
            for (evidenced in partialTerms) {
                // A heard span within normalized phonetic distance 0.5 of any partial term may
                // have come from that prompt term instead of the rescue, so the whole rescue is
                // dropped.
                if (DictionaryApplier.normalizedPhoneticDistance(r.heard, evidenced) <= 0.5) {
                    BiasLog.log("tier=partial rescue REJECTED — heard span ${r.heard} is near carrier term $evidenced (ambiguous provenance)")
                    return null
                }
            }
        }
        val segments = if (t.segments.size == t2.segments.size) {
            t.segments.zip(t2.segments).map { (uSeg, bSeg) ->
                if (Tokenizer.words(uSeg.text).isEmpty()) {
                    bSeg
                } else {
                    val r = ASRReconciler.reconcileUnion(uSeg.text, bSeg.text, rescueSpec) { WordOracle.isRealWord(it) }
                    bSeg.copy(text = r.text)
                }
            }
        } else {
            t2.segments
        }
        if (rec.replacements.isNotEmpty()) {
            BiasLog.log("tier=partialRescued recovered=${rec.replacements.joinToString(", ") { "${it.heard}->${it.canonical}" }}")
        }
        val rescued = t2.copy(text = rec.text, segments = segments)
        return BiasedTranscription(rescued, "partialRescued", carrierTerms, "en", rec.replacements)
    }

    /** With no draft term to bias on, one pass primed with eligible speculative canonicals;
     *  only non-word spans of the draft are replaced. */
    private suspend fun attemptSpeculativeRecovery(
        audioWav: ByteArray,
        firstPass: Transcription,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
    ): BiasedTranscription? {
        val spec = applier.speculativeBiasTerms(firstPass.text, dict)
        val candidates = spec.filter { eligibleSpecSpan(it.span) }
        if (candidates.isEmpty()) return null
        val canonicals = candidates.map { it.canonical }
        // The prompt lists canonicals in reverse of the order speculativeBiasTerms returned them.
        // Reconciliation below uses the original order.
        val prompt = applier.asrPrompt(canonicals.reversed()) ?: return null
        val biased = try {
            val options = operationScope.options("speculative-recovery", prompt, language, engine, canonicals.reversed())
            transcriber.transcribe(audioWav, options)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            coroutineContext.ensureActive()
            return null
        }
        if (BiasDensityGuard.isMateriallyDenser(firstPass.text, biased.text)) {
            BiasLog.log("tier=recovery bias REJECTED — speculative pass collapsed; kept unbiased draft")
            return null
        }
        // Plain reconcile is used here, not the union: per the method's rule, only non-word spans
        // of the draft are replaced.
        val result = ASRReconciler.reconcile(firstPass.text, biased.text, canonicals) { WordOracle.isRealWord(it) }
        if (result.replacements.isEmpty()) {
            BiasLog.log("tier=recoveryNoOp primed=$canonicals (no non-word span recovered)")
            // A no-op still returns a result, with tier recoveryNoOp, so the caller does not log
            // tier none.
            return BiasedTranscription(firstPass, "recoveryNoOp", emptyList(), language)
        }
        // Segments come from the first pass, patched by whole-word replacement. The biased pass's
        // segments are not used.
        val segments = firstPass.segments.map { seg ->
            var text = seg.text
            for (r in result.replacements) {
                text = ASRReconciler.replaceWholeWord(text, r.heard, r.canonical)
            }
            seg.copy(text = text)
        }
        val recovered = firstPass.copy(text = result.text, segments = segments)
        BiasLog.log(
            "tier=recovered primed=$canonicals recovered=${result.replacements.joinToString(", ") { "${it.heard}->${it.canonical}" }}",
        )
        return BiasedTranscription(recovered, "recovered", emptyList(), language, result.replacements)
    }

    /** One unbiased pass; null on any failure other than cancellation. */
    private suspend fun reTranscribeUnbiased(
        audioWav: ByteArray,
        engine: TranscriptionEngine,
        language: String?,
        operationScope: AsrOperationScope,
        kind: String,
    ): Transcription? =
        try {
            transcriber.transcribe(audioWav, operationScope.options(kind, null, language, engine))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Failures are swallowed, so callers treat null as "no evidence" and keep their
            // current result.
            null
        }

    /** When pass-1 extends beyond the accepted pass, one confirming retry; its result is
     *  adopted only when it confirms the tail and does not collapse. */
    private suspend fun tailGuard(
        firstPass: Transcription,
        accepted: Transcription,
        audioWav: ByteArray,
        carrierPrompt: String,
        carrierTerms: List<String>,
        unionSpec: List<String>,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
    ): TailAdoption {
        val shortfall = TailRecovery.detectShortfall(firstPass.text, accepted.text)
            ?: return TailAdoption(accepted, null, null)
        BiasLog.log("tail shortfall: pass-1 extends +${shortfall.tail.size}w beyond pass-2 — one confirming retry")
        val retry = try {
            val options = operationScope.options("tail-confirmation", carrierPrompt, language, engine, carrierTerms)
            transcriber.transcribe(audioWav, options)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            BiasLog.log("tail retry failed — kept accepted result")
            return TailAdoption(accepted, "retryFailed", null)
        }
        if (!TailRecovery.retryConfirms(retry.text, shortfall)) {
            BiasLog.log("tail retry did not confirm — kept accepted result")
            return TailAdoption(accepted, "unconfirmed", null)
        }
        var adopted = retry
        var adoptedReplacements: List<ASRReconciler.Replacement>? = null
        // When a union canonical was primed, the retry gets the same union reconcile as the
        // accepted pass. This keeps recovered terms consistent.
        if (unionSpec.isNotEmpty()) {
            val rec = ASRReconciler.reconcileUnion(firstPass.text, retry.text, unionSpec) { WordOracle.isRealWord(it) }
            val segments = if (firstPass.segments.size == retry.segments.size) {
                retry.segments.mapIndexed { idx, seg ->
                    if (Tokenizer.words(firstPass.segments[idx].text).isEmpty()) {
                        seg
                    } else {
                        seg.copy(
                            text = ASRReconciler.reconcileUnion(firstPass.segments[idx].text, seg.text, unionSpec) {
                                WordOracle.isRealWord(it)
                            }.text,
                        )
                    }
                }
            } else {
                retry.segments
            }
            adopted = retry.copy(text = rec.text, segments = segments)
            adoptedReplacements = rec.replacements
        }
        // Density is measured against pass-1 after reconciling, so a retry that confirms the tail
        // but drops words elsewhere is still refused.
        if (BiasDensityGuard.isMateriallyDenser(firstPass.text, adopted.text)) {
            BiasLog.log("tail retry density-collapsed after reconcile — kept accepted result")
            return TailAdoption(accepted, "unconfirmed", null)
        }
        BiasLog.log("tail recovered: +${shortfall.tail.size}w confirmed by retry")
        return TailAdoption(adopted, "recovered", adoptedReplacements)
    }

    /** Transcribes with retries. Without a take, transient failures (5xx, timeout, network)
     *  are retried with the bias prompt dropped; with a take, [AsrRetryPolicy] decides and
     *  at most one retry is made. */
    private suspend fun transcribeWithRetry(
        audioWav: ByteArray,
        prompt: String?,
        engine: TranscriptionEngine,
        language: String?,
        operationScope: AsrOperationScope,
        operationKind: String,
        promptTerms: List<String> = emptyList(),
    ): Transcription {
        // Each failed retryable attempt overwrites this, so the final throw reports the last real
        // error. The placeholder is thrown unchanged only when the attempt range is empty, which
        // happens when transcriptionRetries is negative.
        var lastError: Throwable = DictateException.Network("unknown")
        // A take-less scope gets transcriptionRetries extra attempts; a take caps them at one.
        // With transcriptionRetries = 3, that is 4 attempts without a take and 2 with one; with 0,
        // a single attempt either way.
        val maximumRetries = if (operationScope.take == null) transcriptionRetries else minOf(1, transcriptionRetries)
        for (attempt in 0..maximumRetries) {
            try {
                // Without a take, every retry after the first attempt drops the bias prompt. With
                // a take, the same prompt is sent again on each attempt.
                val retryPrompt = if (operationScope.take == null && attempt > 0) null else prompt
                if (operationScope.take == null && attempt > 0 && prompt != null) {
                    BiasLog.log("retry attempt $attempt: bias prompt dropped")
                }
                val opts = operationScope.options(
                    operationKind,
                    retryPrompt,
                    language,
                    engine,
                    if (retryPrompt == null) emptyList() else promptTerms,
                )
                return transcriber.transcribe(audioWav, opts)
            } catch (e: Throwable) {
                // Cancellation is checked before any classification, so a cancelled take is never
                // retried or delayed.
                if (e is CancellationException) throw e
                if (operationScope.take != null) {
                    val decision = AsrRetryPolicy.classify(e)
                    if (decision is AsrRetryPolicy.Decision.Retryable && attempt < maximumRetries) {
                        // A Retryable decision with no foreground delay ends the loop at once with
                        // the original error.
                        val delayMs = AsrRetryPolicy.foregroundDelayMs(decision, attempt + 1) ?: throw e
                        lastError = e
                        delay(delayMs)
                        continue
                    }
                    throw e
                }
                when {
                    // Without a take, only HTTP 5xx, the Timeout object (compared by identity) and
                    // Network errors are retried. Anything else, including 4xx, is rethrown
                    // immediately.
                    e is DictateException.Http && e.status in 500..599 -> lastError = e
                    e === DictateException.Timeout -> lastError = e
                    e is DictateException.Network -> lastError = e
                    else -> throw e
                }
            }
        }
        throw lastError
    }

    private class TailAdoption(
        val transcription: Transcription,
        val outcome: String?,
        val replacements: List<ASRReconciler.Replacement>?,
    )

    /** Emits the final transcript, then the cleanup result: hygiene only when cleanup is off or
     *  not needed, chunked cleanup for long text, otherwise the enhancer; an enhancer failure
     *  falls back to the hygiene-cleaned raw text. */
    private suspend fun FlowCollector<PipelineEvent>.emitPostTranscription(
        raw: String,
        dict: UserDictionary,
        enhanceEnabled: Boolean,
        mode: FormattingMode,
        biasTier: String,
        promptTerms: List<String>,
        echoTerms: List<String> = emptyList(),
        contextTerms: List<String> = emptyList(),
        recoveredConfusions: List<ASRReconciler.Replacement> = emptyList(),
        asrWordCounts: BiasTrace.ASRWordCounts? = null,
        tailOutcome: String? = null,
        context: DestinationContext? = null,
        effectiveLanguage: String,
        romanize: Boolean,
        takeId: String? = null,
        sonioxSession: SonioxSessionRef? = null,
        onSonioxComplete: ((state: String, winner: String?) -> Unit)? = null,
    ) {
        /**
         * The raw transcript is always emitted before any cleanup starts, so collectors can show
         * it even if cleanup later fails.
         */
        emit(PipelineEvent.FinalTranscript(raw))
        val isEng = isEnglishLang(effectiveLanguage)
        val scriptMode = if (romanize) "romanize" else null
        /**
         * English gets candidate hints. Other languages get orthographic hints, with a CJK flag
         * derived from the effective language.
         */
        val candidates = if (isEng) {
            applier.candidateHints(raw, dict)
        } else {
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
        /**
         * Because && binds tighter than ||, this reads: enhancement off, OR (English AND the LLM
         * can be skipped AND no candidate hints). Non-English text always goes to cleanup while
         * enhancement is on.
         */
        if (!enhanceEnabled || isEng && CleanupPrompt.shouldSkipLLM(raw) && candidates.isEmpty()) {
            emit(PipelineEvent.Completed(DictationResult(raw, TextHygiene.apply(raw), false, null, trace, effectiveLanguage)))
            return
        }
        /**
         * Long text goes through ChunkedCleanup. This function does not catch its exceptions, so
         * they reach the caller's handler and surface as Failed instead of OfflineFallback.
         */
        if (ChunkedCleanup.shouldChunk(raw)) {
            emit(PipelineEvent.CleaningStarted)
            val cleanup = ChunkedCleanup(enhancer, applier, takeId = takeId)
            val outcome = cleanup.run(raw, dict, candidates, mode, context, effectiveLanguage, scriptMode)
            emit(
                PipelineEvent.Completed(
                    DictationResult(raw, TextHygiene.apply(outcome.text), outcome.usedLLM, outcome.usage, trace, effectiveLanguage),
                ),
            )
            return
        }
        emit(PipelineEvent.CleaningStarted)
        var cleaned = ""
        var usage: EnhancementUsage? = null
        var meta: CleanupResponseMeta? = null
        try {
            val request = EnhancementRequest(
                raw,
                candidates,
                mode,
                context = context,
                language = effectiveLanguage,
                scriptMode = scriptMode,
                takeId = takeId,
                cleanupRoute = CleanupRoute(cleanupHostProvider?.invoke() ?: CleanupHost.SUPABASE),
                sonioxSession = sonioxSession,
                onSonioxComplete = onSonioxComplete,
            )
            enhancer.enhance(request).collect { event ->
                when (event) {
                    is EnhancementEvent.Content -> {
                        cleaned += event.text
                        // Chunks reach the collector as they stream. If the enhancer fails midway,
                        // OfflineFallback follows chunks that were already emitted.
                        emit(PipelineEvent.CleanedDelta(event.text))
                    }
                    is EnhancementEvent.Done -> { usage = event.usage; meta = event.meta }
                    else -> {}
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any non-cancellation enhancer failure yields the hygiene-cleaned raw text with
            // usedLLM false and no usage. This differs from run's Failed path.
            val clean = TextHygiene.apply(raw)
            emit(PipelineEvent.OfflineFallback(clean))
            emit(PipelineEvent.Completed(DictationResult(raw, clean, false, null, trace, effectiveLanguage)))
            return
        }
        val trimmedCleaned = cleaned.trim()
        /**
         * An enhancer that streams only whitespace counts as not used: the final text falls back
         * to raw, although any Usage it reported is still attached.
         */
        val usedLLM = trimmedCleaned.isNotEmpty()
        val finalText = TextHygiene.apply(if (usedLLM) trimmedCleaned else raw)
        emit(PipelineEvent.Completed(DictationResult(raw, finalText, usedLLM, usage, trace, effectiveLanguage, cleanupMeta = meta)))
    }
}
