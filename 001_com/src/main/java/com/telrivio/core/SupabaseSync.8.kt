package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@StabilityInferred(parameters = 0)
class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider
) {
    private val jsonMedia = "application/json".toMediaType()

    suspend fun tombstoneClipAndResolveStoragePath(id: String, fallbackStoragePath: String): String {
        // Rejects a malformed id with IllegalArgumentException and uses the lowercase canonical
        // UUID form for the check and the RPC.
        val clipId = UUID.fromString(id).toString().lowercase()
        // Owner is the first segment after "clips/"; for example, "clips/ab12/c.ogg" gives "ab12".
        // The pre-call check binds the fallback to that owner and clip.
        val ownerId = fallbackStoragePath.removePrefix("clips/").substringBefore('/')
        require(DurableClipStoragePath.isOwnedPath(fallbackStoragePath, ownerId, clipId)) {
            "clip tombstone fallback path is not owner-bound"
        }
        val path = rpcJson(
            "tombstone_dictation_clip",
            JSONObject()
                .put("p_id", clipId)
                .put("p_fallback_storage_path", fallbackStoragePath.lowercase())
        ) as? String ?: throw DictateException.Network("clip tombstone returned no storage path")
        val canonical = path.lowercase()
        // The server path must stay under the owner taken from the caller's fallback, so a
        // response for another owner is rejected before it is returned.
        require(DurableClipStoragePath.isOwnedPath(canonical, ownerId, clipId)) {
            "clip tombstone returned a path outside the captured owner"
        }
        return canonical
    }

    private fun clipRow(c: DictationClipRecord) = JSONObject().apply {
        put("id", c.id)
        put("history_id", c.historyId)
        put("storage_path", c.storagePath)
        put("codec", c.codec)
        put("bitrate", c.bitrate)
        put("bytes", c.bytes)
        put("duration_sec", c.durationSec)
        put("created_at", isoString(c.createdAt))
        put("modified_at", isoString(c.modifiedAt))
        // Rows built here are always written as not deleted.
        put("deleted", false)
    }

    suspend fun pushSettings(json: String) {
        // Unparseable settings fail the call, so the stored data is left untouched.
        val data = try { JSONTokener(json).nextValue() } catch (e: Throwable) {
            throw IllegalArgumentException("settings are not valid JSON", e)
        }
        val row = JSONArray().put(JSONObject().put("data", data))
        upsert("rest/v1/user_settings?on_conflict=user_id", row)
    }

    suspend fun pullSettings(): String? {
        val body = send(getRequest("rest/v1/user_settings?select=data&limit=1"))
        // A non-array body means no usable row, and the call returns null instead of throwing.
        val rows = try { JSONArray(body) } catch (_: Throwable) { return null }
        val row = rows.optJSONObject(0) ?: return null
        // A JSON null must yield null, not the string "null".
        if (row.isNull("data")) return null
        return row.opt("data")?.toString()
    }

    suspend fun pushDictationLanguages(ids: List<String>) {
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        val row = JSONArray().put(JSONObject().put("language_ids", arr))
        upsert("rest/v1/user_dictation_language?on_conflict=user_id", row)
    }

    suspend fun pullDictationLanguages(): List<String>? {
        val body = send(getRequest("rest/v1/user_dictation_language?select=language_ids&limit=1"))
        val rows = try { JSONArray(body) } catch (_: Throwable) { return null }
        val row = rows.optJSONObject(0) ?: return null
        val ids = row.optJSONArray("language_ids") ?: return null
        return (0 until ids.length()).map { ids.getString(it) }
    }

    suspend fun pushHistory(raw: String, cleaned: String, usedLlm: Boolean) {
        val row = JSONArray().put(JSONObject().apply {
            put("raw", raw); put("cleaned", cleaned); put("used_llm", usedLlm)
        })
        // With no merge preference each call inserts a new history row, so repeated pushes
        // accumulate.
        upsert("rest/v1/dictation_history", row, merge = false)
    }

    suspend fun pullHistory(limit: Int = 100): List<Pair<String, String>> {
        val body = send(getRequest("rest/v1/dictation_history?select=raw,cleaned&order=created_at.desc&limit=$limit"))
        val rows = try { JSONArray(body) } catch (_: Throwable) { JSONArray() }
        return (0 until rows.length()).mapNotNull { i ->
            rows.optJSONObject(i)?.let { r -> r.optString("raw", "") to r.optString("cleaned", "") }
        }
    }

    private suspend fun getRequest(path: String): Request =
        Request.Builder()
            .url("${config.url}/$path")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .build()

    private suspend fun upsert(path: String, body: JSONArray, merge: Boolean = true) {
        val req = Request.Builder()
            .url("${config.url}/$path")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Prefer", if (merge) "resolution=merge-duplicates,return=minimal" else "return=minimal")
            .build()
        send(req)
    }

}
