package com.telrivio.core

object SonioxContextLanding {
    data class Summary(
        val attachedCount: Int,
        val landedCount: Int,
        val adverseCanonicals: List<String>,
    )

    /**
     * A null finalText skips the adverse check, so only the landed count is reported.
     */
    fun evaluate(attachedTerms: List<String>, raw: String, finalText: String?): Summary {
        val rawWords = normalizedWords(raw)
        val finalWords = finalText?.let(::normalizedWords)
        var landed = 0
        // Terms present in the raw transcript but missing from the final text.
        val adverse = linkedSetOf<String>()
        for (term in attachedTerms) {
            val words = normalizedWords(term)
            // Terms that normalize to no words are never counted as landed.
            if (words.isEmpty() || !containsRun(words, rawWords)) continue
            landed += 1
            // Duplicate attached terms each count as landed, but the set keeps one adverse entry,
            // in first-seen order.
            if (finalWords != null && !containsRun(words, finalWords)) adverse.add(term)
        }
        return Summary(attachedTerms.size, landed, adverse.toList())
    }

    private fun normalizedWords(text: String): List<String> =
        Tokenizer.words(text).map(DictionaryApplier::normalizedSurface).filter { it.isNotEmpty() }

    private fun containsRun(needle: List<String>, haystack: List<String>): Boolean {
        if (needle.isEmpty()) return true
        if (needle.size > haystack.size) return false
        for (start in 0..(haystack.size - needle.size)) {
            if (needle.indices.all { haystack[start + it] == needle[it] }) return true
        }
        return false
    }
}
