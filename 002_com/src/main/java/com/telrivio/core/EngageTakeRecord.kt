package com.telrivio.core

/**
 * One start attempt's engagement verdict, handed to [EngageEducation.admit].
 */
data class EngageTakeRecord(
    val deviceKey: String,
    val slow: Boolean,
    val terminalSuccess: Boolean,
    val atMillis: Long,
)
