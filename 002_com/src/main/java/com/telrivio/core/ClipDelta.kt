package com.telrivio.core

/** One delta-sync page: changed clips, deleted ids and a watermark. */
data class ClipDelta(
    val clips: List<DictationClipRecord>,
    val deletedIds: List<String>,
    val watermark: String?,
)
