/*
 * Syncs fix-suggestion answers, slate notes and slate collections with the backend through RPC
 * calls and REST table upserts. Pulls page through delta rows 500 at a time and pass them, with
 * the same since cursor, to a delta builder. Pushes normalize the records, fingerprint each one,
 * and upsert only those whose fingerprint differs from the lastPushed map, in chunks of 500. The
 * returned map covers every record, so passing it back as lastPushed skips unchanged records on
 * the next push. Deletes send a tombstone row with deleted set true instead of removing the row.
 */
package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

class SupabaseSync {

    // ---- fix suggestions -----------------------------------------

    /**
     * Answer one fix suggestion through dictionary_fix_respond /
     * dictionary_fix_delete and return its status.
     */
    suspend fun answerFixSuggestion(id: String, answer: FixSuggestionAnswer): String {
        // DELETE sends only p_id to dictionary_fix_delete; every other answer goes to
        // dictionary_fix_respond with p_accept true only for FIX.
        val name: String
        val body = JSONObject().put("p_id", id)
        if (answer == FixSuggestionAnswer.DELETE) {
            name = "dictionary_fix_delete"
        } else {
            name = "dictionary_fix_respond"
            body.put("p_accept", answer == FixSuggestionAnswer.FIX)
        }
        // A null or non-string RPC result becomes a Network exception carrying the RPC name.
        return (rpcJson(name, body) as? String)
            ?: throw DictateException.Network("$name returned no status")
    }

    // ---- slate notes ----------------------------------------------

    suspend fun pullSlateDelta(since: String?): SlateDelta {
        val rows = collectPages(500) { offset ->
            rowsAt(slateDeltaPath(since, 500, offset))
        }
        // The since cursor is passed along with the rows, not only used for the query path.
        return slateDelta(rows, since)
    }

    /**
     * Upsert the dirty notes in chunks of 500 (on_conflict=user_id,id).
     * Clean notes skip the wire entirely.
     * Returns a record id → fingerprint map over EVERY note (written or
     * skipped).
     */
    suspend fun pushSlateNotes(
        notes: List<SlateNoteRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        val ledger = HashMap<String, String>(notes.size)
        val dirty = ArrayList<SlateNoteRecord>()
        // Fingerprints come from the normalized notes, so they describe the rows actually sent; a
        // repeated id keeps the last fingerprint.
        for (note in SlateMerge.normalized(notes)) {
            val fp = slateRowFingerprint(note)
            ledger[note.id] = fp
            // A note absent from lastPushed yields null, which never equals a fingerprint, so new
            // notes are always dirty.
            if (lastPushed[note.id] != fp) dirty.add(note)
        }
        var offset = 0
        while (offset < dirty.size) {
            val chunk = JSONArray()
            // Example: 1,200 dirty notes give slices 0–499, 500–999 and 1000–1199, so three
            // upserts; with no dirty notes the loop never runs and nothing is sent.
            for (note in dirty.subList(offset, minOf(offset + 500, dirty.size))) {
                chunk.put(slateRow(note))
            }
            upsert("rest/v1/slate_notes?on_conflict=user_id,id", chunk)
            offset += 500
        }
        return ledger
    }

    /** Tombstone push for a deleted note. */
    suspend fun deleteSlateNote(id: String) {
        upsert(
            "rest/v1/slate_notes?on_conflict=user_id,id",
            JSONArray().put(
                JSONObject().put("id", id.lowercase()).put("deleted", true)
            ),
        )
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
        // Every live row sends deleted false, so upserting a note marks its row as not deleted.
        put("deleted", false)
    }

    // ---- slate collections ----------------------------------------

    suspend fun pullSlateCollectionsDelta(since: String?): SlateCollectionDelta {
        val rows = collectPages(500) { offset ->
            rowsAt(slateCollectionsDeltaPath(since, 500, offset))
        }
        return slateCollectionDelta(rows, since)
    }

    /**
     * Upsert the dirty collections in chunks of 500 (on_conflict=user_id,id).
     * Clean collections skip the wire.
     * Returns a record id → fingerprint map over EVERY collection.
     */
    suspend fun pushSlateCollections(
        collections: List<SlateCollectionRecord>,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        val ledger = HashMap<String, String>(collections.size)
        val dirty = ArrayList<SlateCollectionRecord>()
        // Same dirty check as for notes, over normalized collections.
        for (collection in SlateCollectionMerge.normalized(collections)) {
            val fp = slateCollectionFingerprint(collection)
            ledger[collection.id] = fp
            if (lastPushed[collection.id] != fp) dirty.add(collection)
        }
        var offset = 0
        while (offset < dirty.size) {
            val chunk = JSONArray()
            for (collection in dirty.subList(offset, minOf(offset + 500, dirty.size))) {
                chunk.put(slateCollectionRow(collection))
            }
            upsert("rest/v1/slate_collections?on_conflict=user_id,id", chunk)
            offset += 500
        }
        return ledger
    }

    /** Tombstone push for a deleted collection. */
    suspend fun deleteSlateCollection(id: String) {
        upsert(
            "rest/v1/slate_collections?on_conflict=user_id,id",
            JSONArray().put(
                JSONObject().put("id", id.lowercase()).put("deleted", true)
            ),
        )
    }

    /**
     * A collection row carries only id, name, modified_at and deleted false.
     */
    private fun slateCollectionRow(c: SlateCollectionRecord) = JSONObject().apply {
        put("id", c.id)
        put("name", c.name)
        put("modified_at", isoString(c.modifiedAt))
        put("deleted", false)
    }
}
