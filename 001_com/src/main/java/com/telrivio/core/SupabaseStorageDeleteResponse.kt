package com.telrivio.core

import org.json.JSONObject

/**
 * Decides whether a storage delete left the object absent, so "already gone" is treated the same
 * as deleted.
 */
object SupabaseStorageDeleteResponse {
    private val statusField = Regex("\"statusCode\"\\s*:")
    private val errorField = Regex("\"error\"\\s*:")
    private val messageField = Regex("\"message\"\\s*:")

    fun isSuccessOrMissing(httpStatus: Int, body: String): Boolean {
        if (httpStatus in 200..299 || httpStatus == 404) return true
        // An HTTP 400 counts as a missing object only when the body carries exactly
        // one statusCode, error and message field and they report 404 / not_found /
        // "Object not found"; do not infer generic success from an arbitrary 400 or
        // a free-form message containing "404".
        if (
            httpStatus != 400 ||
            statusField.findAll(body).count() != 1 ||
            errorField.findAll(body).count() != 1 ||
            messageField.findAll(body).count() != 1
        ) {
            return false
        }
        // A body that passes the field counts but is not valid JSON is rejected instead of
        // throwing.
        val root = runCatching { JSONObject(body) }.getOrElse { return false }
        // statusCode may come as a number or a numeric string; any other type never equals 404.
        val embeddedStatus = when (val value = root.opt("statusCode")) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
        return embeddedStatus == 404 &&
            root.optString("error").equals("not_found", ignoreCase = true) &&
            root.optString("message").equals("Object not found", ignoreCase = true)
    }
}
