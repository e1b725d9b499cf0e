package com.telrivio.core

/**
 * Merge compares ids case-insensitively. A higher modifiedAt marks the newer version.
 */
data class SlateCollectionRecord(
    val id: String,
    val name: String,
    val modifiedAt: Double,
)
