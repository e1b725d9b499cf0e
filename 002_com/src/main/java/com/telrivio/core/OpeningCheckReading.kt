/*
 * One call's normalized words with the audio prefix length in milliseconds.
 */
package com.telrivio.core

data class OpeningCheckReading(
    val prefixMs: Int,
    val words: List<OpeningCheckWord>,
)
