package com.telrivio.core

/** A durable ASR request together with its response and result bytes. */
data class DiscoveredDurableAsrCompletion(
    val request: PreparedDurableAsrRequest,
    val responseBytes: ByteArray,
    val resultBytes: ByteArray,
)
