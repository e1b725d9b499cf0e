package com.telrivio.core

/**
 * Holds the raw status and body; nothing here checks the status or parses the body.
 */
data class SonioxHintResponse(
    val status: Int,
    val body: String,
)
