package com.telrivio.core

/** A pair of phonetic keys from the Double Metaphone algorithm. */
data class DoubleMetaphone(val primary: String, val alternate: String)
