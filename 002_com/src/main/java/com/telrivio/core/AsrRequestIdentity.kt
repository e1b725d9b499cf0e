package com.telrivio.core

/**
 * A single inference operation inside a recording take.
 */
data class AsrRequestIdentity(
    val takeId: String,
    val operationId: String,
    val inputDigest: String,
    val operationKind: String,
)
