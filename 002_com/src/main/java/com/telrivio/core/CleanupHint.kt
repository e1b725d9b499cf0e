package com.telrivio.core

/**
 * Per-term hint passed alongside a transcript to the cleanup step.
 */
data class CleanupHint(
    val canonical: String,
    val heardNear: String? = null,
    val soundsLike: List<String> = emptyList(),
    val trust: HintTrust = HintTrust.high,
    val knownConfusions: List<String> = emptyList(),
    val alternates: List<String>? = null,
    val nearExact: String? = null,
    /** Learning policy of the dictionary entry the hint came from. */
    val learningPolicy: String? = null,
)
