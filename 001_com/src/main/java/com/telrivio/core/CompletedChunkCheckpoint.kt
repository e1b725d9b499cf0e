package com.telrivio.core

/**
 * Equality and copy cover all four fields.
 */
data class CompletedChunkCheckpoint(
    val sequence: Int,
    val operationKind: String,
    val transcript: String,
    val range: DurableChunkRange,
)
