package com.telrivio.core

/**
 * Pure, side-effect-free word-density checks that guard biased or repaired transcripts.
 *
 * A transcript that lands far below the expected word density compared to another version of the same
 * speech is treated as suspect rather than as an improvement.
 */
object BiasDensityGuard {
    /**
     * Candidate is materially denser: its words ≥ ratio × current's words + absolute margin.
     */
    fun isMateriallyDenser(candidate: String, current: String): Boolean {
        val cw = wordCount(candidate)
        val nw = wordCount(current)
        // Example: with 100 current words the candidate needs at least 165 (100 × 1.4 + 25). The
        // absolute margin keeps short texts from passing on a handful of extra words.
        return cw >= nw * REPLACE_RATIO + REPLACE_ABS
    }

    /** Chunk is suspect: words per second < floor, judged only when the speech is long enough. */
    fun isChunkSuspect(text: String, speechSeconds: Double): Boolean {
        // Speech under 10 s is never judged suspect, which also keeps the division below away from
        // zero.
        if (speechSeconds < MIN_SPEECH_SECONDS_TO_JUDGE) return false
        return wordCount(text) / speechSeconds < CHUNK_DENSITY_FLOOR
    }

    /** Partial transcript is materially denser than the biased one, using the higher [PARTIAL_RATIO]. */
    fun partialAlarm(partial: String, biased: String): Boolean =
        wordCount(partial) >= wordCount(biased) * PARTIAL_RATIO + REPLACE_ABS

    fun wordCount(text: String): Int = Tokenizer.words(text).size

    const val REPLACE_RATIO = 1.4
    const val REPLACE_ABS = 25
    const val CHUNK_DENSITY_FLOOR = 1.5
    const val MIN_SPEECH_SECONDS_TO_JUDGE = 10.0

    // Higher than REPLACE_RATIO.
    const val PARTIAL_RATIO = 1.6
}
