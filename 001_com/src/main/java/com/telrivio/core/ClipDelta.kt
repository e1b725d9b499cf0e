package com.telrivio.core

/**
 * One batch of remote changes and deleted ids; the watermark may be null.
 */
internal data class ClipDelta(
    val clips: List<DictationClipRecord>,
    val deletedIds: List<String>,
    val watermark: String?
)
