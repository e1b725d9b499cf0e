/*
 * Runs extra transcription passes over the same WAV audio and merges them with an earlier result
 * so that user-dictionary terms can be recovered. Speculative bias terms from the applier,
 * filtered by eligibleSpecSpan, decide which canonicals prime a pass's prompt. BiasDensityGuard
 * throws away any pass that collapses, and ASRReconciler merges the surviving pass with the
 * earlier text and reports each heard→canonical replacement. Every attempt returns null to mean
 * "keep the earlier result", while coroutine cancellation is always rethrown. The injected
 * transcriber and applier are the only state the methods share.
 */
package com.telrivio.core

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class DictationPipeline(
    private val transcriber: TranscriptionProvider,
    private val applier: DictionaryApplier = DictionaryApplier(),
) {
    /**
     * Picks at most one eligible speculative canonical for [draft] that is not already among the
     * [evidenced] terms (compared case-insensitively).
     */
    private fun speculativeUnionCanonicals(
        draft: String,
        dict: UserDictionary,
        evidenced: List<String>,
    ): List<String> {
        // Both sides are lowercased, so an evidenced "Foo" also blocks a canonical spelled "foo".
        val evidencedLower = evidenced.map { it.lowercase() }.toSet()
        val out = ArrayList<String>()
        for (term in applier.speculativeBiasTerms(draft, dict)) {
            if (!eligibleSpecSpan(term.span)) continue
            if (term.canonical.lowercase() in evidencedLower) continue
            out.add(term.canonical)
            // The loop stops after the first addition, so the result holds zero or one term and
            // the order of speculativeBiasTerms decides which one wins.
            if (out.size >= 1) break
        }
        return out
    }

    private suspend fun attemptPartialResultRescue(
        audioWav: ByteArray,
        t: Transcription,
        partialTerms: List<String>,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        operationScope: AsrOperationScope,
    ): BiasedTranscription? {
        // Prime a second pass with the one-shot's near-match canonical plus the evidenced partial
        // terms, then accept its replacements only when the pass did not collapse and no heard
        // span is phonetically close to an evidenced term.
        val rescueSpec = speculativeUnionCanonicals(t.text, dict, partialTerms)
        // Without a fresh near-match canonical there is nothing beyond the partial terms to
        // recover, so no second pass is spent.
        if (rescueSpec.isEmpty()) return null
        // The speculative canonical comes first and the evidenced partial terms follow; this same
        // list feeds both the prompt and the pass options.
        val carrierTerms = rescueSpec + partialTerms
        val prompt = applier.asrPrompt(carrierTerms) ?: return null
        BiasLog.log(
            "tier=partial RESCUE pass (near-match in the one-shot result) promptTerms=$carrierTerms",
        )
        val t2 = try {
            transcriber.transcribe(
                audioWav,
                operationScope.options(
                    "partial-result-rescue",
                    prompt,
                    "en",
                    engine,
                    carrierTerms,
                ),
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // CancellationException is an Exception, so it has to be caught and rethrown before
            // the generic handler would swallow it.
            throw e
        } catch (e: Exception) {
            // This throws if the coroutine was cancelled while the failure surfaced, so a
            // cancelled job is not logged and treated as an ordinary failed pass.
            currentCoroutineContext().ensureActive()
            BiasLog.log("tier=partial rescue pass failed — kept the one-shot")
            return null
        }
        if (BiasDensityGuard.isMateriallyDenser(t.text, t2.text)) {
            BiasLog.log(
                "tier=partial rescue REJECTED — pass collapsed to ${BiasDensityGuard.wordCount(t2.text)}w; " +
                    "kept one-shot ${BiasDensityGuard.wordCount(t.text)}w",
            )
            return null
        }
        // Only rescueSpec is offered as a target, so the evidenced partial terms prime the pass
        // but are never reported as replacements here.
        val rec = ASRReconciler.reconcileUnion(t.text, t2.text, rescueSpec) { false }
        if (rec.replacements.isEmpty()) {
            BiasLog.log("tier=partial rescue no-op — kept the one-shot")
            return null
        }
        // A heard span close to an evidenced partial term has ambiguous provenance.
        for (r in rec.replacements) {
            for (evidenced in partialTerms) {
                // A single replacement within normalized distance 0.5 of any evidenced term
                // rejects the whole rescue, not just that replacement.
                if (DictionaryApplier.normalizedPhoneticDistance(r.heard, evidenced) <= 0.5) {
                    BiasLog.log(
                        "tier=partial rescue REJECTED — heard span ${r.heard} is near carrier " +
                            "term $evidenced (ambiguous provenance)",
                    )
                    return null
                }
            }
        }
        // With matching segment counts, reconcile segment by segment; a one-shot segment without
        // words takes the rescue pass's segment as is.
        val segments = if (t.segments.size == t2.segments.size) {
            t.segments.zip(t2.segments).map { (uSeg, bSeg) ->
                if (Tokenizer.words(uSeg.text).isEmpty()) {
                    bSeg
                } else {
                    val r = ASRReconciler.reconcileUnion(uSeg.text, bSeg.text, rescueSpec) { false }
                    // copy keeps the rescue pass's other segment fields and swaps in only the
                    // reconciled text.
                    bSeg.copy(text = r.text)
                }
            }
        } else {
            // When the segment counts differ, the rescue pass's segments are used unreconciled,
            // while the top-level text is still the reconciled one.
            t2.segments
        }
        if (rec.replacements.isNotEmpty()) {
            BiasLog.log(
                "tier=partialRescued recovered=" +
                    rec.replacements.joinToString(", ") { "${it.heard}→${it.canonical}" },
            )
        }
        // The rescue result always carries the language "en", whatever language the one-shot used.
        return BiasedTranscription(
            t2.copy(text = rec.text, segments = segments),
            "partialRescued",
            carrierTerms,
            "en",
            rec.replacements,
        )
    }

    /**
     * Re-transcribes with the first pass's eligible speculative canonicals as the prompt and
     * reconciles both passes. Null when there is no candidate or prompt, or when the pass fails
     * or collapses.
     */
    private suspend fun attemptSpeculativeRecovery(
        audioWav: ByteArray,
        firstPass: Transcription,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
    ): BiasedTranscription? {
        val spec = applier.speculativeBiasTerms(firstPass.text, dict)
        // Unlike the rescue path, every eligible candidate is kept, with no cap of one and no
        // exclusion of already evidenced terms.
        val candidates = spec.filter { eligibleSpecSpan(it.span) }
        if (candidates.isEmpty()) return null
        val canonicals = candidates.map { it.canonical }
        // The pass is primed with the candidates in reverse order.
        val prompt = applier.asrPrompt(canonicals.reversed()) ?: return null
        val biased = try {
            transcriber.transcribe(
                audioWav,
                operationScope.options(
                    "speculative-recovery",
                    prompt,
                    language,
                    engine,
                    canonicals.reversed(),
                ),
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation must propagate.
            throw e
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            return null
        }
        if (BiasDensityGuard.isMateriallyDenser(firstPass.text, biased.text)) {
            BiasLog.log("tier=recovery bias REJECTED — speculative pass collapsed; kept unbiased draft")
            return null
        }
        // This path uses reconcile rather than reconcileUnion, with all primed canonicals as
        // targets.
        val result = ASRReconciler.reconcile(firstPass.text, biased.text, canonicals) { false }
        if (result.replacements.isEmpty()) {
            BiasLog.log("tier=recoveryNoOp primed=$canonicals (no non-word span recovered)")
            // Valid outcome, not a fallback: nothing credibly recovered. firstPass IS the answer.
            return BiasedTranscription(firstPass, "recoveryNoOp", emptyList(), language)
        }
        // Segment text is fixed by applying each replacement in turn as a whole-word substitution
        // on the first pass's segments, so the segment boundaries from the first pass stay in
        // place.
        val segments = firstPass.segments.map { seg ->
            var segText = seg.text
            for (r in result.replacements) {
                segText = ASRReconciler.replaceWholeWord(segText, r.heard, r.canonical)
            }
            seg.copy(text = segText)
        }
        val recovered = firstPass.copy(text = result.text, segments = segments)
        BiasLog.log(
            "tier=recovered primed=$canonicals recovered=" +
                result.replacements.joinToString(", ") { "${it.heard}→${it.canonical}" },
        )
        // The bias-term list is empty, even when terms were primed, because the returned text is
        // the first pass with substitutions applied.
        return BiasedTranscription(recovered, "recovered", emptyList(), language, result.replacements)
    }

    /**
     * Re-runs [audioWav] against [engine] with NO decoder-level prompt and returns that
     * transcription, or null on any failure.
     */
    private suspend fun reTranscribeUnbiased(
        audioWav: ByteArray,
        engine: TranscriptionEngine,
        language: String,
        operationScope: AsrOperationScope,
        kind: String,
    ): Transcription? =
        try {
            // Passing null as the prompt and giving no bias-term list makes this an unprimed pass;
            // kind only labels the operation.
            transcriber.transcribe(audioWav, operationScope.options(kind, null, language, engine))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // cooperative cancellation must propagate (see attemptSpeculativeRecovery)
        } catch (e: Throwable) {
            // Every non-cancellation failure becomes null without a log line.
            null
        }
}
