package com.telrivio.core

/**
 * Context for one chunk; retry defaults to false, so first attempts omit it.
 */
data class ChunkInfo(
    val index: Int,
    val startsMidThought: Boolean,
    val endsMidThought: Boolean,
    val previousContext: String,
    val nextContext: String,
    val retry: Boolean = false
)
