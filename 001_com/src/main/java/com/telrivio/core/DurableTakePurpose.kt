package com.telrivio.core

/**
 * Reordering constants changes their ordinal values and compareTo results.
 */
enum class DurableTakePurpose {
    DICTATION,
    SLATE,
}
