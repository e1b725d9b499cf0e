/*
 * Pushes dictionary rows to the backend's REST endpoints and reads billing and referral state back
 * for the signed-in user. Writes go out as fixed-size JSON-array batches, and any failure is
 * turned into one descriptive network error. Reads go through a tolerant GET helper that always
 * yields a list of row objects, so a missing row becomes a default value rather than an error.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {
    /**
     * Upserts dictionary rows into `dictionary_entries` in batches of 500, one POST per batch,
     * resolving conflicts on `(user_id, entry_key)`. The first failed batch is rethrown as a
     * [DictateException.Network] naming the batch's key shape, row count, HTTP status and
     * Postgres error code.
     */
    private suspend fun upsertShapeBatches(rows: List<JSONObject>) {
        // Batches are sent one after another, so a failure stops the loop and later batches are
        // never sent.
        for (batch in Companion.shapeBatches(rows, 500)) {
            val body = JSONArray().apply { batch.forEach { put(it) } }
            try {
                // One POST per batch; conflicts resolve on (user_id, entry_key).
                upsert("rest/v1/dictionary_entries?on_conflict=user_id,entry_key", body)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown before the general catch, so a cancelled push
                // is never reported as a network failure.
                throw e
            } catch (e: Throwable) {
                // The shape comes only from the first row's keys, sorted and comma-joined, so keys
                // {user_id, entry_key, value} become "entry_key,user_id,value"; this needs every
                // batch to hold at least one row.
                val shape = batch[0].keys().asSequence().sorted().joinToString(",")
                // A Postgres code is read only from an Http failure's body; a non-JSON body, a
                // missing code or an empty code all become null and print as "n/a".
                val pg = (e as? DictateException.Http)?.body
                    ?.let { runCatching { JSONObject(it).optString("code") }.getOrNull() }
                    ?.ifEmpty { null }
                // initCause keeps the original exception as the cause, so its stack trace survives
                // the wrapping.
                throw DictateException.Network(
                    "dictionary push failed: shape=[$shape] rows=${batch.size} " +
                        "status=${(e as? DictateException.Http)?.status ?: "n/a"} " +
                        "code=${pg ?: "n/a"}",
                ).apply { initCause(e) }
            }
        }
    }

    /** GET helper for the reads below — a malformed response body degrades to an empty
     *  list instead of throwing, and non-object entries are skipped. */
    private suspend fun rowsAt(path: String): List<JSONObject> {
        val body = send(getRequest(path))
        val array = runCatching { JSONArray(body) }.getOrElse { JSONArray() }
        return buildList {
            for (i in 0 until array.length()) {
                // Rows keep the response order.
                array.optJSONObject(i)?.let { add(it) }
            }
        }
    }

    /**
     * Reads the caller's billing state in four PostgREST GETs and shapes them through
     * [BillingState.Companion.derive]; this function only fetches.
     *
     * The four reads: the user's single `subscriptions` row (absent → no sub), the current
     * week's `usage_weekly.words` row (absent → 0), the `referral_bonus` row, and the user's
     * `apple_subscriptions` rows, of which [pickAppleRow] chooses one. Missing fields fall
     * back to defaults and empty strings become null.
     */
    suspend fun fetchBillingState(): BillingState {
        // The reads run one after another, each awaited before the next, and only the first
        // subscription row is used.
        val subRow = rowsAt(
            "rest/v1/subscriptions" +
                "?select=status,complimentary,complimentary_until,price_lookup_key," +
                "cancel_at_period_end,current_period_end&limit=1",
        ).firstOrNull()
        // Only the row whose week_start equals the computed UTC week start is used.
        val usageRow = rowsAt(
            "rest/v1/usage_weekly?select=words&week_start=eq." + Companion.currentWeekStartUtc(),
        ).firstOrNull()
        val bonusRows = rowsAt("rest/v1/referral_bonus?select=bonus_words&limit=1")
        // No limit is set, so every Apple row is fetched and the choice is left to pickAppleRow;
        // with no rows, apple is null.
        val appleRows = rowsAt(
            "rest/v1/apple_subscriptions?select=status,expires_at,grace_expires_at,revoked_at",
        )
        val apple = Companion.pickAppleRow(appleRows)
        // appleRevoked is true only when an Apple row was chosen and its revoked_at is present and
        // not JSON null; with no Apple row, the comparison null == false makes it false.
        return BillingState.derive(
            status = subRow?.optString("status", "none") ?: "none",
            complimentary = subRow?.optBoolean("complimentary", false) ?: false,
            priceLookupKey = subRow?.optString("price_lookup_key", "")?.ifEmpty { null },
            usedWordsThisWeek = usageRow?.optInt("words", 0) ?: 0,
            cancelAtPeriodEnd = subRow?.optBoolean("cancel_at_period_end", false) ?: false,
            currentPeriodEnd = subRow?.optString("current_period_end", "")?.ifEmpty { null },
            complimentaryUntil = subRow?.optString("complimentary_until", "")?.ifEmpty { null },
            bonusWords = bonusRows.firstOrNull()?.optInt("bonus_words", 0) ?: 0,
            appleStatus = apple?.optString("status", "")?.ifEmpty { null },
            appleExpiresAt = apple?.optString("expires_at", "")?.ifEmpty { null },
            appleGraceExpiresAt = apple?.optString("grace_expires_at", "")?.ifEmpty { null },
            appleRevoked = apple?.isNull("revoked_at") == false,
        )
    }

    /**
     * Reads the caller's referral state via the `referral_summary` RPC (one call).
     * A missing row degrades to the empty state, with defaults for every missing field.
     */
    suspend fun fetchReferralState(): ReferralState {
        // An empty JSON object is sent as the RPC parameters; with no row, the empty fallback
        // object makes every field take its default, for example cap becomes 5.
        val row = rpcRows("referral_summary", JSONObject()).firstOrNull() ?: JSONObject()
        // An absent code stays an empty string, while an absent or empty complimentary_until
        // becomes null.
        return ReferralState(
            code = row.optString("code", ""),
            qualified = row.optInt("qualified_count", 0),
            pending = row.optInt("pending_count", 0),
            cap = row.optInt("cap", 5),
            bonusWords = row.optInt("bonus_words", 0),
            proMonthsEarned = row.optInt("pro_months_earned", 0),
            complimentaryUntil = row.optString("complimentary_until", "").ifEmpty { null },
        )
    }
}
