package com.telrivio.core

/**
 * Double Metaphone result: the primary and alternate phonetic codes of a word.
 */
data class DoubleMetaphone(val primary: String, val alternate: String)
