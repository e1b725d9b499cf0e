package com.telrivio.core

/** History sync delta: changed records, deleted ids and a watermark. */
data class HistoryDelta(
    val records: List<HistoryRecord>,
    val deletedIds: List<String>,
    val watermark: String?,
)
