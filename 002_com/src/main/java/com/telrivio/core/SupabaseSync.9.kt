/*
 * Moves user settings, dictation language choices and dictation history between the app and a
 * PostgREST backend as JSON rows. Each push builds a one-row JSONArray and passes it to upsert,
 * which POSTs it with the anon key and a bearer token fetched on every request. Each pull sends a
 * GET with the same headers, parses the body as a JSONArray and reads either its first row or all
 * rows. Only the config and token provider are kept between calls.
 */
package com.telrivio.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Supabase sync over **PostgREST only**, using OkHttp + org.json.
 *
 * - `user_settings`: single row keyed by user_id, payload in a `data` jsonb.
 * - `dictation_history`: one row per dictation, `{raw, cleaned, used_llm}`.
 */
class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
) {
    /**
     * One content type shared by every request body this class builds.
     */
    private val jsonMedia = "application/json".toMediaType()

    // --- dictation_clip ---

    private fun clipRow(c: DictationClipRecord): JSONObject = JSONObject().apply {
        put("id", c.id)
        put("history_id", c.historyId)
        put("storage_path", c.storagePath)
        put("codec", c.codec)
        put("bitrate", c.bitrate)
        put("bytes", c.bytes)
        put("duration_sec", c.durationSec)
        put("created_at", isoString(c.createdAt))
        put("modified_at", isoString(c.modifiedAt))
        put("deleted", false)
    }

    // --- user_settings ---

    suspend fun pushSettings(json: String) {
        // Input that fails to parse is stored as an empty object instead of failing the push; any
        // valid JSON value, object or not, is kept as parsed.
        val data = try { JSONTokener(json).nextValue() } catch (_: Throwable) { JSONObject() }
        // With on_conflict=user_id and the merge-duplicates preference set in upsert, a row that
        // clashes on user_id is merged rather than rejected.
        val row = JSONArray().put(JSONObject().put("data", data))
        upsert("rest/v1/user_settings?on_conflict=user_id", row)
    }

    /** Returns the raw settings JSON blob, or null if none is stored yet. */
    suspend fun pullSettings(): String? {
        val body = send(getRequest("rest/v1/user_settings?select=data&limit=1"))
        // A body that is not a JSON array, such as an error object, gives null, the same as an
        // empty table.
        val rows = try { JSONArray(body) } catch (_: Throwable) { return null }
        val row = rows.optJSONObject(0) ?: return null
        // A stored JSON null counts as no settings; otherwise the value is serialised back to
        // text, so {"a":1} returns as that object's JSON.
        if (row.isNull("data")) return null
        return row.opt("data")?.toString() ?: return null
    }

    // --- dictation_language ---

    suspend fun pushDictationLanguages(ids: List<String>) {
        val arr = JSONArray(); ids.forEach { arr.put(it) }
        val row = JSONArray().put(JSONObject().put("language_ids", arr))
        upsert("rest/v1/user_dictation_language?on_conflict=user_id", row)
    }

    suspend fun pullDictationLanguages(): List<String>? {
        val body = send(getRequest("rest/v1/user_dictation_language?select=language_ids&limit=1"))
        val rows = try { JSONArray(body) } catch (_: Throwable) { return null }
        val row = rows.optJSONObject(0) ?: return null
        val arr = row.optJSONArray("language_ids") ?: return null
        // Ids come back in their stored order.
        return (0 until arr.length()).map { arr.getString(it) }
    }

    // --- dictation_history ---

    suspend fun pushHistory(raw: String, cleaned: String, usedLlm: Boolean) {
        // merge=false leaves out merge-duplicates, so each call adds a new row instead of
        // resolving a conflict.
        upsert(
            "rest/v1/dictation_history",
            JSONArray().put(
                JSONObject()
                    .put("raw", raw)
                    .put("cleaned", cleaned)
                    .put("used_llm", usedLlm)
            ),
            merge = false
        )
    }

    /**
     * Sorting by created_at descending puts the newest first, so the default limit of 100 returns
     * at most the 100 most recent rows.
     */
    suspend fun pullHistory(limit: Int = 100): List<Pair<String, String>> {
        val body = send(
            getRequest(
                "rest/v1/dictation_history?select=raw,cleaned&order=created_at.desc&limit=$limit"
            )
        )
        // Unlike the other pulls, a non-array body gives an empty list rather than null.
        val rows = try { JSONArray(body) } catch (_: Throwable) { JSONArray() }
        val out = ArrayList<Pair<String, String>>(rows.length())
        for (i in 0 until rows.length()) {
            // Entries that are not objects are skipped, and a missing raw or cleaned field becomes
            // an empty string.
            val row = rows.optJSONObject(i) ?: continue
            out.add(row.optString("raw", "") to row.optString("cleaned", ""))
        }
        return out
    }

    // --- transport ---

    private suspend fun getRequest(path: String): Request = Request.Builder()
        .url("${config.url}/$path")
        .header("apikey", config.anonKey)
        .header("Authorization", "Bearer ${tokens.accessToken()}")
        .build()

    /**
     * return=minimal asks the server not to echo the written rows back.
     */
    private suspend fun upsert(path: String, body: JSONArray, merge: Boolean = true) {
        send(
            Request.Builder()
                .url("${config.url}/$path")
                .post(body.toString().toRequestBody(jsonMedia))
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer ${tokens.accessToken()}")
                .header(
                    "Prefer",
                    if (merge) "resolution=merge-duplicates,return=minimal" else "return=minimal"
                )
                .build()
        )
    }

    /**
     * Sends a JSON body with any HTTP method, sets Content-Type explicitly and asks for a minimal
     * response.
     */
    private suspend fun mutate(method: String, path: String, body: JSONObject) {
        send(
            Request.Builder()
                .url("${config.url}/$path")
                .method(method, body.toString().toRequestBody(jsonMedia))
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer ${tokens.accessToken()}")
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .build()
        )
    }

}
