package com.telrivio.core

/**
 * Durable record of a local take deletion. It carries no transcript text or
 * cloud source id.
 */
internal data class DeletionIntent(
    val takeId: String,
    val owner: DurableTakeOwner,
    val reason: String,
    val storagePaths: Set<String> = emptySet(),
)
