/*
 * Holds word-count thresholds that judge whether lexical-bias output looks too sparse and whether
 * other text has enough extra words to replace it. All counts come from Tokenizer.words.
 */
package com.telrivio.core

/**
 * Word-density checks on lexical-bias output.
 */
object BiasDensityGuard {
    /** Emission needs words >= REPLACE_RATIO * current + REPLACE_ABS. */
    const val REPLACE_RATIO = 1.4
    /**
     * This additive margin is shared by both replacement tests. With a current text of 20 words, a
     * candidate needs 1.4 * 20 + 25 = 53 words.
     */
    const val REPLACE_ABS = 25

    /** Words per second below which a chunk is suspect. */
    const val CHUNK_DENSITY_FLOOR = 1.5

    /**
     * Below this speech length a chunk is not judged.
     */
    const val MIN_SPEECH_SECONDS_TO_JUDGE = 10.0
    /**
     * Used only by partialAlarm. For a biased text of 50 words, the partial needs 1.6 * 50 + 25 =
     * 105 words.
     */
    const val PARTIAL_RATIO = 1.6

    /** True when the partial has at least PARTIAL_RATIO * biased + REPLACE_ABS words. */
    fun partialAlarm(partial: String, biased: String): Boolean =
        wordCount(partial) >= PARTIAL_RATIO * wordCount(biased) + REPLACE_ABS

    /**
     * In isChunkSuspect, the ten-second check runs first through &&, so the division never uses a
     * zero duration.
     */
    fun wordCount(text: String): Int = Tokenizer.words(text).size

    /** True when the chunk's word density is below the floor over enough speech. */
    fun isChunkSuspect(text: String, speechSeconds: Double): Boolean =
        speechSeconds >= MIN_SPEECH_SECONDS_TO_JUDGE &&
            wordCount(text) / speechSeconds < CHUNK_DENSITY_FLOOR

    /** True when the candidate is dense enough to replace the current output. */
    fun isMateriallyDenser(candidate: String, current: String): Boolean =
        wordCount(candidate) >= REPLACE_RATIO * wordCount(current) + REPLACE_ABS
}
