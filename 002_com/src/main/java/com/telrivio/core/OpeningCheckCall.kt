/*
 * Models one opening-check call's result as one of three outcomes, of which only a reading carries
 * words to compare later.
 */
package com.telrivio.core

import org.json.JSONObject

/**
 * One opening-check call's usable outcome, already reduced from its raw
 * response. Any status that stops further whispers is [Stop]; a response the
 * device could not use is [NoReading], which never stops anything.
 */
sealed interface OpeningCheckCall {
    data class Reading(val words: List<OpeningCheckRawWord>) : OpeningCheckCall
    data object NoReading : OpeningCheckCall
    data object Stop : OpeningCheckCall

    companion object {
        /**
         * Reduces one HTTP reply: a 200 whose body holds `words` as `[{w, s, e}]` is a [Reading]
         * (entries that are not objects or lack a word are skipped); any 4xx stops further calls;
         * every other status or an unreadable body is [NoReading].
         */
        fun fromResponse(code: Int, body: String): OpeningCheckCall {
            if (code in 400..499) return Stop
            if (code != 200) return NoReading
            val array = runCatching { JSONObject(body).optJSONArray("words") }.getOrNull() ?: return NoReading
            val words = (0 until array.length()).mapNotNull { index ->
                val word = array.optJSONObject(index) ?: return@mapNotNull null
                val text = word.optString("w").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                OpeningCheckRawWord(text, word.optDouble("s", 0.0), word.optDouble("e", 0.0))
            }
            return Reading(words)
        }
    }
}
