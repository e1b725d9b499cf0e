/*
 * Wraps a blocking OkHttp client in a coroutine helper that turns transport failures and non-2xx
 * replies into DictateException values, and holds pure helpers for billing and request shaping.
 * BillingState.derive folds a Stripe status, a complimentary grant and an App Store subscription
 * into one Pro flag, a plan label and a weekly word cap, using dateStillFuture and compStillActive
 * against an injectable clock. The outer companion groups JSON rows into batches that share one
 * key shape, picks the App Store row to use, and compares clip durations at float4 precision. None
 * of the companion helpers touch the network.
 */
package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.io.use

/**
 * Talks to Supabase over raw HTTPS through the given OkHttpClient.
 */
class SupabaseSync(
    private val baseClient: OkHttpClient,
) {
    /**
     * Translate BLOCKING I/O failures into the typed [DictateException] model: an interrupted or
     * timed-out call -> [DictateException.Timeout], any other transport failure ->
     * [DictateException.Network]. A non-2xx -> [DictateException.Http] carrying the code + the
     * response body. Runs on [Dispatchers.IO].
     */
    private suspend fun send(request: Request): String =
        withContext(Dispatchers.IO) {
            // InterruptedIOException is a subclass of IOException, so its catch must come first,
            // or timeouts would be reported as Network errors.
            val response = try {
                baseClient.newCall(request).execute()
            } catch (e: InterruptedIOException) {
                throw DictateException.Timeout
            } catch (e: IOException) {
                throw DictateException.Network(e.message ?: "network error")
            }
            // use closes the response and its body on every path, including when Http is thrown
            // below.
            response.use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the status check, so an error reply's text is already
                // available; a missing body becomes an empty string, which is also what a bodiless
                // 2xx returns.
                if (!resp.isSuccessful) throw DictateException.Http(resp.code, body)
                body
            }
        }

    /** 1e6 -> "1970-01-12T13:46:40Z" (ISO-8601, UTC). */
    internal fun isoString(epochSec: Double): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli((epochSec * 1000).toLong()))

    // ---- Billing mirror ----

    /**
     * This account's billing + usage mirror. currentPeriodEnd stays an ISO string (rendered
     * verbatim); status resolution lives in [Companion.derive], not here.
     */
    data class BillingState(
        /** Live Stripe subscription, live complimentary grant, or live App Store subscription. */
        val isPro: Boolean,
        /** "Free", "Pro", "Pro (monthly)", "Pro (annual)", "Pro (trial)", or "Pro (App Store)". */
        val planLabel: String,
        /** Server-summed this week; drives the usage/cap UI only. */
        val wordsThisWeek: Int,
        /** Weekly cap: 2000 plus the clamped bonus words. */
        val weeklyLimit: Int,
        val cancelAtPeriodEnd: Boolean,
        /** ISO-8601 timestamp rendered in the plan row. */
        val currentPeriodEnd: String?,
        /** Server bonus words clamped to 0..20000 and added to the cap. */
        val bonusWords: Int = 0,
        /** ISO-8601 complimentary-access expiry, or null for open-ended access. */
        val complimentaryUntil: String? = null,
        /** An App Store subscription is live while another Pro source sets the plan label. */
        val appleAlsoActive: Boolean = false,
    ) {
        companion object {
            /**
             * Pure status -> display resolution, extracted so the whole matrix is unit-testable
             * without a live HTTP call.
             *
             * [status] trialing/active/past_due counts as a live Stripe subscription; any other
             * string does not. A complimentary grant counts while [compStillActive] holds; an
             * App Store subscription counts while it is subscribed or in its grace period, is not
             * revoked, and its expiry or grace expiry is still in the future.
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
                // Any other status string leaves stripePro false, while past_due still counts as
                // live.
                val stripePro = status in setOf("trialing", "active", "past_due")
                // A false complimentary flag always loses; a true flag with a null or empty expiry
                // stays active indefinitely.
                val compSubscription = complimentary &&
                    compStillActive(complimentaryUntil, nowEpochMs)
                // Revoked transactions, or ones with absent, malformed or past dates, never count.
                val appleLive = !appleRevoked &&
                    appleStatus in setOf("subscribed", "inGracePeriod") &&
                    (dateStillFuture(appleExpiresAt, nowEpochMs) ||
                        dateStillFuture(appleGraceExpiresAt, nowEpochMs))
                // Any one live source is enough for Pro; the label below reports only one of them.
                val isPro = compSubscription || stripePro || appleLive

                // Trial first, then the Stripe price, complimentary, App Store, and finally Free.
                val planLabel =
                    when {
                        // Example: trialing together with a live complimentary grant and a live
                        // App Store subscription gives "Pro (trial)", with appleAlsoActive true.
                        stripePro && status == "trialing" -> "Pro (trial)"
                        stripePro ->
                            if (priceLookupKey == "pro_annual") "Pro (annual)" else "Pro (monthly)"
                        // Reached only when Stripe is not live, so a complimentary grant never
                        // overrides a Stripe label.
                        compSubscription -> "Pro"
                        appleLive -> "Pro (App Store)"
                        else -> "Free"
                    }
                // Example: -50 becomes 0 (limit 2000), and 25000 becomes 20000 (limit 22000); the
                // clamped value is also what bonusWords stores.
                val boundedBonus = bonusWords.coerceIn(0, 20_000)

                // appleAlsoActive is true only when Apple is live but an earlier branch claimed
                // the label.
                return BillingState(
                    isPro = isPro,
                    planLabel = planLabel,
                    wordsThisWeek = wordsThisWeek,
                    weeklyLimit = 2_000 + boundedBonus,
                    cancelAtPeriodEnd = cancelAtPeriodEnd,
                    currentPeriodEnd = currentPeriodEnd,
                    bonusWords = boundedBonus,
                    complimentaryUntil = complimentaryUntil,
                    appleAlsoActive = appleLive && planLabel != "Pro (App Store)",
                )
            }

            /** True only when [iso] parses as an offset date-time strictly later than now. */
            fun dateStillFuture(iso: String?, nowEpochMs: Long): Boolean {
                // Null or empty yields false here, the opposite default to compStillActive.
                if (iso.isNullOrEmpty()) return false
                return runCatching {
                    // Requires an explicit offset; parse errors become false through runCatching,
                    // and an instant equal to now is also false.
                    OffsetDateTime.parse(iso).toInstant().toEpochMilli() > nowEpochMs
                }.getOrDefault(false)
            }

            /**
             * The complimentary-expiry check, in EPOCH MILLIS, not a raw string pair. A missing
             * or unparseable expiry keeps the grant in force. Any value that parses (as an
             * offset date-time, else as an Instant) is compared numerically against now, never
             * lexicographically; the grant holds while its expiry is strictly later than now.
             */
            fun compStillActive(until: String?, nowEpochMs: Long): Boolean {
                // Null or empty means the grant has no end, unlike dateStillFuture, which rejects
                // a missing date.
                if (until.isNullOrEmpty()) return true // no expiry, open-ended
                val expiryMs: Long = try {
                    OffsetDateTime.parse(until).toInstant().toEpochMilli()
                } catch (_: Throwable) {
                    try {
                        // Fallback parse for strings the offset parser rejected.
                        Instant.parse(until).toEpochMilli()
                    } catch (_: Throwable) {
                        // Unparseable: fail open.
                        return true
                    }
                }
                // Strict comparison: an expiry exactly equal to nowEpochMs already counts as
                // lapsed.
                return expiryMs > nowEpochMs
            }
        }
    }

    companion object {
        /**
         * Groups rows by their sorted key set, so every batch shares one column shape, then splits
         * each group into chunks of at most [limit] rows.
         */
        fun shapeBatches(rows: List<JSONObject>, limit: Int): List<List<JSONObject>> {
            // HashMap iteration order is unspecified; the sort below makes the output order
            // repeatable.
            val groups = HashMap<String, MutableList<JSONObject>>()
            for (r in rows) {
                // Only key names shape the signature, so {"b":1,"a":2} and {"a":5,"b":0} both map
                // to "a,b" whatever their values or key order.
                val signature = r.keys().asSequence().sorted().joinToString(",")
                groups.getOrPut(signature) { ArrayList() }.add(r)
            }
            // Groups come out in signature order and keep their input row order inside; chunked
            // throws IllegalArgumentException unless limit is positive.
            return groups.entries
                .sortedBy { it.key }
                .flatMap { (_, group) -> group.chunked(limit) }
        }

        /** The first still-live row, else the row with the greatest expires_at string. */
        fun pickAppleRow(rows: List<JSONObject>, nowEpochMs: Long = System.currentTimeMillis()): JSONObject? {
            // A row without expires_at yields an empty string, which dateStillFuture treats as not
            // live.
            fun live(r: JSONObject): Boolean =
                BillingState.dateStillFuture(r.optString("expires_at", ""), nowEpochMs)

            // Takes the first live row in list order, not the one with the latest expiry.
            rows.firstOrNull { live(it) }?.let { return it }
            // Compares the expires_at values as plain strings; an empty list returns null.
            return rows.maxByOrNull { it.optString("expires_at", "") }
        }

        /** Both values finite and non-negative, and equal once narrowed to float4 precision. */
        internal fun clipDurationMatchesFloat4(serverValue: Double, expectedValue: Double): Boolean {
            // NaN, infinities and negative inputs fail this guard and fall through to false.
            if (serverValue.isFinite() && serverValue >= 0.0 &&
                expectedValue.isFinite() && expectedValue >= 0.0
            ) {
                // A double beyond the Float range, such as 1e39, narrows to Infinity, which the
                // isFinite checks below reject.
                val serverFloat = serverValue.toFloat()
                val expectedFloat = expectedValue.toFloat()
                // Example: 0.1 and 0.1000000001 differ as doubles but round to the same Float, so
                // they match.
                return serverFloat.isFinite() && expectedFloat.isFinite() &&
                    serverFloat >= 0f && expectedFloat >= 0f && serverFloat == expectedFloat
            }
            return false
        }
    }
}
