package com.telrivio.core

/**
 * One day's usage: words, requests and seconds, keyed by [day].
 */
data class UsageDay(
    val day: String,
    val words: Int,
    val requests: Int,
    val seconds: Double
)
