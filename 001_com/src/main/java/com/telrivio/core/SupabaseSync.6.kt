package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

private const val HISTORY_ROW_PAGE = 500
private const val CLIP_META_PAGE = 500

class SupabaseSync {

    // ---- user facts ----

    /** The user's facts except the rejected ones, newest-updated first.
     *  Rows without an id or fact text are skipped, as are evidence
     *  entries without a source. */
    suspend fun fetchUserFacts(): List<UserFact> {
        val rows = rowsAt(
            "rest/v1/user_facts?status=neq.rejected"
                + "&select=id,category,fact,status,confidence,evidence"
                + "&order=updated_at.desc"
        )
        return rows.mapNotNull { row ->
            val factId = row.opt("id") as? String ?: return@mapNotNull null
            val text = row.opt("fact") as? String ?: return@mapNotNull null
            // A missing or non-array evidence field yields an empty list.
            val evArr = row.optJSONArray("evidence") ?: JSONArray()
            // Non-object entries and entries without a src are dropped; quote and at may be null.
            val evidence = (0 until evArr.length()).mapNotNull { i ->
                val e = evArr.optJSONObject(i) ?: return@mapNotNull null
                UserFact.Evidence(
                    src = e.opt("src") as? String ?: return@mapNotNull null,
                    quote = e.opt("q") as? String,
                    at = e.opt("at") as? String,
                )
            }
            UserFact(
                id = factId,
                category = row.opt("category") as? String ?: "other",
                fact = text,
                status = row.opt("status") as? String ?: "proposed",
                confidence = row.optInt("confidence", 1),
                evidence = evidence,
            )
        }
    }

    /** Edit a fact in place, pinned. Existing evidence is carried forward,
     *  except "legacy" entries. Unless the evidence already holds a
     *  "user-edit" entry, one is added. */
    suspend fun updateUserFact(
        id: String,
        fact: String,
        existingEvidence: List<UserFact.Evidence> = emptyList(),
    ) {
        val evidence = JSONArray()
        var hadEntry = false
        for (e in existingEvidence) {
            // Legacy entries are dropped on edit and not carried forward.
            if (e.src == "legacy") continue
            // An existing user-edit entry is kept as is, so repeated edits never stack more than
            // one marker added here.
            if (e.src == "user-edit") hadEntry = true
            val obj = JSONObject().put("src", e.src)
            e.quote?.let { obj.put("q", it) }
            e.at?.let { obj.put("at", it) }
            evidence.put(obj)
        }
        if (!hadEntry) {
            // The marker is appended after the carried entries and has no quote or timestamp.
            evidence.put(JSONObject().put("src", "user-edit"))
        }
        // The edited fact's category is reset to "uncategorized".
        mutate("PATCH", "rest/v1/user_facts?id=eq.$id",
            JSONObject().put("fact", fact).put("status", "pinned")
                .put("evidence", evidence).put("category", "uncategorized"))
    }

    /** Sets a fact's status, e.g. 'rejected', 'pinned' or 'proposed'. */
    suspend fun setUserFactStatus(id: String, status: String) {
        mutate("PATCH", "rest/v1/user_facts?id=eq.$id", JSONObject().put("status", status))
    }

    suspend fun insertUserFact(fact: String, category: String = "uncategorized") {
        mutate("POST", "rest/v1/user_facts", JSONObject()
            .put("fact", fact).put("category", category).put("status", "pinned")
            .put("confidence", 1)
            .put("evidence", JSONArray().put(JSONObject().put("src", "user-edit"))))
    }

    /** Calls the rebuild_own_profile RPC. */
    suspend fun rebuildOwnProfile() {
        mutate("POST", "rest/v1/rpc/rebuild_own_profile", JSONObject())
    }

    /** Calls the request_profile_audit RPC. */
    suspend fun requestProfileAudit() {
        mutate("POST", "rest/v1/rpc/request_profile_audit", JSONObject())
    }

    // ---- dictation history ----

    suspend fun pullHistoryDelta(since: String?): HistoryDelta {
        val rows = collectPages(HISTORY_ROW_PAGE) { offset ->
            rowsAt(historyDeltaPath(since, HISTORY_ROW_PAGE, offset))
        }
        return historyDelta(rows, since)
    }

    private fun historyRow(r: HistoryRecord): JSONObject = JSONObject().apply {
        put("id", r.id)
        put("raw", r.raw)
        put("cleaned", r.cleaned)
        put("used_llm", r.usedLlm)
        put("created_at", isoString(r.createdAt))
        put("modified_at", isoString(r.modifiedAt))
        put("mode", r.mode)
        put("app_name", r.appName)
        put("taught", r.taught)
        put("duration", r.durationSec)
        put("audio_clip_id", r.audioClipId)
        put("prompt_terms", JSONArray(r.promptTerms))
        put("hint_terms", JSONArray(r.hintTerms))
        // Every pushed row carries deleted = false, so pushing an id that has a tombstone writes
        // the flag back to false.
        put("deleted", false)
    }

    /** Push only records whose fingerprint differs from what was last
     *  pushed, in chunks of [HISTORY_ROW_PAGE]. Returns the fingerprints
     *  of all records. */
    suspend fun pushHistoryDelta(
        records: List<HistoryRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        val fingerprints = HashMap<String, String>(records.size)
        val dirty = ArrayList<HistoryRecord>()
        // Fingerprints are taken from the normalized records, the same ones historyRow serializes,
        // and the returned map covers every record, not only the pushed ones.
        for (record in HistoryMerge.normalized(records)) {
            val fp = historyRowFingerprint(record)
            fingerprints[record.id] = fp
            // A record missing from lastPushed compares as null, so it is always pushed.
            if (lastPushed[record.id] != fp) dirty += record
        }
        // With 1200 dirty records this sends rows 0-499, 500-999 and 1000-1199; with none dirty no
        // request is made.
        for (chunk in dirty.indices step HISTORY_ROW_PAGE) {
            val rows = JSONArray()
            dirty
                .subList(chunk, minOf(chunk + HISTORY_ROW_PAGE, dirty.size))
                .forEach { rows.put(historyRow(it)) }
            upsert("rest/v1/dictation_history?on_conflict=id", rows)
        }
        return fingerprints
    }

    /** Soft delete: upserts a tombstone row with deleted = true instead
     *  of issuing a DELETE. */
    suspend fun deleteHistory(id: String) {
        // Only id and deleted are sent, and the id is lowercased first.
        upsert("rest/v1/dictation_history?on_conflict=id", JSONArray().put(
            JSONObject().put("id", id.lowercase()).put("deleted", true)
        ))
    }

    // ---- audio clip metadata ----

    suspend fun pullClipsDelta(since: String?): ClipDelta {
        val rows = collectPages(CLIP_META_PAGE) { offset ->
            rowsAt(clipsDeltaPath(since, CLIP_META_PAGE, offset))
        }
        return clipsDelta(rows, since)
    }

}
