/*
 * Models one opening-check call's result as one of three outcomes, of which only a reading carries
 * words to compare later.
 */
package com.telrivio.core

/**
 * One opening-check call's usable outcome, already reduced from its raw
 * response. Any status that stops further whispers is [Stop]; a response the
 * device could not use is [NoReading], which never stops anything.
 */
sealed interface OpeningCheckCall {
    data class Reading(val words: List<OpeningCheckRawWord>) : OpeningCheckCall
    data object NoReading : OpeningCheckCall
    data object Stop : OpeningCheckCall
}
