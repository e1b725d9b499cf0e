/*
 * Plain data holder of one string and two double values.
 */
package com.telrivio.core

data class OpeningCheckRawWord(
    val w: String,
    val s: Double,
    val e: Double,
)
