package com.telrivio.core

/**
 * All times are epoch milliseconds; nextReplayEpochMs defaults to 0.
 */
data class ClipStorageReceipt(
    val takeId: String,
    val owner: DurableTakeOwner,
    val storagePath: String,
    val drainable: Boolean,
    val cleanupAfterEpochMs: Long,
    val retainUntilEpochMs: Long,
    val nextReplayEpochMs: Long = 0,
)
