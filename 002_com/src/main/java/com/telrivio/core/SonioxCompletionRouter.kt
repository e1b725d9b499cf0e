/*
 * Picks a completion route from the raw text by first gathering dictionary candidate hints for the
 * language, then deciding whether enhancement applies; text that needs chunking always goes
 * COMPLETE_FIRST.
 */
package com.telrivio.core

internal object SonioxCompletionRouter {

    fun route(
        raw: String,
        dict: UserDictionary,
        applier: DictionaryApplier = DictionaryApplier(),
        enhanceEnabled: Boolean,
        effectiveLanguage: String
    ): SonioxCompletionRoute {
        val isEng = DictationPipeline.isEnglishLang(effectiveLanguage)
        // English uses candidateHints, while other languages use orthographic hints and pass
        // whether the language is CJK.
        val candidates = if (isEng) {
            applier.candidateHints(raw, dict)
        } else {
            applier.orthographicCandidateHints(raw, dict, DictationPipeline.isCJK(effectiveLanguage))
        }
        // Non-English text always qualifies for enhancement; English qualifies when shouldSkipLLM
        // is false or any candidate hint exists.
        if (enhanceEnabled && (!isEng || !CleanupPrompt.shouldSkipLLM(raw) || candidates.isNotEmpty())) {
            return if (ChunkedCleanup.shouldChunk(raw)) SonioxCompletionRoute.COMPLETE_FIRST
            else SonioxCompletionRoute.ENHANCE_PIGGYBACK
        }
        return SonioxCompletionRoute.COMPLETE_FIRST
    }
}
