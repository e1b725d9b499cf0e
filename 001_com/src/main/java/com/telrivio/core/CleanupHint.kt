package com.telrivio.core

/**
 * Only canonical is required; trust defaults to high, the rest to empty or null.
 */
internal data class CleanupHint(
    val canonical: String,
    val heardNear: String? = null,
    val soundsLike: List<String> = emptyList(),
    val trust: HintTrust = HintTrust.high,
    val knownConfusions: List<String> = emptyList(),
    val alternates: List<String>? = null,
    val nearExact: String? = null,
)
