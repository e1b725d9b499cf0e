package com.telrivio.core

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val onUnauthorized: suspend () -> Boolean,
    client: OkHttpClient? = null,
) {

    private val jsonMedia: MediaType = "application/json".toMediaType()

    // ---- insights / vocabulary (plain REST) ----------------------------
    // Only suggestions, generated_at, source_through and tighten are selected;
    // no row at all yields InsightSet.empty.
    suspend fun fetchInsights(): InsightSet {
        val rows = rowsAt("rest/v1/user_insights?select=suggestions,generated_at,source_through,tighten&limit=1")
        val r = rows.firstOrNull() ?: return InsightSet.empty
        val arr = r.optJSONArray("suggestions") ?: JSONArray()
        // Entries that are not objects, or that cluster rejects, are dropped without error.
        val list = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { cluster(it) } }
        // A missing tighten array is treated as empty.
        val tightenArr = r.optJSONArray("tighten") ?: JSONArray()
        val tightenItems = (0 until tightenArr.length()).mapNotNull { i -> tightenArr.optJSONObject(i)?.let { tighten(it) } }
        return InsightSet(list,
            r.opt("generated_at") as? String,
            r.opt("source_through") as? String, tightenItems)
    }

    // Dismisses a tighten item by its id.
    suspend fun dismissTighten(id: String): Boolean? =
        rpcBool("dismiss_tighten", JSONObject().put("p_id", id))

    // Non-dismissed vocabulary, newest commit first, at most 500 rows.
    suspend fun fetchVocabulary(): List<VocabItem> {
        val rows = rowsAt(
            "rest/v1/user_vocabulary?select=word,replaces,status,kind,committed_at,adopted_at,last_seen_at&status=neq.dismissed&order=committed_at.desc&limit=500",
        )
        return rows.mapNotNull { vocabItem(it) }
    }

    // Server-side insights refresh trigger.
    suspend fun ensureInsightsRefresh(): Boolean? =
        rpcBool("ensure_insights_refresh", JSONObject())

    // ---- commit / dismiss / retire (PostgREST RPC) ---------------------

    // A missing replaces is sent as JSON null.
    suspend fun commitVocab(word: String, replaces: String?, insightId: String): Boolean? {
        val body = JSONObject().put("p_word", word).put("p_insight_id", insightId)
        // JSONObject.put with a Kotlin null would remove the key, so JSONObject.NULL keeps
        // p_replaces present in the body.
        replaces?.let { body.put("p_replaces", it) } ?: body.put("p_replaces", JSONObject.NULL)
        return rpcBool("commit_vocab", body)
    }

    suspend fun dismissInsight(insightId: String): Boolean? =
        rpcBool("dismiss_insight", JSONObject().put("p_insight_id", insightId))

    suspend fun retireVocab(word: String, kind: String): Boolean? =
        rpcBool("retire_vocab", JSONObject().put("p_word", word).put("p_kind", kind))

    // No progress row yet yields VocabProgress.empty.
    suspend fun fetchVocabProgress(): VocabProgress {
        val rows = rowsAt(
            "rest/v1/user_vocab_progress?select=points,streak_weeks,best_streak,last_action_week&limit=1",
        )
        return rows.firstOrNull()?.let(::vocabProgress) ?: VocabProgress.empty
    }

    // Null when the reply is not a JSON object.
    suspend fun commitVocabPicks(insightId: String, words: List<String>): VocabProgress.Reward? {
        val body = JSONObject().put("p_insight_id", insightId).put("p_words", JSONArray(words))
        val obj = rpcJson("commit_vocab_picks", body) as? JSONObject ?: return null
        // The reply object carries the progress fields as well as the reward. A missing awarded
        // counts as 0 and a missing variety_bonus as false.
        return VocabProgress.Reward(vocabProgress(obj), obj.optInt("awarded", 0), obj.optBoolean("variety_bonus", false))
    }

    // Null when the reply is not a JSON object.
    suspend fun commitCut(insightId: String, filler: String): VocabProgress.Reward? {
        val body = JSONObject().put("p_insight_id", insightId).put("p_filler", filler)
        val obj = rpcJson("commit_cut", body) as? JSONObject ?: return null
        return VocabProgress.Reward(vocabProgress(obj), obj.optInt("awarded", 0), obj.optBoolean("variety_bonus", false))
    }

    // ---- spaced re-encounter -------------------------------------------
    // A reply that is not a JSON array yields an empty list.
    suspend fun fetchDueReviews(): List<ReviewItem> {
        val arr = rpcJson("due_reviews", JSONObject()) as? JSONArray ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> (arr.opt(i) as? JSONObject)?.let { reviewItem(it) } }
    }

    // True when the server answered with a JSON object.
    suspend fun markReviewed(word: String, kind: String = "word"): Boolean {
        val body = JSONObject().put("p_word", word).put("p_kind", kind)
        // Unlike the Boolean? calls, any non-object reply, including JSON null or an array, counts
        // as false here.
        return (rpcJson("mark_reviewed", body) as? JSONObject) != null
    }

    // ---- transport ------------------------------------------------------
    // Posts body to the named RPC and parses the reply; null when it is not valid JSON.
    private suspend fun rpcJson(name: String, body: JSONObject): Any? {
        val request = Request.Builder()
            .url(config.url + "/rest/v1/rpc/" + name)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer " + tokens.accessToken())
            .header("Content-Type", "application/json")
            .build()
        val responseBody = send(request)
        return try {
            // nextValue parses only the first value and yields a JSONObject, JSONArray, String,
            // Number, Boolean or JSONObject.NULL. Callers narrow it with as?, so any other shape
            // becomes null or empty, and any parse failure is caught and also returns null.
            JSONTokener(responseBody).nextValue()
        } catch (e: Throwable) {
            null
        }
    }

}
