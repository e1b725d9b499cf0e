package com.telrivio.core

/** Storage receipt for a durable take. It carries no transcript text. */
internal data class ClipStorageReceipt(
    val takeId: String,
    val owner: DurableTakeOwner,
    val storagePath: String,
    val drainable: Boolean,
    val cleanupAfterEpochMs: Long,
    val retainUntilEpochMs: Long,
    val nextReplayEpochMs: Long = 0L,
)
