/*
 * One recognized word and the time, in seconds, where it ends.
 */
package com.telrivio.core

data class OpeningCheckWord(
    val text: String,
    val endSec: Double,
)
