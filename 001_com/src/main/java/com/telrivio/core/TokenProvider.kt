package com.telrivio.core

/**
 * By default, refreshAfterUnauthorized ignores the rejected token and just calls accessToken()
 * again.
 */
interface TokenProvider {
    suspend fun accessToken(): String?

    /** Owner key for the capture-report slot; null sends no capture report. */
    val reportOwnerKey: String? get() = null

    suspend fun refreshAfterUnauthorized(
        rejectedAccessToken: String
    ): String? = accessToken()
}
