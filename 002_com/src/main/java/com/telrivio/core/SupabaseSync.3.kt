/*
 * Builds authenticated HTTP calls to the Supabase backend for referrals, insights and vocabulary,
 * and turns the JSON replies into app types. Every call attaches the anon key and the current
 * access token, then goes through send, rowsAt, rpcJson or rpcBool. The companion parsers
 * (cluster, tighten, vocabItem, vocabProgress) turn the rows into InsightSet, VocabItem and
 * VocabProgress. No mutable state is shared between calls, so they can run in any order.
 */
package com.telrivio.core

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Referral, insight and vocabulary calls that talk to the Supabase backend.
//
// Members used here, declared in other parts of the class:
//   suspend fun rowsAt(path: String): List<JSONObject>
//   suspend fun rpcJson(name: String, body: JSONObject): Any?
//   suspend fun rpcBool(name: String, body: JSONObject): Boolean?
//   suspend fun send(request: Request): String
//   companion object: cluster, tighten, vocabItem, vocabProgress
class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider
) {
    /**
     * Shared media type for every JSON request body built in this class.
     */
    private val jsonMedia: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Redeem a referral code through the `redeem-referral` edge function. Returns the
     * response's "status", or "error" when the response can't be parsed.
     */
    suspend fun redeemReferral(code: String): String? {
        // The token is fetched on each call, so every request carries whatever token the provider
        // holds at that moment.
        val jwt = tokens.accessToken()
        val req = Request.Builder().url("${config.url}/functions/v1/redeem-referral")
            .post(JSONObject().put("code", code).toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $jwt")
            .header("Content-Type", "application/json").build()
        // A failed send or a non-object reply gives "error", and so does a reply object without
        // "status". Callers therefore cannot tell a network failure from a server-side rejection.
        return try { JSONObject(send(req)).optString("status", "error") } catch (_: Throwable) { "error" }
    }

    /**
     * POST a PostgREST RPC (`/rest/v1/rpc/<name>` with a JSON body) and return the parsed
     * rows. Returns an empty list when the response is not a JSON array.
     */

    private suspend fun rpcRows(name: String, body: JSONObject): List<JSONObject> {
        // Fetched per call, as in redeemReferral.
        val jwt = tokens.accessToken()
        val req = Request.Builder().url("${config.url}/rest/v1/rpc/$name")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $jwt")
            .header("Content-Type", "application/json")
            .build()
        // A failed send and a reply that is not an array both give an empty array, so an error
        // looks the same as "no rows".
        val arr = try { JSONArray(send(req)) } catch (_: Throwable) { JSONArray() }
        // optJSONObject returns null for non-object elements, and mapNotNull drops them. For
        // example, [{"a":1}, 3, null] yields one row.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * GET the cached `user_insights` row. Returns [InsightSet.empty] when there is no row.
     */
    suspend fun fetchInsights(): InsightSet {
        // At most one row is requested, and a missing row returns the shared empty set early.
        val row = rowsAt(
            "rest/v1/user_insights?select=suggestions,generated_at,source_through,tighten&limit=1"
        ).firstOrNull() ?: return InsightSet.empty
        val arr = row.optJSONArray("suggestions") ?: JSONArray()
        // A missing "suggestions" array gives no combos. Entries that are not objects, or that
        // cluster rejects with null, are skipped.
        val combos = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { d -> cluster(d) } }
        val tightenArr = row.optJSONArray("tighten") ?: JSONArray()
        // Parsed the same way as the suggestions: non-objects and null results from tighten are
        // dropped.
        val tightens = (0 until tightenArr.length())
            .mapNotNull { tightenArr.optJSONObject(it)?.let { d -> tighten(d) } }
        // A value that is not a string, including JSON null, becomes null through the as? String
        // cast.
        return InsightSet(
            combo = combos,
            generatedAt = row.opt("generated_at") as? String,
            sourceThrough = row.opt("source_through") as? String,
            tighten = tightens,
        )
    }

    /**
     * Dismiss a Tighten hint through the `dismiss_tighten` RPC.
     */
    suspend fun dismissTighten(id: String): Boolean? =
        rpcBool("dismiss_tighten", JSONObject().put("p_id", id))

    /** My vocabulary rows, newest commit first, without dismissed ones (at most 500). */
    suspend fun fetchVocabulary(): List<VocabItem> {
        // The server filters out dismissed rows, sorts newest-first by committed_at and caps the
        // result at 500.
        val rows = rowsAt(
            "rest/v1/user_vocabulary?select=word,replaces,status,kind,committed_at,adopted_at,last_seen_at&status=neq.dismissed&order=committed_at.desc&limit=500"
        )
        // Rows that vocabItem cannot parse are left out, so the list may hold fewer than the rows
        // returned.
        return rows.mapNotNull { vocabItem(it) }
    }

    /**
     * Ask the server to refresh the cached insights through the `ensure_insights_refresh` RPC.
     */
    suspend fun ensureInsightsRefresh(): Boolean? =
        rpcBool("ensure_insights_refresh", JSONObject())

    /** Commit a word from an insight, with the word it replaces if any. */
    suspend fun commitVocab(word: String, replaces: String?, insightId: String): Boolean? =
        rpcBool("commit_vocab", JSONObject().put("p_word", word).put("p_insight_id", insightId).put("p_replaces", replaces ?: JSONObject.NULL))

    /** Dismiss an insight. */
    suspend fun dismissInsight(insightId: String): Boolean? =
        rpcBool("dismiss_insight", JSONObject().put("p_insight_id", insightId))

    /** Retire a committed word of the given kind. */
    suspend fun retireVocab(word: String, kind: String): Boolean? =
        rpcBool("retire_vocab", JSONObject().put("p_word", word).put("p_kind", kind))

    /** Read my points/streak row, [VocabProgress.empty] when there is none. */
    suspend fun fetchVocabProgress(): VocabProgress {
        val r = rowsAt(
            "rest/v1/user_vocab_progress?select=points,streak_weeks,best_streak,last_action_week&limit=1"
        ).firstOrNull() ?: return VocabProgress.empty
        // The whole progress row is passed to vocabProgress as it stands.
        return vocabProgress(r)
    }

    /** Commit the picked words of one insight in a single RPC. Returns the updated progress plus
     *  this call's award, null when the response is not a JSON object. */
    suspend fun commitVocabPicks(insightId: String, words: List<String>): VocabProgress.Reward? {
        // JSONArray(words) sends the picks as a JSON array of strings, so one RPC covers all the
        // words.
        val body = JSONObject().put("p_insight_id", insightId).put("p_words", JSONArray(words))
        // A reply that is an array, null or anything else that is not an object returns null
        // instead of a Reward.
        val o = rpcJson("commit_vocab_picks", body) as? JSONObject ?: return null
        // Progress fields come from the same object as the award. A missing "awarded" counts as 0,
        // and a missing "variety_bonus" counts as false.
        return VocabProgress.Reward(vocabProgress(o), o.optInt("awarded", 0), o.optBoolean("variety_bonus", false))
    }

    /** Commit cutting a filler from an insight. Returns the updated progress plus this call's
     *  award, null when the response is not a JSON object. */
    suspend fun commitCut(insightId: String, filler: String): VocabProgress.Reward? {
        val body = JSONObject().put("p_insight_id", insightId).put("p_filler", filler)
        val o = rpcJson("commit_cut", body) as? JSONObject ?: return null
        // Same reply shape and defaults as commitVocabPicks.
        return VocabProgress.Reward(vocabProgress(o), o.optInt("awarded", 0), o.optBoolean("variety_bonus", false))
    }

}
