package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs slate collections, slate note metadata, usage statistics and the user profile
 * with the remote store.
 */
class SupabaseSync {
    /**
     * Upserts the collections whose fingerprint differs from [lastPushed], in chunks of 500,
     * and returns the fingerprints of all normalized collections keyed by id.
     */
    suspend fun pushSlateCollections(
        collections: List<SlateCollectionRecord>,
        lastPushed: Map<String, String>
    ): Map<String, String> {
        val fingerprints = HashMap<String, String>(collections.size)
        val dirty = ArrayList<SlateCollectionRecord>()
        for (c in SlateCollectionMerge.normalized(collections)) {
            val fp = slateCollectionFingerprint(c)
            fingerprints[c.id] = fp
            // A missing entry in lastPushed never equals fp, so a collection not pushed before
            // always counts as dirty.
            if (lastPushed[c.id] != fp) dirty.add(c)
        }
        var start = 0
        while (start < dirty.size) {
            val chunk = JSONArray()
            // Chunks of at most 500 rows; 1201 dirty records go out as 500, 500 and 201. With
            // nothing dirty, no request is sent.
            dirty.subList(start, minOf(start + 500, dirty.size))
                .forEach { chunk.put(slateCollectionRow(it)) }
            upsert("rest/v1/slate_collections?on_conflict=user_id,id", chunk)
            start += 500
        }
        // Fingerprints come back only after every chunk succeeds; if an upsert throws, the caller
        // keeps its old map and resends all dirty rows next time.
        return fingerprints
    }

    /** Marks a collection as deleted on the server by upserting a tombstone row. */
    suspend fun deleteSlateCollection(id: String) {
        // The tombstone carries only id and deleted, so conflict on (user_id, id) flips the flag
        // on an existing row.
        upsert(
            "rest/v1/slate_collections?on_conflict=user_id,id",
            JSONArray().put(JSONObject().put("id", id.lowercase()).put("deleted", true))
        )
    }

    /** Full row for the PostgREST upsert body. */
    private fun slateCollectionRow(c: SlateCollectionRecord) = JSONObject().apply {
        put("id", c.id)
        put("name", c.name)
        put("modified_at", isoString(c.modifiedAt))
        // Sending false revives a row tombstoned earlier under the same id.
        put("deleted", false)
    }

    /** Reads all slate note metadata changed after [since], page by page, into one delta. */
    suspend fun pullSlateMetaDelta(since: String?): SlateMetaDelta {
        val rows = collectPages(500) { offset ->
            rowsAt(slateMetaDeltaPath(since, 500, offset))
        }
        return slateMetaDelta(rows, since)
    }

    /**
     * Upserts the note metadata whose fingerprint differs from [lastPushed], in chunks of 500,
     * and returns the fingerprints of all entries keyed by lowercased note id.
     */
    suspend fun pushSlateNoteMeta(
        metas: List<SlateNoteMeta>,
        lastPushed: Map<String, String>
    ): Map<String, String> {
        val fingerprints = HashMap<String, String>(metas.size)
        val dirty = ArrayList<SlateNoteMeta>()
        for (m in metas) {
            // Keys are lowercased, so lastPushed must use lowercased note ids or every entry looks
            // dirty.
            val id = m.noteId.lowercase()
            val fp = slateMetaFingerprint(m)
            fingerprints[id] = fp
            if (lastPushed[id] != fp) dirty.add(m)
        }
        var start = 0
        while (start < dirty.size) {
            val chunk = JSONArray()
            dirty.subList(start, minOf(start + 500, dirty.size))
                .forEach { chunk.put(slateMetaRow(it)) }
            upsert("rest/v1/slate_note_meta?on_conflict=user_id,note_id", chunk)
            start += 500
        }
        return fingerprints
    }

    /** Full row for the PostgREST upsert body. */
    private fun slateMetaRow(m: SlateNoteMeta) = JSONObject().apply {
        put("note_id", m.noteId.lowercase())
        // An explicit JSONObject.NULL keeps the key in the row so the server's collection_id is
        // cleared; org.json drops a key put with plain null.
        put("collection_id", m.collectionId?.lowercase() ?: JSONObject.NULL)
        put("collection_modified_at", isoString(m.collectionModifiedAt))
        put("pinned", m.pinned)
        put("pinned_modified_at", isoString(m.pinnedModifiedAt))
        put("archived", m.archived)
        put("archived_modified_at", isoString(m.archivedModifiedAt))
    }

    /** Recent usage days, newest first; rows that can't be parsed are skipped. */
    suspend fun fetchUsageStats(limit: Int = 140): List<UsageDay> {
        val rows = rowsAt("rest/v1/usage_daily?select=day,words,requests,seconds&order=day.desc&limit=$limit")
        return rows.mapNotNullTo(ArrayList<UsageDay>(rows.size)) { usageDay(it) }
    }

    suspend fun fetchUserProfile(): UserProfile? {
        val rows = rowsAt("rest/v1/user_profile?select=display_name,profile&limit=1")
        // No row gives null; a missing field reads as an empty string.
        return rows.firstOrNull()?.let { r ->
            UserProfile(
                r.optString("display_name", ""),
                r.optString("profile", "")
            )
        }
    }

    /** Upserts the display name into the user's profile row. */
    suspend fun updateDisplayName(name: String) {
        val body = JSONArray().put(JSONObject().put("display_name", name))
        upsert("rest/v1/user_profile?on_conflict=user_id", body)
    }

    /** Upserts the profile text into the user's profile row. */
    suspend fun updateProfileText(text: String) {
        val body = JSONArray().put(JSONObject().put("profile", text))
        upsert("rest/v1/user_profile?on_conflict=user_id", body)
    }
}
