package com.telrivio.core

class DictationPipeline(
    private val applier: DictionaryApplier,
) {

    /**
     * Transcribes [audioWav], choosing a bias tier from the pinned [languages]:
     * English-only tries a partial-biased pass, a single non-English language is transcribed
     * unbiased, and an empty or multi-language set detects first and only biases English results.
     */
    internal suspend fun transcribeBiased(
        audioWav: ByteArray,
        lastPartial: String,
        dict: UserDictionary,
        engine: TranscriptionEngine,
        languages: List<String>,
        romanize: Boolean,
        operationScope: AsrOperationScope,
    ): BiasedTranscription {
        // Only a list that is exactly ["en"] takes this path. Any other single English code goes
        // to the one-language branch, which biases without the partial tier.
        if (languages == listOf("en")) {
            // The terms and the address candidate come from the last streaming partial. If the
            // partial tier is demoted, both are handed to biasEnglishNoPartial so the work is not
            // redone.
            val partialTerms = applier.asrBiasTermsForPartial(lastPartial, dict)
            val partialPrompt = applier.asrPrompt(partialTerms)
            val partialAddress = addressCandidate(lastPartial, dict)
            // The partial tier is used only when no speculative near-match and no address is in the partial.
            if (partialPrompt != null &&
                applier.speculativeBiasTerms(lastPartial, dict).none { eligibleSpecSpan(it.span) } &&
                partialAddress == null
            ) {
                BiasLog.log("tier=partial promptTerms=$partialTerms")
                // A prompt exists here, so the engine is biased toward partialTerms and English is
                // forced.
                val t = transcribeWithRetry(
                    audioWav, partialPrompt, engine, "en", operationScope, "partial-biased", partialTerms,
                )
                // The guard compares the biased text against the partial. Only when it raises an
                // alarm is a costly unbiased re-pass run.
                if (BiasDensityGuard.partialAlarm(lastPartial, t.text)) {
                    val unbiased = reTranscribeUnbiased(
                        audioWav, engine, "en", operationScope, "partial-density-unbiased",
                    )
                    // A null re-pass, or one that is not materially denser, keeps the biased
                    // result and falls through to the rescue step.
                    if (unbiased != null && BiasDensityGuard.isMateriallyDenser(unbiased.text, t.text)) {
                        BiasLog.log(
                            "tier=partial bias REJECTED — biased collapsed to " +
                                BiasDensityGuard.wordCount(t.text) +
                                "w; kept unbiased re-pass " +
                                BiasDensityGuard.wordCount(unbiased.text) + "w"
                        )
                        return BiasedTranscription(unbiased, "partialBiasRejected", partialTerms, "en")
                    }
                }
                // The rescue may replace the biased result. A null return means t is kept as the
                // partial-tier result.
                val rescued = attemptPartialResultRescue(audioWav, t, partialTerms, dict, engine, operationScope)
                if (rescued != null) {
                    return rescued
                }
                return BiasedTranscription(t, "partial", partialTerms, "en")
            }
            // The demotion is logged only when terms existed. With an empty term list, the partial
            // tier had nothing to bias with, so falling through is expected.
            if (partialTerms.isNotEmpty()) {
                BiasLog.log("tier=partial DEMOTED to twoPass (speculative near-match in the partial)")
            }
            // This is the only two-pass call that passes partialTerms and partialAddress along.
            // The other English paths bias from the first pass alone.
            val firstPass = transcribeWithRetry(audioWav, null, engine, "en", operationScope, "unbiased")
            return biasEnglishNoPartial(
                audioWav, firstPass, dict, engine, "en", operationScope, partialTerms, partialAddress,
            )
        }

        if (languages.size == 1) {
            val code = languages[0]
            if (isEnglishLang(code)) {
                // An English code other than a bare "en" is still forced to "en" for the engine.
                // It never sees a partial-derived prompt.
                val firstPass = transcribeWithRetry(audioWav, null, engine, "en", operationScope, "unbiased")
                return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope)
            }
            BiasLog.log("tier=none (pinned non-English: $code)")
            // The pinned code is passed straight to the engine unchanged. The result also reports
            // that code as its language, not the engine's.
            val t = transcribeWithRetry(audioWav, null, engine, code, operationScope, "pinned-unbiased")
            return BiasedTranscription(t, "none", emptyList(), code)
        }

        if (languages.isEmpty()) {
            // A null language lets the engine detect it. The reported language is then mapped to a
            // code before the English check.
            val firstPass = transcribeWithRetry(audioWav, null, engine, null, operationScope, "detect")
            val detected = DictationLanguages.whisperLangCode(firstPass.language)
            if (!isEnglishLang(detected)) {
                BiasLog.log("tier=none (auto-detected non-English: $detected)")
                return BiasedTranscription(firstPass, "none", emptyList(), detected)
            }
            // The detect pass is reused as the first pass, so no extra unbiased transcription is
            // run.
            return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope)
        }

        // Several languages: detect, then snap an out-of-set result to the set's primary language.
        val firstPass = transcribeWithRetry(audioWav, null, engine, null, operationScope, "detect")
        val detected = DictationLanguages.whisperLangCode(firstPass.language)
        // When the detected code is in the set, the detect pass is kept as is. Only English
        // results go on to the bias step.
        if (setContains(languages, detected)) {
            if (!isEnglishLang(detected)) {
                BiasLog.log(
                    "tier=none (detect-within-set in-set: $detected set=[" +
                        languages.joinToString(", ") + "])"
                )
                return BiasedTranscription(firstPass, "none", emptyList(), detected)
            }
            BiasLog.log(
                "tier=detect-within-set in-set English (set=[" + languages.joinToString(", ") + "])"
            )
            return biasEnglishNoPartial(audioWav, firstPass, dict, engine, "en", operationScope)
        }
        // For an out-of-set detection the detect pass is thrown away. A fresh pass is forced in
        // the set's primary language.
        val primary = setPrimary(languages)
        if (!isEnglishLang(primary)) {
            BiasLog.log(
                "tier=none (detect-within-set out-of-set $detected -> snap to $primary set=[" +
                    languages.joinToString(", ") + "])"
            )
            val t = transcribeWithRetry(audioWav, null, engine, primary, operationScope, "snap-primary")
            return BiasedTranscription(t, "none", emptyList(), primary)
        }
        BiasLog.log(
            "tier=detect-within-set out-of-set ($detected) -> snap to English (set=[" +
                languages.joinToString(", ") + "])"
        )
        // With English as primary, the forced-English pass replaces the detect pass as the first
        // pass for the bias step. The audio is therefore transcribed at least twice.
        val englishPass = transcribeWithRetry(audioWav, null, engine, "en", operationScope, "snap-english")
        return biasEnglishNoPartial(audioWav, englishPass, dict, engine, "en", operationScope)
    }
}
