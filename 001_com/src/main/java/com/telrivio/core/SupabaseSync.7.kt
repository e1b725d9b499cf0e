package com.telrivio.core

import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {

    /**
     * Upserts only the clips whose row fingerprint differs from [lastPushed], in
     * batches of 500 rows. Returns the fingerprints of every normalized clip.
     */
    suspend fun pushClipsDelta(
        clips: List<DictationClipRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        val fingerprints = HashMap<String, String>(clips.size)
        val dirty = ArrayList<DictationClipRecord>()
        for (clip in ClipMerge.normalized(clips)) {
            val fp = clipRowFingerprint(clip)
            fingerprints[clip.id] = fp
            // An id missing from lastPushed reads as null, so new clips always count as dirty.
            if (lastPushed[clip.id] != fp) {
                dirty.add(clip)
            }
        }
        var start = 0
        while (start < dirty.size) {
            val chunk = JSONArray()
            // Chunks of at most 500; 1,234 dirty clips give slices 0–499, 500–999 and 1000–1233.
            for (clip in dirty.subList(start, minOf(start + 500, dirty.size))) {
                chunk.put(clipRow(clip))
            }
            // An exception here leaves earlier chunks written, but no fingerprints are returned,
            // so the caller's lastPushed stays as it was and those rows go out again next time.
            upsert("rest/v1/dictation_clips?on_conflict=user_id,id", chunk)
            start += 500
        }
        return fingerprints
    }

    /** Upserts the clip with lowercased ids, then reads it back and checks it matches exactly. */
    suspend fun upsertClipAndVerifyExact(clip: DictationClipRecord): Boolean {
        val canonical = clip.copy(
            id = clip.id.lowercase(Locale.ROOT),
            historyId = clip.historyId.lowercase(Locale.ROOT),
        )
        // Throws before any write. liveClipMatchesExactly returns false for the same input
        // instead.
        require(canonical.durationSec.isFinite() && canonical.durationSec >= 0.0) {
            "clip duration must be finite and nonnegative"
        }
        upsert("rest/v1/dictation_clips?on_conflict=user_id,id", JSONArray().put(clipRow(canonical)))
        return liveClipMatchesExactly(canonical)
    }

    /** True when the live server row for the clip has the same fields as [clip]. */
    suspend fun liveClipMatchesExactly(clip: DictationClipRecord): Boolean {
        val canonical = clip.copy(
            id = clip.id.lowercase(Locale.ROOT),
            historyId = clip.historyId.lowercase(Locale.ROOT),
        )
        if (!(canonical.durationSec.isFinite() && canonical.durationSec >= 0.0)) {
            return false
        }
        val row = liveClipRow(canonical.id) ?: return false
        // A missing column reads as "" or Int.MIN_VALUE, so it matches only a clip holding that
        // same value.
        return row.optString("history_id", "").lowercase(Locale.ROOT) == canonical.historyId &&
            row.optString("storage_path", "").lowercase(Locale.ROOT) ==
            canonical.storagePath.lowercase(Locale.ROOT) &&
            row.optString("codec", "") == canonical.codec &&
            row.optInt("bitrate", Int.MIN_VALUE) == canonical.bitrate &&
            row.optInt("bytes", Int.MIN_VALUE) == canonical.bytes &&
            clipDurationMatchesFloat4(row.optDouble("duration_sec", Double.NaN), canonical.durationSec)
    }

    /** Lowercased storage path of the live clip row, or null when missing or empty. */
    suspend fun liveClipStoragePath(id: String): String? {
        // Throws IllegalArgumentException when id is not a UUID.
        val canonicalId = UUID.fromString(id).toString().lowercase(Locale.ROOT)
        return liveClipRow(canonicalId)
            ?.optString("storage_path", "")
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
    }

    /** Fetches the clip row by id; null when absent, unparsable, deleted or for another id. */
    private suspend fun liveClipRow(id: String): JSONObject? {
        val body = send(
            getRequest(
                "rest/v1/dictation_clips?id=eq." + URLEncoder.encode(id.lowercase(Locale.ROOT), "UTF-8") +
                    "&select=id,history_id,storage_path,codec,bitrate,bytes,duration_sec::float8,deleted&limit=1"
            )
        )
        // An unparsable body or an empty array both give null.
        val row = runCatching { JSONArray(body).optJSONObject(0) }.getOrNull() ?: return null
        if (row.optBoolean("deleted", false)) {
            return null
        }
        // Rejects a row whose id differs from the one requested.
        return row.takeIf { it.optString("id", "").lowercase(Locale.ROOT) == id.lowercase(Locale.ROOT) }
    }

    /** Soft-deletes the clip by upserting a tombstone row. */
    suspend fun deleteClip(id: String) {
        // Sends only id and deleted. Afterwards liveClipRow treats the row as absent.
        val body = JSONArray().put(JSONObject().put("id", id.lowercase(Locale.ROOT)).put("deleted", true))
        upsert("rest/v1/dictation_clips?on_conflict=user_id,id", body)
    }
}
