/*
 * Holds a signed-in session and converts it to and from JSON text or UTF-8 bytes. encoded and
 * decode wrap toJson and fromJson, so the stored bytes use the same keys in both directions.
 */
package com.telrivio.core

import org.json.JSONObject

// The cached auth session: access token, refresh token, user identity and expiry.
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
    val expiresAtEpochSec: Double,
) {
    // Treats the token as expired 60 s before its actual expiry.
    fun isExpired(): Boolean =
        nowSeconds() >= expiresAtEpochSec - 60.0

    fun toJson(): String = JSONObject().apply {
        put("accessToken", accessToken)
        put("refreshToken", refreshToken)
        put("userId", userId)
        put("email", email)
        // The expiry is written under the key "expiresAt", and fromJson reads that same key.
        put("expiresAt", expiresAtEpochSec)
    }.toString()

    fun encoded(): ByteArray = toJson().toByteArray(Charsets.UTF_8)

    companion object {
        // The tokens and the expiry are required, and getString or getDouble throws when one is
        // missing. userId and email fall back to an empty string.
        fun fromJson(json: String): AuthSession {
            val o = JSONObject(json)
            return AuthSession(
                accessToken = o.getString("accessToken"),
                refreshToken = o.getString("refreshToken"),
                userId = o.optString("userId", ""),
                email = o.optString("email", ""),
                expiresAtEpochSec = o.getDouble("expiresAt"),
            )
        }

        fun decode(data: ByteArray): AuthSession =
            fromJson(String(data, Charsets.UTF_8))
    }
}
