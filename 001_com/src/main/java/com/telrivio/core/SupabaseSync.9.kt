package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.time.DayOfWeek
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val baseClient: OkHttpClient,
    private val jsonMedia: MediaType,
) {

    private suspend fun mutate(method: String, path: String, body: JSONObject) {
        val request = Request.Builder()
            .url("${config.url}/$path")
            .method(method, body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Content-Type", "application/json")
            .header("Prefer", "return=minimal")
            .build()
        // The reply body is ignored; "return=minimal" asks the server to omit the written row.
        send(request)
    }

    private suspend fun send(request: Request): String = withContext(Dispatchers.IO) {
        // Only failures while executing the call are mapped to timeout / network errors.
        val response = try {
            // InterruptedIOException is a subclass of IOException, so it must be caught first or
            // timeouts would be reported as generic network errors.
            baseClient.newCall(request).execute()
        } catch (e: InterruptedIOException) {
            throw DictateException.Timeout
        } catch (e: IOException) {
            throw DictateException.Network(e.message ?: "network error")
        }
        // The body is read before the status check so the server's error text reaches Http; `use`
        // closes the response on both paths.
        response.use { resp ->
            val data = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw DictateException.Http(resp.code, data)
            data
        }
    }

    /**
     * Sub-millisecond fractions are truncated, e.g. 1.2345 seconds becomes 1234 ms.
     */
    private fun isoString(epochSec: Double): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli((epochSec * 1000).toLong()))

    // MARK: - Billing state

    /** Current plan/quota snapshot. */
    data class BillingState(
        val isPro: Boolean,
        /** e.g. "Pro (annual)", "Pro (monthly)", "Pro (App Store)", "Pro", "Free" */
        val planLabel: String,
        val wordsThisWeek: Int,
        /** Effective weekly limit (base 2000 + bonus_words). */
        val weeklyLimit: Int,
        val cancelAtPeriodEnd: Boolean,
        /** ISO timestamp of period end for display, if known. */
        val currentPeriodEnd: String?,
        /** Bonus words added to the weekly limit. */
        val bonusWords: Int = 0,
        /** ISO timestamp of complimentary pro access end (null = indefinite). */
        val complimentaryUntil: String? = null,
        /** True when a live Apple subscription is present but another branch provides the plan label. */
        val appleAlsoActive: Boolean = false,
    ) {
        companion object {
            /**
             * Pure derivation of the plan snapshot from raw rows. Priority (highest first):
             * live Stripe → complimentary-active → live Apple → Free for the plan label;
             * any of the three makes the user Pro.
             */
            fun derive(
                status: String,
                complimentary: Boolean,
                priceLookupKey: String?,
                wordsThisWeek: Int,
                cancelAtPeriodEnd: Boolean,
                currentPeriodEnd: String?,
                complimentaryUntil: String? = null,
                bonusWords: Int = 0,
                appleStatus: String? = null,
                appleExpiresAt: String? = null,
                appleGraceExpiresAt: String? = null,
                appleRevoked: Boolean = false,
                nowEpochMs: Long = System.currentTimeMillis(),
            ): BillingState {
                // Trialing, active and past-due Stripe statuses all count as live.
                val stripeLive = status in setOf("trialing", "active", "past_due")
                // Complimentary access is time-bound whenever the flag is set.
                val complimentaryActive = complimentary && compStillActive(complimentaryUntil, nowEpochMs)

                // A live Apple row needs a live status and an expiry (or grace window) in the future;
                // a revoked row never counts.
                val appleIsLive = when {
                    appleRevoked -> false
                    // Either the period end or the grace end lying in the future is enough.
                    appleStatus == "subscribed" || appleStatus == "inGracePeriod" -> {
                        dateStillFuture(appleExpiresAt, nowEpochMs) ||
                            dateStillFuture(appleGraceExpiresAt, nowEpochMs)
                    }
                    else -> false
                }

                val isPro = complimentaryActive || stripeLive || appleIsLive

                // When another branch wins the label but Apple is also live, `appleAlsoActive` is set.
                val planLabel = when {
                    // Must precede the generic stripeLive branch, otherwise trials would be
                    // labelled monthly or annual.
                    stripeLive && status == "trialing" -> "Pro (trial)"
                    stripeLive -> when (priceLookupKey) {
                        "pro_annual" -> "Pro (annual)"
                        else -> "Pro (monthly)"
                    }
                    complimentaryActive -> "Pro"
                    appleIsLive -> "Pro (App Store)"
                    else -> "Free"
                }

                // Keeps weeklyLimit within 2000..22000, e.g. a bonus of 25000 gives 22000 and a
                // negative bonus gives 2000.
                val clampedBonus = bonusWords.coerceIn(0, 20000)
                // appleAlsoActive depends on the final label, so it can only be derived after
                // planLabel is chosen.
                return BillingState(
                    isPro = isPro,
                    planLabel = planLabel,
                    wordsThisWeek = wordsThisWeek,
                    weeklyLimit = 2000 + clampedBonus,
                    cancelAtPeriodEnd = cancelAtPeriodEnd,
                    currentPeriodEnd = currentPeriodEnd,
                    bonusWords = clampedBonus,
                    complimentaryUntil = complimentaryUntil,
                    appleAlsoActive = appleIsLive && planLabel != "Pro (App Store)",
                )
            }

            /** Parses an RFC3339 timestamp (null-safe). Malformed/missing fails CLOSED (false). */
            fun dateStillFuture(iso: String?, nowEpochMs: Long): Boolean {
                if (iso.isNullOrEmpty()) return false
                return try {
                    // Requires an explicit offset such as "Z"; any parse failure returns false, so
                    // the row counts as not live.
                    OffsetDateTime.parse(iso).toInstant().toEpochMilli() > nowEpochMs
                } catch (_: Throwable) {
                    false
                }
            }

            /**
             * True while a complimentary grant is still in effect. A `complimentary_until` value
             * that has already passed means the grant has expired. A null / empty
             * `complimentary_until` is treated as still active; an unparseable one as expired.
             */
            fun compStillActive(until: String?, nowEpochMs: Long): Boolean {
                // A grant with no end date never expires.
                if (until.isNullOrEmpty()) return true
                // Falls back to Instant.parse if OffsetDateTime.parse rejects the value; if both
                // fail, `return false` exits the whole function and the grant counts as expired.
                val ms = runCatching { OffsetDateTime.parse(until).toInstant().toEpochMilli() }
                    .recoverCatching { Instant.parse(until).toEpochMilli() }
                    .getOrElse { return false }
                return ms > nowEpochMs
            }
        }
    }

    companion object {
        /**
         * Picks one Apple row from all rows the caller has for the user.
         *
         * The first LIVE row wins outright. Only when no row is live does it fall back to the
         * row with the greatest `expires_at`. Returns null for an empty list. The whole row is
         * returned so its fields stay paired.
         */
        fun pickAppleRow(rows: List<JSONObject>, nowEpochMs: Long = System.currentTimeMillis()): JSONObject? {
            // A row is live while it is not revoked, its status is subscribed or in grace,
            // and its period or grace window still lies in the future.
            fun live(row: JSONObject): Boolean {
                if (row.optBoolean("revoked", false)) return false
                val apple = row.optString("status", "")
                return (apple == "subscribed" || apple == "inGracePeriod") && (
                        BillingState.dateStillFuture(row.optString("expires_at", ""), nowEpochMs)
                                || BillingState.dateStillFuture(row.optString("grace_expires_at", ""), nowEpochMs))
            }

            // Row order decides between several live rows, because the first one wins even if a
            // later one expires further in the future.
            rows.firstOrNull { live(it) }?.let { return it }
            // Compares raw strings, which matches time order only while every value shares one
            // format and offset; a missing expires_at compares as "" and sorts lowest.
            return rows.maxByOrNull { it.optString("expires_at", "") }
        }

        /** True iff `serverValue` equals `expectedValue` at `Float` (4-byte) precision. Any
         *  non-finite or negative input fails. */
        internal fun clipDurationMatchesFloat4(serverValue: Double, expectedValue: Double): Boolean {
            if (!serverValue.isFinite() || serverValue < 0 || !expectedValue.isFinite() || expectedValue < 0) {
                return false
            }
            // Doubles that differ only beyond Float precision match, e.g. 1.0000000001 and 1.0.
            val serverFloat = serverValue.toFloat()
            val expectedFloat = expectedValue.toFloat()
            // Re-checked because a finite double beyond Float range, such as 1e39, converts to
            // Infinity.
            return serverFloat.isFinite() && expectedFloat.isFinite() && serverFloat >= 0f && expectedFloat >= 0f && serverFloat == expectedFloat
        }

        // MARK: - Date helpers

        /** ISO date (yyyy-MM-dd) of the Monday starting the UTC week that contains [now]. */
        internal fun currentWeekStartUtc(now: Instant): String {
            // Uses the UTC calendar day, so a time that is already Monday in UTC starts a new week
            // even where it is still Sunday locally.
            val utc = now.atZone(ZoneOffset.UTC).toLocalDate()
            // A Monday maps to itself; a Sunday maps to the Monday six days earlier.
            val monday = utc.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            return monday.toString()
        }
    }
}
