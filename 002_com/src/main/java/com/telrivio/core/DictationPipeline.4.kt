package com.telrivio.core

import java.util.concurrent.CancellationException

/**
 * Holds the DictionaryApplier that turns bias terms into an ASR prompt and checks whether those
 * terms already appear verbatim in a transcript.
 */
class DictationPipeline(private val applier: DictionaryApplier) {

    /**
     * Pairs a transcription with an optional outcome label and an optional list of reconciler
     * replacements.
     */
    private class TailAdoption(
        val transcription: Transcription,
        val outcome: String?,
        val replacements: List<ASRReconciler.Replacement>?,
    )

    /**
     * Result of a bias pass: the transcription that was kept, the tier that decided it, the prompt
     * terms used, and the word counts / tail outcome / anchored address observed along the way.
     */
    internal class BiasedTranscription(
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

    /** Per-take ASR context; builds the [TranscriptionOptions] for each operation kind. */
    internal data class AsrOperationScope(
        val take: AsrTakeContext?,
        val trace: TakeTimingTrace?,
        val durableCheckpointSink: DurableAsrCheckpointSink?,
        val prefix: String,
        val manualRetryGeneration: Int,
        val hostTakeId: String? = null,
    ) {
        /**
         * With no take, the operation key, durable checkpoint sink and prompt terms are dropped
         * and hostTakeId passes through. With a take, hostTakeId becomes null and the key comes
         * from "$prefix/$kind" plus the retry generation. For example, prefix "p" and kind
         * "biased" give a key built from "p/biased".
         */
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
            take = take,
            operationKey = if (take == null) null
                else AsrOperationKinds.manualRetry("$prefix/$kind", manualRetryGeneration),
            trace = trace,
            durableCheckpointSink = if (take == null) null else durableCheckpointSink,
            promptTerms = if (take == null) emptyList() else promptTerms,
            hostTakeId = if (take == null) hostTakeId else null,
        )
    }

    /**
     * Returns a candidate only when the text holds an address span and the dictionary has at least
     * one usable enrolled email. Otherwise it returns null.
     */
    private fun addressCandidate(
        text: String,
        dict: UserDictionary,
    ): AddressCarrier.Selection? {
        val span = AddressCarrier.detectAddressSpan(AddressCarrier.addressTokens(text))
            ?: return null
        // Keeps only enforced entries that are not edge-truncation quarantined and whose canonical
        // form parses as an email. Sorting by canonical makes the candidate list independent of
        // dictionary order.
        val enrolled = dict.all.mapNotNull { entry ->
            if (!entry.isEnforced || entry.isEdgeTruncationQuarantinedEntry) return@mapNotNull null
            val parsed = AddressCarrier.parseEnrolledEmail(entry.canonical)
                ?: return@mapNotNull null
            AddressCarrier.EnrolledEmail(
                canonical = entry.canonical,
                parsed = parsed,
                confirmations = entry.confirmations,
            )
        }.sortedBy { it.canonical }
        // Skips selectCandidate when no email qualifies.
        if (enrolled.isEmpty()) return null
        return AddressCarrier.selectCandidate(span, enrolled)
    }

    /**
     * Runs a second, address-biased transcription and checks it in turn for density, address
     * landing and tail. Every rejection, and any failure other than cancellation, falls back to
     * the first pass.
     */
    private suspend fun addressBiasedPass(
        audioWav: ByteArray,
        firstPass: Transcription,
        sel: AddressCarrier.Selection,
        draftTerms: List<String>,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
    ): BiasedTranscription {
        // Adds the selected canonical address to the draft terms, with an empty exclusion set.
        val composed = AddressCarrier.composeCarrier(draftTerms, sel.canonical, emptySet())
        // Without a prompt there is nothing to bias, so the first pass is kept under tier "none".
        val carrierPrompt = applier.asrPrompt(composed)
            ?: return BiasedTranscription(firstPass, "none", emptyList(), language)
        // If every term already appears verbatim in the first pass, re-transcribing would gain
        // nothing. The first pass is kept, but the composed terms are still reported.
        if (applier.allBiasTermsVerbatim(composed, firstPass.text)) {
            BiasLog.log("tier=oneShotVerbatim promptTerms=$composed (address verbatim)")
            return BiasedTranscription(
                transcription = firstPass,
                tier = "oneShotVerbatim",
                promptTerms = composed,
                effectiveLanguage = language,
            )
        }
        BiasLog.log("tier=address(${sel.branch}) promptTerms=$composed")
        return try {
            val retried = transcribeWithRetry(
                audioWav, carrierPrompt, engine, language, operationScope,
                "biased", composed,
            )
            // A biased pass judged materially denser than pass one is discarded. Both word counts
            // are recorded for the log and the result.
            if (BiasDensityGuard.isMateriallyDenser(firstPass.text, retried.text)) {
                BiasLog.log(
                    "tier=addressRejectedDensity — biased pass collapsed to " +
                        "${BiasDensityGuard.wordCount(retried.text)}w; kept pass-1",
                )
                return BiasedTranscription(
                    transcription = firstPass,
                    tier = "addressRejectedDensity",
                    promptTerms = emptyList(),
                    effectiveLanguage = language,
                    pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                    pass2Words = BiasDensityGuard.wordCount(retried.text),
                )
            }
            // The biased pass is only accepted if the canonical address actually lands in its
            // text.
            if (!AddressCarrier.acceptance(retried.text, sel.canonical)) {
                BiasLog.log(
                    "tier=addressRejectedNoLanding — kept the reference draft",
                )
                return BiasedTranscription(
                    transcription = firstPass,
                    tier = "addressRejectedNoLanding",
                    promptTerms = emptyList(),
                    effectiveLanguage = language,
                    pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                    pass2Words = BiasDensityGuard.wordCount(retried.text),
                )
            }
            // The tail check receives both passes plus the audio and carrier prompt, so it can
            // adopt a different ending.
            val tail = tailGuard(firstPass, retried, audioWav, carrierPrompt, composed, emptyList(), engine, language, operationScope)
            var gated = tail.transcription
            var tailOutcome = tail.outcome
            // A tail adoption that changed the text is kept only if the address still lands in it.
            // Otherwise the accepted biased pass is restored and the outcome is overwritten.
            if (gated.text != retried.text &&
                !AddressCarrier.acceptance(gated.text, sel.canonical)
            ) {
                BiasLog.log(
                    "tail adoption REJECTED by address landing — kept the accepted biased pass",
                )
                gated = retried
                tailOutcome = "tailRejectedAddress"
            }
            // "addressRescued" marks a pass driven only by the address (no draft terms).
            // "addressEvidenced" marks one where draft terms were also present.
            BiasedTranscription(
                transcription = gated,
                tier = if (draftTerms.isEmpty()) "addressRescued" else "addressEvidenced",
                promptTerms = composed,
                effectiveLanguage = language,
                pass1Words = BiasDensityGuard.wordCount(firstPass.text),
                pass2Words = BiasDensityGuard.wordCount(retried.text),
                tailOutcome = tailOutcome,
                anchoredAddress = sel.canonical,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being swallowed by the generic
            // catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure keeps the draft with no prompt terms and no word counts.
            BiasLog.log("tier=addressPassFailed ($e) — kept the draft")
            BiasedTranscription(firstPass, "addressPassFailed", emptyList(), language)
        }
    }
}
