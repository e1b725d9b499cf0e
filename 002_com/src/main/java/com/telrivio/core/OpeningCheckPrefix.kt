package com.telrivio.core

/**
 * An assembled opening prefix: its audio blocks, their total sample count
 * and the revision it was taken at.
 */
class OpeningCheckPrefix(
    val blocks: List<FloatArray>,
    val totalSamples: Int,
    val revision: Int,
)
