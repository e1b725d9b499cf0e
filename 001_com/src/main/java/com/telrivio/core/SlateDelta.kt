package com.telrivio.core

/**
 * A delta-sync response: only what changed since your last sync, plus the new
 * `watermark` to send next time.
 */
data class SlateDelta(
    val notes: List<SlateNoteRecord>,
    val deletedIds: List<String>,
    val watermark: String?,
)
