/*
 * Reads and tombstones dictation clip rows through the REST backend via send, getRequest, upsert
 * and rpcJson. Reads of live rows go through liveClipRow, which drops deleted rows and rows whose
 * id differs, while clipTombstoned reads the deleted flag itself. Ids and storage paths are
 * lowercased before every query and comparison. The RPC tombstone checks owner binding both before
 * the call and on its result.
 */
package com.telrivio.core

import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {

    /** True only when the owner-readable row is active and exactly matches this local clip. */
    suspend fun liveClipMatchesExactly(clip: DictationClipRecord): Boolean {
        // Lowercasing both ids lets them compare equal to the lowercased remote fields whatever
        // case the caller used.
        val canonical = clip.copy(
            id = clip.id.lowercase(),
            historyId = clip.historyId.lowercase(),
        )
        // A non-finite or negative local duration can never match, so it returns false before any
        // request is sent.
        if (!canonical.durationSec.isFinite() || canonical.durationSec < 0.0) return false
        val row = liveClipRow(canonical.id) ?: return false
        // Missing numeric columns default to Int.MIN_VALUE, and a missing duration defaults to
        // NaN, which clipDurationMatchesFloat4 always rejects.
        return row.optString("history_id", "").lowercase() == canonical.historyId &&
            row.optString("storage_path", "").lowercase() == canonical.storagePath.lowercase() &&
            row.optString("codec", "") == canonical.codec &&
            row.optInt("bitrate", Int.MIN_VALUE) == canonical.bitrate &&
            row.optInt("bytes", Int.MIN_VALUE) == canonical.bytes &&
            clipDurationMatchesFloat4(row.optDouble("duration_sec", Double.NaN), canonical.durationSec)
    }

    /** Durable owner-scoped storage path recorded by the live row, if the row still exists. */
    suspend fun liveClipStoragePath(id: String): String? {
        // UUID.fromString throws on a malformed id before any request, and the round trip
        // normalizes its formatting.
        val canonicalId = UUID.fromString(id).toString().lowercase()
        val row = liveClipRow(canonicalId) ?: return null
        return row.optString("storage_path", "").lowercase().takeIf(String::isNotEmpty)
    }

    /**
     * Returns exact row tombstone state; null means the canonical row could not be read.
     */
    suspend fun clipTombstoned(id: String): Boolean? {
        // Any send failure becomes null, so the caller can tell an unreadable row apart from a
        // live one (false).
        val body = runCatching {
            send(getRequest(
                "rest/v1/dictation_clips?id=eq.${id.lowercase()}&select=id,deleted&limit=1"))
        }.getOrNull() ?: return null
        val row = runCatching { JSONArray(body).optJSONObject(0) }.getOrNull() ?: return null
        // An id mismatch or an empty result gives null, while a missing deleted field counts as
        // false.
        return if (row.optString("id", "").lowercase() != id.lowercase()) null else row.optBoolean("deleted", false)
    }

    /**
     * Unlike clipTombstoned, send failures propagate from here. The duration is cast to float8 in
     * the select.
     */
    private suspend fun liveClipRow(id: String): JSONObject? {
        val body = send(getRequest(
            "rest/v1/dictation_clips?id=eq.${id.lowercase()}" +
                "&select=id,history_id,storage_path,codec,bitrate,bytes,duration_sec::float8,deleted&limit=1"))
        val row = runCatching { JSONArray(body).optJSONObject(0) }.getOrNull() ?: return null
        if (row.optBoolean("deleted", false)) return null
        return row.takeIf { it.optString("id", "").lowercase() == id.lowercase() }
    }

    /**
     * This writes a tombstone keyed on user_id and id; it never removes the row.
     */
    suspend fun deleteClip(id: String) {
        upsert("rest/v1/dictation_clips?on_conflict=user_id,id",
            JSONArray().put(JSONObject().put("id", id.lowercase()).put("deleted", true)))
    }

    /**
     * Tombstones the clip row through the server RPC and returns its owner-bound storage path.
     */
    suspend fun tombstoneClipAndResolveStoragePath(
        id: String,
        fallbackStoragePath: String,
    ): String {
        val canonicalId = UUID.fromString(id).toString().lowercase()
        // The owner is the segment after "clips/", so "clips/abc/x" gives "abc".
        val ownerId = fallbackStoragePath.removePrefix("clips/").substringBefore('/')
        require(
            DurableClipStoragePath.isOwnedPath(fallbackStoragePath, ownerId, canonicalId),
        ) { "clip tombstone fallback path is not owner-bound" }
        val value = rpcJson(
            "tombstone_dictation_clip",
            JSONObject()
                .put("p_id", canonicalId)
                .put("p_fallback_storage_path", fallbackStoragePath.lowercase()),
        ) as? String ?: throw DictateException.Network("clip tombstone returned no storage path")
        val canonicalPath = value.lowercase()
        // The server's path is checked against the same owner and id that were captured before the
        // call.
        require(
            DurableClipStoragePath.isOwnedPath(canonicalPath, ownerId, canonicalId),
        ) { "clip tombstone returned a path outside the captured owner" }
        return canonicalPath
    }

    companion object {
        /**
         * The local value is rounded to float first. For example, 1.1 becomes 1.100000023841858,
         * and a remote value within a relative 1e-5 of that passes.
         */
        internal fun clipDurationMatchesFloat4(remote: Double, finiteLocal: Double): Boolean {
            if (!remote.isFinite()) return false
            if (finiteLocal == 0.0) return remote == 0.0
            val expected = finiteLocal.toFloat().toDouble()
            // A tiny local value such as 1e-50 rounds to 0f, so only an exact remote zero matches.
            if (expected == 0.0) return remote == 0.0
            val relative = abs(remote - expected) / expected
            return relative <= 0.00001
        }
    }
}
