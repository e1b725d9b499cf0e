package com.telrivio.core

/** 历史记录。 */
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
    /** 录音时长（秒）。0=未知。 */
    val durationSec: Double = 0.0,
    val audioClipId: String = "",
    val promptTerms: List<String> = emptyList(),
    val hintTerms: List<String> = emptyList(),
    val originPlatform: String = "",
    val originDeviceName: String = "",
)
