package com.telrivio.core

/**
 * By default, refreshAfterUnauthorized ignores the rejected token and just calls accessToken()
 * again.
 */
interface TokenProvider {
    suspend fun accessToken(): String?

    suspend fun refreshAfterUnauthorized(
        rejectedAccessToken: String
    ): String? = accessToken()
}
