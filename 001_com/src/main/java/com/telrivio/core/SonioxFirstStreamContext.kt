package com.telrivio.core

/**
 * Defaults describe a context with nothing attached: mode NONE, zero counts, empty fingerprint.
 */
data class SonioxFirstStreamContext(
    val mode: SonioxFirstStreamContextMode = SonioxFirstStreamContextMode.NONE,
    val selectorVersion: Int = 0,
    val attachedCount: Int = 0,
    val utf8Bytes: Int = 0,
    val budgetTruncated: Boolean = false,
    val fingerprint: String = "",
)
