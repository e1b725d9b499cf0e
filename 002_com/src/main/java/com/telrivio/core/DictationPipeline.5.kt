/*
 * Runs a second, prompt-biased transcription pass over English audio when no partial result
 * exists, picking a tier from what the unbiased first draft reveals. Terms are drawn from the
 * draft through the dictionary applier, and the tiers are tried in a fixed order: address biasing,
 * speculative recovery, a verbatim shortcut, then a full two-pass run. The two-pass run discards
 * pass-2 when the density guard flags it against pass-1. Otherwise it merges speculative union
 * canonicals back in, whole text and per segment, and sends the result through the tail guard. Any
 * pass-2 failure other than cancellation falls back to the first draft.
 */
package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

@StabilityInferred(parameters = 0)
class DictationPipeline(
    private val applier: DictionaryApplier
) {

    // What the tail guard decided to keep: the adopted transcription, a verdict for non-clean
    // endings (null when adopted cleanly) and any replacements it wants to report instead.
    private class TailAdoption(
        val transcription: Transcription,
        val outcome: String?,
        val replacements: List<ASRReconciler.Replacement>?,
    )

    /**
     * The returned tier string records which path produced the result, and only the two-pass path
     * issues another engine call here.
     */
    private suspend fun biasEnglishNoPartial(
        audioWav: ByteArray,
        firstPass: Transcription,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
        extraEvidenced: List<String> = emptyList(),
        partialAddress: AddressCarrier.Selection? = null,
    ): BiasedTranscription {
        val draftTermsFromText = applier.asrBiasTermsForDraft(firstPass.text, dict)
        /**
         * Locale.ROOT keeps the comparison independent of device locale; for example, a draft term
         * "Kotlin" and an extra "kotlin" yield only "Kotlin".
         */
        val draftLower = draftTermsFromText.map { it.lowercase(Locale.ROOT) }.toSet()
        // Extra evidenced terms are appended only when the draft did not already yield them.
        val draftTerms = draftTermsFromText + extraEvidenced.filter { it.lowercase(Locale.ROOT) !in draftLower }

        /**
         * An address found in the draft text wins over the caller's partial selection, and either
         * one skips every later tier.
         */
        val addressSel = addressCandidate(firstPass.text, dict) ?: partialAddress
        if (addressSel != null) {
            return addressBiasedPass(audioWav, firstPass, addressSel, draftTerms, engine, language, operationScope)
        }

        val biasPrompt = applier.asrPrompt(draftTerms)
        /**
         * A null prompt means no usable terms, and only then is speculative recovery tried; if it
         * finds nothing, the first pass is returned unchanged with tier "none".
         */
        if (biasPrompt == null) {
            val recovered = attemptSpeculativeRecovery(audioWav, firstPass, dict, engine, language, operationScope)
            if (recovered != null) {
                return recovered
            }
            BiasLog.log("tier=none (no partial, no term retrieved from the unbiased draft)")
            return BiasedTranscription(firstPass, "none", emptyList(), language)
        }

        /**
         * When every term already appears verbatim in the draft, the first pass is kept without a
         * second engine call.
         */
        if (applier.allBiasTermsVerbatim(draftTerms, firstPass.text)) {
            BiasLog.log("tier=oneShotVerbatim promptTerms=$draftTerms")
            return BiasedTranscription(firstPass, "oneShotVerbatim", draftTerms, language)
        }

        // Short term lists get speculative union canonicals added to the carrier prompt.
        val unionSpec = if (draftTerms.size < 6) speculativeUnionCanonicals(firstPass.text, dict, draftTerms) else emptyList()
        val carrierTerms = unionSpec + draftTerms
        /**
         * If the enlarged list yields no prompt, the plain bias prompt is reused, though
         * carrierTerms still lists the union candidates.
         */
        val carrierPrompt = if (unionSpec.isEmpty()) biasPrompt else applier.asrPrompt(carrierTerms) ?: biasPrompt
        BiasLog.log("tier=twoPass promptTerms=$carrierTerms")

        try {
            val pass2 = transcribeWithRetry(audioWav, carrierPrompt, engine, language, operationScope, "biased", carrierTerms)
            // On rejection the first pass is kept, and both word counts are returned so the
            // collapse can be reported.
            if (BiasDensityGuard.isMateriallyDenser(firstPass.text, pass2.text)) {
                BiasLog.log(
                    "tier=twoPass bias REJECTED \u2014 pass-2 collapsed to " +
                        BiasDensityGuard.wordCount(pass2.text) +
                        "w vs unbiased pass-1 " +
                        BiasDensityGuard.wordCount(firstPass.text) +
                        "w; kept pass-1"
                )
                return BiasedTranscription(
                    firstPass, "twoPassBiasRejected", draftTerms, language,
                    pass1WordCount = BiasDensityGuard.wordCount(firstPass.text),
                    pass2WordCount = BiasDensityGuard.wordCount(pass2.text),
                )
            }

            // Without union candidates there is nothing to merge, so pass-2 goes straight to the
            // tail guard with an empty union list.
            if (unionSpec.isEmpty()) {
                val tail = tailGuard(
                    firstPass, pass2, audioWav, carrierPrompt, carrierTerms,
                    emptyList(), engine, language, operationScope
                )
                return BiasedTranscription(
                    tail.transcription, "twoPass", carrierTerms, language,
                    pass1WordCount = BiasDensityGuard.wordCount(firstPass.text),
                    pass2WordCount = BiasDensityGuard.wordCount(pass2.text),
                    tailGuardOutcome = tail.outcome,
                )
            }

            // The always-true predicate accepts every candidate replacement the reconciler
            // proposes.
            val rec = ASRReconciler.reconcileUnion(firstPass.text, pass2.text, unionSpec) { true }
            // Segments are reconciled one-to-one only when both passes split the audio alike.
            val segments = if (firstPass.segments.size == pass2.segments.size) {
                pass2.segments.mapIndexed { idx, seg ->
                    if (Tokenizer.words(firstPass.segments[idx].text).isEmpty()) {
                        seg
                    } else {
                        seg.copy(
                            text = ASRReconciler.reconcileUnion(
                                firstPass.segments[idx].text, seg.text, unionSpec
                            ) { true }.text
                        )
                    }
                }
            } else {
                pass2.segments
            }
            if (rec.replacements.isNotEmpty()) {
                BiasLog.log("tier=twoPass union recovered=" + rec.replacements.joinToString(", ") { it.toString() })
            }
            val recovered = pass2.copy(text = rec.text, segments = segments)
            val tail = tailGuard(
                firstPass, recovered, audioWav, carrierPrompt, carrierTerms,
                unionSpec, engine, language, operationScope
            )
            return BiasedTranscription(
                tail.transcription, "twoPass", carrierTerms, language,
                trustedAdoptions = tail.replacements ?: rec.replacements,
                pass1WordCount = BiasDensityGuard.wordCount(firstPass.text),
                pass2WordCount = BiasDensityGuard.wordCount(pass2.text),
                tailGuardOutcome = tail.outcome,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the broad Throwable branch below cannot swallow it.
            throw e
        } catch (e: DictateException.QuotaExceeded) {
            BiasLog.log("tier=twoPass pass-2 hit the quota boundary \u2014 kept the unbiased first draft (D-105)")
            // On quota exhaustion the first pass is returned with the draft terms, not the carrier
            // terms.
            return BiasedTranscription(firstPass, "twoPass", draftTerms, language)
        } catch (e: Throwable) {
            // ensureActive throws if the coroutine was cancelled while the failure surfaced, so a
            // cancelled job does not fall back to the draft.
            currentCoroutineContext().ensureActive()
            BiasLog.log("tier=twoPass pass-2 failed \u2014 kept the unbiased first draft")
            return BiasedTranscription(firstPass, "twoPass", draftTerms, language)
        }
    }
}
