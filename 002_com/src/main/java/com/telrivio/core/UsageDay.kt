package com.telrivio.core

/** Aggregated usage for a single day. */
data class UsageDay(
    val day: String,
    val words: Int,
    val requests: Int,
    val seconds: Double,
)
