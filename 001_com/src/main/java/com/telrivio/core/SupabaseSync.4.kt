package com.telrivio.core

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val jsonMedia: MediaType,
) {
    /**
     * POST to a PostgREST RPC endpoint and read its JSON boolean reply.
     * Anything else, or a body that does not parse, counts as false.
     */
    private suspend fun rpcBool(name: String, body: JSONObject): Boolean {
        val request = Request.Builder()
            .url("${config.url}/rest/v1/rpc/$name")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Content-Type", "application/json")
            .build()
        val text = send(request)
        // Only a bare JSON true counts: a quoted "true", a number or an empty body all fall
        // through to false.
        return runCatching { JSONTokener(text).nextValue() as? Boolean }.getOrNull() ?: false
    }

    private fun row(entry: DictionaryEntry) = JSONObject().apply {
        put("entry_key", entry.id)
        put("canonical", entry.canonical)
        put("variants", JSONArray(entry.variants))
        put("pinned_replacement", entry.pinnedReplacement)
        put("provenance", entry.provenance.name)
        put("score", entry.score)
        put("confirmations", entry.confirmations)
        put("reverts", entry.reverts)
        put("confusions", JSONArray().apply {
            (entry.confusions ?: emptyList()).forEach { put(JSONObject().put("heard", it.heard).put("count", it.count).put("last_seen_at", isoString(it.lastSeenAt)) ) }
        })
        put("created_at", isoString(entry.createdAt))
        put("last_seen_at", isoString(entry.lastSeenAt))
        // Every pushed row carries deleted=false, so upserting onto a tombstoned entry_key brings
        // that row back.
        put("deleted", false)
    }

    /**
     * Soft-delete a learned term by upserting a `deleted=true` tombstone onto
     * its `entry_key` instead of deleting the row.
     */
    suspend fun deleteEntry(id: String) {
        val tombstone = JSONArray().put(JSONObject().apply {
            put("entry_key", id)
            put("canonical", "")
            put("deleted", true)
        })
        upsert("rest/v1/dictionary_entries?on_conflict=user_id,entry_key", tombstone)
    }

    // ------------------------------------------------------------- slate notes

    /**
     * Pull this user's slate notes changed since [since], fetched in pages of
     * 500 rows.
     */
    suspend fun pullSlateDelta(since: String?): SlateDelta {
        val rows = collectPages(500) { offset -> rowsAt(slateDeltaPath(since, 500, offset)) }
        return slateDelta(rows, since)
    }

    /**
     * Fingerprint-filtered push: only notes whose fingerprint differs from
     * [lastPushed] are upserted, in chunks of 500. Returns the fingerprints of
     * all normalized notes.
     */
    suspend fun pushSlateNotes(
        notes: List<SlateNoteRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        val fingerprints = HashMap<String, String>(notes.size)
        val dirty = ArrayList<SlateNoteRecord>()
        // Fingerprints are taken after normalizing, so two notes that normalize the same compare
        // equal.
        for (note in SlateMerge.normalized(notes)) {
            val fp = slateRowFingerprint(note)
            fingerprints[note.id] = fp
            // An id missing from lastPushed gives null, which never equals a fingerprint, so notes
            // never pushed before are always dirty.
            if (lastPushed[note.id] != fp) {
                dirty.add(note)
            }
        }
        var start = 0
        while (start < dirty.size) {
            val chunk = JSONArray()
            // The end index is clamped to the list size. For example, 1,200 dirty notes go up as
            // chunks of 500, 500 and 200.
            for (note in dirty.subList(start, minOf(start + 500, dirty.size))) {
                chunk.put(slateRow(note))
            }
            upsert("rest/v1/slate_notes?on_conflict=user_id,id", chunk)
            start += 500
        }
        // This holds every normalized note, unchanged ones included, so it can replace lastPushed
        // as a whole; ids not in notes are absent from it.
        return fingerprints
    }

    /**
     * Soft-delete a note by upserting a `deleted=true` tombstone onto its
     * lower-cased id, mirroring [deleteEntry].
     */
    suspend fun deleteSlateNote(id: String) {
        val tombstone = JSONArray().put(JSONObject().apply {
            put("id", id.lowercase())
            put("deleted", true)
        })
        upsert("rest/v1/slate_notes?on_conflict=user_id,id", tombstone)
    }

    private fun slateRow(n: SlateNoteRecord) = JSONObject().apply {
        put("id", n.id)
        put("title", n.title)
        put("title_source", n.titleSource)
        put("text", n.text)
        put("origin", n.origin)
        put("pinned", n.pinned)
        put("created_at", isoString(n.createdAt))
        put("modified_at", isoString(n.modifiedAt))
        // As in row, a push onto a tombstoned id sets deleted back to false.
        put("deleted", false)
    }

    /**
     * Pull slate collections changed since [since], paginated like
     * [pullSlateDelta].
     */
    suspend fun pullSlateCollectionsDelta(since: String?): SlateCollectionDelta {
        val rows = collectPages(500) { offset -> rowsAt(slateCollectionsDeltaPath(since, 500, offset)) }
        return slateCollectionDelta(rows, since)
    }
}
