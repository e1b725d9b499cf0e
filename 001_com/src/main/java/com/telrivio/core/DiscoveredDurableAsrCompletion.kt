package com.telrivio.core

/**
 * The sink records this as prepared, received and parsed checkpoints under the request's identity.
 */
data class DiscoveredDurableAsrCompletion(
    val request: PreparedDurableAsrRequest,
    val responseBytes: ByteArray,
    val resultBytes: ByteArray,
)
