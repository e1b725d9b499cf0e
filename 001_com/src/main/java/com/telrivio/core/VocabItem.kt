package com.telrivio.core

/**
 * One row of the user's vocabulary: a committed word, the word it replaces
 * if any, and when it was committed, adopted and last seen (ISO strings).
 */
data class VocabItem(
    val word: String,
    val replaces: String?,
    val status: VocabStatus,
    val committedAt: String,
    val adoptedAt: String?,
    val lastSeenAt: String?,
    val kind: String = "word",
) {
    val id: String get() = word.lowercase()
}
