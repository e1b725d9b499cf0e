package com.telrivio.core

/**
 * retryAfter stays unparsed text and is null when not supplied.
 */
data class RejectedDurableAsrResponse(
    val identity: AsrRequestIdentity,
    val status: Int,
    val body: String,
    val retryAfter: String? = null
)
