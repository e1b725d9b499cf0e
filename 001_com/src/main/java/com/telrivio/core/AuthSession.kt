package com.telrivio.core

import org.json.JSONObject

/** Auth session, stored as JSON of the shape
 * { accessToken, refreshToken, userId, email, expiresAt }. */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
    val expiresAtEpochSec: Double,
) {
    /** True when the access token is past expiry or within 60 s of it. */
    val isExpired: Boolean
        get() = nowSeconds() >= expiresAtEpochSec - 60

    fun toJson(): String = JSONObject().apply {
        put("accessToken", accessToken)
        put("refreshToken", refreshToken)
        put("userId", userId)
        put("email", email)
        // The key is expiresAt, not the property name; fromJson reads the same key.
        put("expiresAt", expiresAtEpochSec)
    }.toString()

    fun encoded(): ByteArray = toJson().toByteArray()

    companion object {
        // The tokens and expiresAt are required and throw JSONException when absent; userId and
        // email fall back to empty strings.
        fun fromJson(json: String): AuthSession {
            val j = JSONObject(json)
            return AuthSession(
                accessToken = j.getString("accessToken"),
                refreshToken = j.getString("refreshToken"),
                userId = j.optString("userId", ""),
                email = j.optString("email", ""),
                expiresAtEpochSec = j.getDouble("expiresAt"),
            )
        }

        fun decode(data: ByteArray): AuthSession = fromJson(String(data))
    }
}
