/*
 * Holds the words that two opening readings agreed on.
 */
package com.telrivio.core

/**
 * A maximal run of words both readings agree on from the very start — same
 * token — whose later endpoint is safely inside the earlier call's audio.
 */
data class OpeningCheckConfirmation(val words: List<String>, val prefixMs: Int) {
    companion object {
        /**
         * No words at 0 ms means nothing was confirmed.
         */
        val EMPTY = OpeningCheckConfirmation(emptyList(), 0)
    }
}
