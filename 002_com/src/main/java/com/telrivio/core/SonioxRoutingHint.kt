/*
 * Turns a server JSON hint body into an immutable routing record for one account. parse rejects
 * the whole body when it is not JSON or when should_attempt_soniox, config_version or expires_at
 * is missing or unusable; every other field falls back to a default instead. The enum-like fields
 * go through SonioxFirstStreamContextMode.fromWire and CleanupHost.fromWire, and the list field
 * goes through parseContextSkip. Callers then pass their own clock to isFresh to decide whether a
 * parsed hint still applies.
 */
package com.telrivio.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed routing hint: whether to attempt Soniox for a take, how long the hint stays valid,
 * and the first-stream settings that go with it.
 *
 * Wire fields use snake_case. `b1_source` is kept only when it is one of [B1_SOURCES];
 * `headset_first`, `ready_tone` and `opening_check` count only when they are literally `true`.
 */
data class SonioxRoutingHint(
    val shouldAttemptSoniox: Boolean,
    val configVersion: Int,
    val expiresAtEpochMs: Long,
    val accountId: String,
    val cohortEligible: Boolean,
    val platformEligible: Boolean,
    val contextMode: SonioxFirstStreamContextMode = SonioxFirstStreamContextMode.NONE,
    val cleanupHost: CleanupHost = CleanupHost.SUPABASE,
    /** B1 source from the hint; null when absent or not one of [B1_SOURCES]. */
    val b1Source: String? = null,
    /** Server flag for headset-first capture. */
    val headsetFirst: Boolean = false,
    /** Server flag for the ready cue. */
    val readyTone: Boolean = false,
    /** Server flag for the recorder opening check. */
    val openingCheck: Boolean = false,
    /** Entries of `context_skip`; empty when the list is absent or malformed. */
    val contextSkipTerms: Set<String> = emptySet(),
) {
    /**
     * The comparison is strict, so a hint is stale at its exact expiry: with an expiry of 1000, a
     * now of 999 is fresh and a now of 1000 is not.
     */
    fun isFresh(nowEpochMs: Long): Boolean = nowEpochMs < expiresAtEpochMs

    companion object {
        /** Accepted `b1_source` values. */
        val B1_SOURCES: Set<String> = setOf("recognition", "mic", "mic_solo", "camcorder", "unprocessed")

        /** Parses the hint body for the given account. Returns null when the body is not JSON or a required field is missing. */
        fun parse(body: String, account: String): SonioxRoutingHint? {
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                return null
            }
            // The as? Boolean cast rejects a string "true" or a number 1, and the whole hint is
            // then dropped.
            val shouldAttempt = json.opt("should_attempt_soniox") as? Boolean ?: return null
            val configVersion = optionalInt(json, "config_version") ?: return null
            val expiresAt = optionalString(json, "expires_at") ?: return null
            // Instant.parse needs an ISO-8601 instant with an offset or Z. A local time without a
            // zone throws here, and the hint is discarded.
            val expiresAtEpochMs = try {
                Instant.parse(expiresAt).toEpochMilli()
            } catch (e: Exception) {
                return null
            }
            // These use optBoolean with a false default, so a missing eligibility field does not
            // fail the parse the way should_attempt_soniox does.
            val cohortEligible = json.optBoolean("cohort_eligible", false)
            val platformEligible = json.optBoolean("platform_eligible", false)
            val contextMode = SonioxFirstStreamContextMode.fromWire(optionalString(json, "context_mode"))
            val cleanupHost = CleanupHost.fromWire(json.opt("cleanup_host"))
            // An unknown source such as "voice" becomes null, which is the same result as an
            // absent field.
            val b1Source = optionalString(json, "b1_source")?.takeIf { it in B1_SOURCES }
            // The three flags below use == true, so only a JSON boolean true sets them. A string
            // "true" or a number 1 leaves them false.
            return SonioxRoutingHint(
                shouldAttemptSoniox = shouldAttempt,
                configVersion = configVersion,
                expiresAtEpochMs = expiresAtEpochMs,
                accountId = account,
                cohortEligible = cohortEligible,
                platformEligible = platformEligible,
                contextMode = contextMode,
                cleanupHost = cleanupHost,
                b1Source = b1Source,
                headsetFirst = json.opt("headset_first") == true,
                readyTone = json.opt("ready_tone") == true,
                openingCheck = json.opt("opening_check") == true,
                contextSkipTerms = parseContextSkip(json.opt("context_skip")),
            )
        }

        /**
         * A value that is not an array, or an array with any non-string entry, yields an empty set.
         */
        internal fun parseContextSkip(value: Any?): Set<String> {
            // A missing key yields null from opt, so it lands here and gives an empty set, just
            // like a non-array value does.
            val array = value as? JSONArray ?: return emptySet()
            // The LinkedHashSet drops duplicates but keeps first-seen order, so ["a","b","a"]
            // gives {a, b}.
            val skip = LinkedHashSet<String>()
            for (i in 0 until array.length()) {
                // A single non-string entry discards the whole list: ["a", 3] yields an empty set,
                // not {a}.
                skip += array.opt(i) as? String ?: return emptySet()
            }
            return skip
        }
    }
}
