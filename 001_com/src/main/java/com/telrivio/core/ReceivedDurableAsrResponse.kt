package com.telrivio.core

/**
 * responseBytes is compared by reference in generated equals and hashCode.
 */
data class ReceivedDurableAsrResponse(
    val identity: AsrRequestIdentity,
    val responseBytes: ByteArray
)
