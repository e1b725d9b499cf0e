/*
 * Syncs dictation history and clips with a REST backend, and sends user facts and profile requests
 * to it. Pulls fetch pages of 500 rows through collectPages and rowsAt, then pass all rows to
 * historyDelta or clipsDelta. Pushes normalize records, fingerprint each one, and upload only
 * those whose fingerprint differs from the caller's lastPushed map. They return the full
 * fingerprint map, which the caller passes back as lastPushed on the next push. Row writes go
 * through upsert with an on_conflict key, and the other calls go through mutate.
 */
package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

// This file shows part 7 of 14 of the SupabaseSync class. This part holds the
// user-fact insert and profile RPC calls, the history and clip pull and push
// routines with their batching, and the verified clip upsert. Members declared
// in other parts that this code uses:
//   private suspend fun rowsAt(path: String): List<JSONObject>
//   suspend fun liveClipMatchesExactly(clip: DictationClipRecord): Boolean
//   private fun clipRow(c: DictationClipRecord): JSONObject
//   private suspend fun upsert(path: String, array: JSONArray, merge: Boolean = false)
//   private suspend fun mutate(method: String, path: String, body: JSONObject)
//   companion object
//   fun shapeBatches(rows: List<JSONObject>, limit: Int): List<List<JSONObject>>
//   fun historyDeltaPath(since: String?, limit: Int, offset: Int): String
//   fun historyDelta(rows: List<JSONObject>, since: String?): HistoryDelta
//   fun historyRowFingerprint(r: HistoryRecord): String
//   fun clipsDeltaPath(since: String?, limit: Int, offset: Int): String
//   fun clipsDelta(rows: List<JSONObject>, since: String?): ClipDelta
//   suspend fun collectPages(limit: Int, block: suspend (Int) -> List<JSONObject>): List<JSONObject>
class SupabaseSync {
    /**
     * Every fact posted here is marked pinned, with confidence 1 and a single evidence entry whose
     * src is user-edit. Callers can choose only the text and the category.
     */
    suspend fun insertUserFact(fact: String, category: String = "uncategorized") {
        mutate(
            "POST",
            "rest/v1/user_facts",
            JSONObject()
                .put("fact", fact)
                .put("category", category)
                .put("status", "pinned")
                .put("confidence", 1)
                .put("evidence", JSONArray().put(JSONObject().put("src", "user-edit"))),
        )
    }

    /**
     * Both RPC calls post an empty JSON object and take no arguments.
     */
    suspend fun rebuildOwnProfile() {
        mutate("POST", "rest/v1/rpc/rebuild_own_profile", JSONObject())
    }

    suspend fun requestProfileAudit() {
        mutate("POST", "rest/v1/rpc/request_profile_audit", JSONObject())
    }

    suspend fun pullHistoryDelta(since: String?): HistoryDelta {
        // Fetch the delta in pages of 500 rows by offset and hand the
        // concatenated rows to historyDelta.
        val all = collectPages(500) { offset ->
            rowsAt(historyDeltaPath(since, 500, offset))
        }
        return historyDelta(all, since)
    }

    suspend fun pushHistoryDelta(
        records: List<HistoryRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        // This map gets an entry for every normalized record, not just the dirty ones. For
        // example, with lastPushed {a: x}, record a fingerprinted x and record b fingerprinted y,
        // only b is uploaded, and the result is {a: x, b: y}. If an upsert throws, nothing is
        // returned, so the caller's old map stays in place.
        val fingerprints = HashMap<String, String>(records.size)
        val dirty = ArrayList<HistoryRecord>()
        // Normalize first; only records whose fingerprint differs from the last
        // pushed one are uploaded.
        HistoryMerge.normalized(records).forEach { record ->
            val fingerprint = historyRowFingerprint(record)
            fingerprints[record.id] = fingerprint
            // An id missing from lastPushed gives null, which never equals a fingerprint, so a new
            // record is always uploaded.
            if (lastPushed[record.id] != fingerprint) dirty.add(record)
        }
        shapeBatches(dirty.map(::historyRow), 500).forEach { batch ->
            val rows = JSONArray()
            batch.forEach { row -> rows.put(row) }
            upsert("rest/v1/dictation_history?on_conflict=id", rows)
        }
        return fingerprints
    }

    suspend fun deleteHistory(id: String) {
        // Deletion is an upsert of a row flagged deleted, keyed by the lowercased id, not an HTTP
        // DELETE.
        upsert("rest/v1/dictation_history?on_conflict=id", JSONArray().put(JSONObject().put("id", id.lowercase()).put("deleted", true)))
    }

    private fun historyRow(r: HistoryRecord) = historyRowJson(r)

    suspend fun pullClipsDelta(since: String?): ClipDelta {
        // Fetch the delta in pages of 500 rows by offset and hand the
        // concatenated rows to clipsDelta.
        val all = collectPages(500) { offset ->
            rowsAt(clipsDeltaPath(since, 500, offset))
        }
        return clipsDelta(all, since)
    }

    suspend fun pushClipsDelta(
        clips: List<DictationClipRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        val fingerprints = HashMap<String, String>(clips.size)
        val dirty = ArrayList<DictationClipRecord>()
        // Normalize first; only clips whose fingerprint differs from the last
        // pushed one are uploaded, 500 rows per request.
        ClipMerge.normalized(clips).forEach { clip ->
            val fingerprint = clipRowFingerprint(clip)
            fingerprints[clip.id] = fingerprint
            if (lastPushed[clip.id] != fingerprint) dirty.add(clip)
        }
        // Clips are split by count alone. For example, 1,201 dirty clips become requests of 500,
        // 500 and 201 rows.
        dirty.chunked(500).forEach { page ->
            val rows = JSONArray()
            page.forEach { clip -> rows.put(clipRow(clip)) }
            // The conflict target here is user_id and id, unlike history, which uses id alone.
            upsert("rest/v1/dictation_clips?on_conflict=user_id,id", rows)
        }
        return fingerprints
    }

    // Returns whether the server's live row matches the uploaded clip exactly.
    suspend fun upsertClipAndVerifyExact(clip: DictationClipRecord): Boolean {
        // Both ids are lowercased, and the same copy is used for the upload and for the
        // exact-match check.
        val c = clip.copy(id = clip.id.lowercase(), historyId = clip.historyId.lowercase())
        // A NaN, infinite or negative duration throws IllegalArgumentException before any request
        // is sent.
        require(c.durationSec.isFinite() && c.durationSec >= 0.0) { "clip duration must be finite and nonnegative" }
        upsert("rest/v1/dictation_clips?on_conflict=user_id,id", JSONArray().put(clipRow(c)))
        return liveClipMatchesExactly(c)
    }

}
