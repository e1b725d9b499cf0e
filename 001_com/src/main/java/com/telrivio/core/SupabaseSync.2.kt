package com.telrivio.core

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
) {
    private val jsonMedia: MediaType = "application/json".toMediaType()

    suspend fun fetchBillingState(): BillingState {
        // No subscription row gives status "none" and every other subscription field its default.
        val sub = rowsAt(
            "rest/v1/subscriptions?select=status,complimentary,complimentary_until," +
                "price_lookup_key,cancel_at_period_end,current_period_end&limit=1",
        ).firstOrNull()
        // Only the row for the current UTC week counts; with none, words used is 0.
        val usage = rowsAt(
            "rest/v1/usage_weekly?select=words&week_start=eq.${currentWeekStartUtc()}",
        ).firstOrNull()
        val bonus = rowsAt("rest/v1/referral_bonus?select=bonus_words&limit=1").firstOrNull()
        val appleRows = rowsAt(
            "rest/v1/apple_subscriptions?select=status,expires_at,grace_expires_at,revoked_at",
        )
        val apple = pickAppleRow(appleRows)
        // Empty strings from the rows are passed on as null.
        return with(BillingState.Companion) {
            // Revoked is true only when an Apple row was picked and its revoked_at is not JSON
            // null.
            derive(
                sub?.optString("status", "none") ?: "none",
                sub?.optBoolean("complimentary", false) ?: false,
                sub?.optString("price_lookup_key", "")?.takeIf { it.isNotEmpty() },
                usage?.optInt("words", 0) ?: 0,
                sub?.optBoolean("cancel_at_period_end", false) ?: false,
                sub?.optString("current_period_end", "")?.takeIf { it.isNotEmpty() },
                sub?.optString("complimentary_until", "")?.takeIf { it.isNotEmpty() },
                bonus?.optInt("bonus_words", 0) ?: 0,
                apple?.optString("status", "")?.takeIf { it.isNotEmpty() },
                apple?.optString("expires_at", "")?.takeIf { it.isNotEmpty() },
                apple?.optString("grace_expires_at", "")?.takeIf { it.isNotEmpty() },
                apple != null && !apple.isNull("revoked_at"),
            )
        }
    }

    suspend fun fetchReferralState(): ReferralState {
        // With no row, every field takes its default below, e.g. an empty code and a cap of 5.
        val r = rpcRows("referral_summary", JSONObject()).firstOrNull() ?: JSONObject()
        return ReferralState(
            r.optString("code", ""),
            r.optInt("qualified_count", 0),
            r.optInt("pending_count", 0),
            r.optInt("cap", 5),
            r.optInt("bonus_words", 0),
            r.optInt("pro_months_earned", 0),
            r.optString("complimentary_until", "").ifEmpty { null },
        )
    }

    /**
     * Redeem a referral code. Returns the edge function's `status` string, or "error" when the
     * reply can't be parsed.
     */
    suspend fun redeemReferral(code: String): String {
        val request = Request.Builder()
            .url("${config.url}/functions/v1/redeem-referral")
            .post(JSONObject().put("code", code).toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Content-Type", "application/json")
            .build()
        // Only the parsing below is guarded; a failure inside send reaches the caller.
        val body = send(request)
        return try {
            // A reply object without a status field also gives "error".
            JSONObject(body).optString("status", "error")
        } catch (_: Throwable) {
            "error"
        }
    }

    private suspend fun rpcRows(name: String, body: JSONObject): List<JSONObject> {
        val request = Request.Builder()
            .url("${config.url}/rest/v1/rpc/$name")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Content-Type", "application/json")
            .build()
        // Any failure while sending or parsing yields no rows instead of throwing, so callers see
        // defaults.
        val arr = try {
            JSONArray(send(request))
        } catch (_: Throwable) {
            JSONArray()
        }
        return buildList {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) }
        }
    }

}
