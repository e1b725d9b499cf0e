package com.telrivio.core

/**
 * merge keeps the copy with the larger modifiedAt.
 */
data class HistoryRecord(
    val id: String,
    val raw: String,
    val cleaned: String,
    val usedLlm: Boolean,
    val createdAt: Double,
    val modifiedAt: Double,
    val mode: String = "clean",
    val appName: String = "",
    val taught: Boolean = false,
    val durationSec: Double = 0.0,
    val audioClipId: String = "",
    val promptTerms: List<String> = emptyList(),
    val hintTerms: List<String> = emptyList(),
)
