package com.telrivio.core

/**
 * One batch of remote changes. The watermark may be null.
 */
data class SlateCollectionDelta(
    val collections: List<SlateCollectionRecord>,
    val deletedIds: List<String>,
    val watermark: String?,
)
