package com.telrivio.core

/**
 * The generated equals and hashCode compare uploadBytes by reference, not by content.
 */
data class PreparedDurableAsrRequest(
    val identity: AsrRequestIdentity,
    val metadata: DurableAsrRequestMetadata,
    val uploadBytes: ByteArray,
)
