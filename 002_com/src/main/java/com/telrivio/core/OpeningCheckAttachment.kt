package com.telrivio.core

/**
 * The verified inference the upload carries: the words literally confirmed for
 * the opening and the end bound that confirmation was measured against.
 * Only ever built from a [OpeningCheckConfirmation] that survives the caps.
 */
data class OpeningCheckAttachment(val words: String, val prefixMs: Int)
