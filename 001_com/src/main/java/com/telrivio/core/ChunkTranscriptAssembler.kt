package com.telrivio.core

object ChunkTranscriptAssembler {
    /**
     * Blank transcripts are skipped, so an empty or all-blank list yields an empty string.
     */
    fun join(transcripts: List<String>, maxOverlapWords: Int = 12): String {
        var joined = ""
        for (transcript in transcripts) {
            val next = transcript.trim()
            if (next.isEmpty()) continue
            joined = if (joined.isEmpty()) next else append(joined, next, maxOverlapWords)
        }
        return joined.trim()
    }

    private fun append(base: String, next: String, maxOverlapWords: Int): String {
        val baseWords = normalizedWords(base)
        val nextWords = normalizedWords(next)
        val maximumOverlap = minOf(maxOverlapWords, baseWords.size, nextWords.size)

        // Find the longest run (at least two words) where the start of next repeats the end of base.
        var overlap = 0
        if (maximumOverlap >= 2) {
            for (count in maximumOverlap downTo 2) {
                // Words are compared after normalization, e.g. base ending "see you later" and
                // next "you later then" overlap by 2, giving "...see you later then".
                if (baseWords.takeLast(count) == nextWords.take(count)) {
                    overlap = count
                    break
                }
            }
        }

        val appended = if (overlap > 0) dropFirstWords(overlap, next) else next
        // Every word of next was overlap, so base is returned unchanged.
        if (appended.isEmpty()) return base
        val separator = if (base.lastOrNull()?.isWhitespace() == false) " " else ""
        return base + separator + appended
    }

    private fun normalizedWords(text: String): List<String> =
        Tokenizer.words(text)
            .map { HallucinationFilter.normalize(it) }
            .filter { it.isNotEmpty() }

    private fun dropFirstWords(count: Int, text: String): String {
        if (count <= 0) return text
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Count only the words that survive normalization, matching how the overlap was measured.
        var dropped = 0
        var consumed = 0
        while (dropped < words.size && consumed < count) {
            consumed += normalizedWords(words[dropped]).size
            dropped++
        }
        if (words.size <= dropped) return ""
        return words.drop(dropped).joinToString(" ")
    }
}
