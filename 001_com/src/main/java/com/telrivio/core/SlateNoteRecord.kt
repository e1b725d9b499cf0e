package com.telrivio.core

/**
 * titleSource defaults to "manual" unless the caller passes another value.
 */
data class SlateNoteRecord(
    val id: String,
    val title: String,
    val text: String,
    val origin: String,
    val pinned: Boolean,
    val createdAt: Double,
    val modifiedAt: Double,
    val titleSource: String = "manual"
)
