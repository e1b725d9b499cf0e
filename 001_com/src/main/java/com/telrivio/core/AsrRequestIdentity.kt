package com.telrivio.core

/**
 * Data class, so two identities are equal only when all four fields match.
 */
data class AsrRequestIdentity(
    val takeId: String,
    val operationId: String,
    val inputDigest: String,
    val operationKind: String,
)
