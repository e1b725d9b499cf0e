package com.telrivio.core

import java.time.Instant
import org.json.JSONObject

data class SonioxRoutingHint(
    val shouldAttemptSoniox: Boolean,
    val configVersion: Int,
    val expiresAtEpochMs: Long,
    val accountId: String,
    val cohortEligible: Boolean,
    val platformEligible: Boolean,
    val contextMode: SonioxFirstStreamContextMode = SonioxFirstStreamContextMode.NONE,
) {
    /**
     * Strict comparison: the hint is already stale at exactly expiresAtEpochMs.
     */
    fun isFresh(nowEpochMs: Long): Boolean = nowEpochMs < expiresAtEpochMs

    companion object {
        /**
         * Returns null for bad JSON, or when should_attempt_soniox, config_version or expires_at
         * is missing or ill-typed. The account comes from the caller, not the body.
         */
        fun parse(body: String, account: String): SonioxRoutingHint? {
            val o = try {
                JSONObject(body)
            } catch (_: Exception) {
                return null
            }
            // Must be a JSON boolean; the string "true" is rejected.
            val shouldAttempt = o.opt("should_attempt_soniox") as? Boolean ?: return null
            val configVersion = o.optionalInt("config_version") ?: return null
            // An unparsable timestamp rejects the whole hint rather than defaulting.
            val expiresAt = o.optionalString("expires_at")
                ?.let {
                    try {
                        Instant.parse(it).toEpochMilli()
                    } catch (_: Exception) {
                        null
                    }
                }
                ?: return null
            return SonioxRoutingHint(
                shouldAttemptSoniox = shouldAttempt,
                configVersion = configVersion,
                expiresAtEpochMs = expiresAt,
                accountId = account,
                cohortEligible = o.optBoolean("cohort_eligible", false),
                platformEligible = o.optBoolean("platform_eligible", false),
                contextMode = SonioxFirstStreamContextMode.fromWire(o.optionalString("context_mode")),
            )
        }
    }
}
