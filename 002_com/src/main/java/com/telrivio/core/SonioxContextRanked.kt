/*
 * Holds one eligible entry with its sanitized term and its precomputed ranking keys.
 */
package com.telrivio.core

internal data class SonioxContextRanked(
    val entry: DictionaryEntry,
    val term: String,
    val manualTier: Boolean,
    val normalized: String,
    val canonicalUtf8: ByteArray,
)
