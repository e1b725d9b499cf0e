package com.telrivio.core

import org.json.JSONObject

sealed class DictateException(message: String) : Exception(message) {
    object MissingApiKey : DictateException("missing API key")
    data class Http(val status: Int, val body: String, val retryAfter: String? = null, val operationKind: String? = null) : DictateException("HTTP $status: $body")
    data class Decoding(val detail: String) : DictateException(detail)
    data class Network(val detail: String) : DictateException(detail)
    data class Tls(val detail: String) : DictateException(detail)
    data class ProtocolConflict(val detail: String) : DictateException(detail)
    object Timeout : DictateException("timeout")
    object Cancelled : DictateException("cancelled")
    data class InvalidAudio(val detail: String) : DictateException(detail)
    data class QuotaExceeded(val used: Int, val limit: Int, val resetsAt: String) : DictateException("quota_exceeded: $used/$limit, resets $resetsAt")

    companion object {
        /**
         * Returns a [QuotaExceeded] when the HTTP response is a 402 whose
         * body JSON has `error == "quota_exceeded"`. Returns `null` otherwise.
         */
        fun quotaExceeded(status: Int, body: String): QuotaExceeded? {
            if (status != 402) return null
            return try {
                val json = JSONObject(body)
                // A missing or non-string error field also yields null.
                if (json.opt("error") as? String != "quota_exceeded") return null
                // Only integral JSON numbers are accepted; fractional or string
                // values fall back to the defaults.
                val used = strictInt(json.opt("used")) ?: 0
                val limit = strictInt(json.opt("limit")) ?: 2000
                val resetsAt = json.opt("resets_at") as? String ?: ""
                QuotaExceeded(used, limit, resetsAt)
            } catch (_: Exception) {
                // A body that does not parse as a JSON object yields null instead of throwing, so
                // the caller sees no quota error.
                null
            }
        }

        /**
         * Long values outside the Int range wrap when narrowed by toInt instead of falling back to
         * the default. Fractional numbers arrive as Double and yield null.
         */
        private fun strictInt(v: Any?): Int? = when (v) {
            is Int -> v
            is Long -> v.toInt()
            else -> null
        }
    }
}
