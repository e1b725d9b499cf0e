package com.telrivio.core

/**
 * Metadata for a stored dictation clip, linked to a history entry by [historyId].
 */
data class DictationClipRecord(
    val id: String,
    val historyId: String,
    val storagePath: String,
    val codec: String,
    val bitrate: Int,
    val bytes: Int,
    val durationSec: Double,
    val createdAt: Double,
    val modifiedAt: Double,
)
