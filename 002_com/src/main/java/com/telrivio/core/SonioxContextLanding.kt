/*
 * Measures how attached context terms fared in one dictation. A term lands when its normalized
 * word sequence appears in the raw transcript. A landed term is adverse when it was in the
 * inserted text, is missing from the final text, and the two texts share an anchor.
 */
package com.telrivio.core

internal object SonioxContextLanding {

    data class Summary(
        val attachedCount: Int,
        val landedCount: Int,
        val adverseCanonicals: List<String>
    )

    fun evaluate(
        attachedTerms: List<String>,
        raw: String,
        insertedText: String?,
        finalText: String?
    ): Summary {
        val rawWords = normalizedWords(raw)
        val insertedWords = insertedText?.let { normalizedWords(it) }
        val finalWords = finalText?.let { normalizedWords(it) }
        var landed = 0
        /**
         * A set, so a term repeated in attachedTerms is reported as adverse once, while landed and
         * attachedCount still count every repeat.
         */
        val adverse = mutableSetOf<String>()

        for (term in attachedTerms) {
            val words = normalizedWords(term)
            // Terms that normalize to no words, or that are absent from raw, count as neither
            // landed nor adverse.
            if (words.isEmpty() || !containsRun(words, rawWords)) continue
            landed++
            if (insertedWords != null &&
                finalWords != null &&
                containsRun(words, insertedWords) &&
                !containsRun(words, finalWords) &&
                LearningEngine.sharesAnchor(insertedText.orEmpty(), finalText.orEmpty())
            ) {
                adverse += term
            }
        }

        return Summary(attachedTerms.size, landed, adverse.toList())
    }

    private fun normalizedWords(text: String): List<String> =
        Tokenizer.words(text).map(DictionaryApplier::normalizedSurface).filter { it.isNotEmpty() }

    private fun containsRun(needle: List<String>, haystack: List<String>): Boolean {
        // This case cannot arise from evaluate, which skips empty terms before calling here.
        if (needle.isEmpty()) return true
        if (needle.size > haystack.size) return false
        // Words must match contiguously and in order; for example, a 2-word needle in a 5-word
        // haystack tries starts 0 through 3.
        for (start in 0..haystack.size - needle.size) {
            if (needle.indices.all { offset -> needle[offset] == haystack[start + offset] }) return true
        }
        return false
    }
}
