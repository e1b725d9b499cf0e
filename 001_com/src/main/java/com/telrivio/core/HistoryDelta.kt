package com.telrivio.core

/**
 * Remote changes: records to upsert, ids to delete, and an optional watermark.
 */
data class HistoryDelta(
    val records: List<HistoryRecord>,
    val deletedIds: List<String>,
    val watermark: String?,
)
