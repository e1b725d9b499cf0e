/*
 * Private helpers build a bias prompt for the next chunk from dictionary terms found in the text
 * transcribed so far; the other helpers forward word checks to WordOracle or format a replacement.
 */
package com.telrivio.core

class DictationPipeline {

    companion object {

        /** Builds the bias prompt for the next chunk from the text transcribed so far. */
        private fun makeChunkedSessionBiasPrompt(
            applier: DictionaryApplier,
            dictionary: UserDictionary,
            accumulatedText: String,
        ): ChunkBiasPrompt? {
            // The same term list feeds both the prompt and the result, so the returned
            // ChunkBiasPrompt always carries the terms its prompt was built from.
            val terms = applier.asrBiasTermsForDraft(accumulatedText, dictionary)
            // When asrPrompt returns null, the whole result is null rather than a prompt with no
            // text.
            return applier.asrPrompt(terms)?.let { ChunkBiasPrompt(terms, it) }
        }

        /**
         * Forwards to WordOracle.isRealWord unchanged; every IsRealWord helper here has this same
         * body, so all of them agree on any word.
         */
        private fun biasEnglishNoPartialIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)

        private fun biasEnglishNoPartialNestedIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)

        /** Formats a replacement as "heard->canonical". */
        private fun biasEnglishNoPartialDescribe(replacement: ASRReconciler.Replacement): CharSequence =
            "${replacement.heard}->${replacement.canonical}"

        private fun attemptPartialResultRescueIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)

        private fun attemptPartialResultRescueNestedIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)

        /** Formats a replacement as "heard->canonical". */
        private fun attemptPartialResultRescueDescribe(replacement: ASRReconciler.Replacement): CharSequence =
            "${replacement.heard}->${replacement.canonical}"

        private fun attemptSpeculativeRecoveryIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)

        /** Formats a replacement as "heard->canonical". */
        private fun attemptSpeculativeRecoveryDescribe(replacement: ASRReconciler.Replacement): CharSequence =
            "${replacement.heard}->${replacement.canonical}"

        /**
         * The tail guard helpers use that same delegation.
         */
        private fun tailGuardIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)

        private fun tailGuardNestedIsRealWord(word: String): Boolean =
            WordOracle.isRealWord(word)
    }
}
