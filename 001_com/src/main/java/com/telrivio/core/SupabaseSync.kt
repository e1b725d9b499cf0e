package com.telrivio.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/** Syncs the user dictionary with the Supabase REST endpoints. */
class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val baseClient: OkHttpClient = OkHttpClient(),
) {
    private val jsonMedia = "application/json".toMediaType()

    /**
     * Simple REST sync of the user dictionary: full read-merge-write plus the server-side
     * deletion tombstones.
     */
    suspend fun syncDictionary(local: UserDictionary): UserDictionary {
        val remote = pullDictionary()
        val tombstones = pullDeletedKeys().map { EntryId(it) }.toHashSet()
        val merged = UserDictionary(local.getAll())
        // Tombstoned entries are not imported; they are removed from the merged set below.
        for (e in remote) if (e.id !in tombstones) merged.mergeRemote(e)
        // Apply deletions made on other installs to the merged set before pushing it back.
        for (id in tombstones) merged.remove(id)
        // Deletions are applied before this push, so tombstoned keys are not upserted back as live
        // rows.
        pushDictionary(merged)
        return merged
    }

    /** The entry_keys tombstoned (deleted = true) on the server. */
    suspend fun pullDeletedKeys(): List<String> {
        val req = getRequest("rest/v1/dictionary_entries?select=entry_key&deleted=eq.true")
        val body = send(req)
        // A body that does not parse as a JSON array counts as no rows instead of throwing; rows
        // without a string entry_key are dropped.
        val rows = runCatching { JSONArray(body) }.getOrDefault(JSONArray())
        return (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.opt("entry_key") as? String }
    }

    suspend fun pullDictionary(): List<DictionaryEntry> {
        val req = getRequest("rest/v1/dictionary_entries?select=*&deleted=eq.false")
        val body = send(req)
        val arr = runCatching { JSONArray(body) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> Companion.entry(o) } }
    }

    suspend fun pushDictionary(dict: UserDictionary) {
        val rows = JSONArray().apply { dict.getAll().forEach { put(row(it)) } }
        // An empty dictionary sends no request at all.
        if (rows.length() == 0) return
        // Conflicts on (user_id, entry_key) update the existing row, so repeated pushes do not
        // duplicate entries.
        upsert("rest/v1/dictionary_entries?on_conflict=user_id,entry_key", rows)
    }

    /**
     * Fetches the dictionary rows changed since [since], across as many pages as needed,
     * and folds them into a [DictionaryDelta] via [collectPages]/[delta] in the companion.
     */
    suspend fun pullDictionaryDelta(since: String?): DictionaryDelta {
        val rows = collectPages(Companion.syncPageLimit) { offset -> rowsAt(Companion.dictionaryDeltaPath(since, Companion.syncPageLimit, offset)) }
        return Companion.delta(rows, since)
    }

    /**
     * Upserts only the entries that changed since [lastPushed], in batches of
     * [syncPageLimit]. Returns the updated fingerprint map for the caller to persist.
     */
    suspend fun pushDictionaryDelta(dict: UserDictionary, lastPushed: Map<String, String>): Map<String, String> {
        val (dirty, updated) = Companion.dirtyEntries(dict.getAll(), lastPushed)
        var offset = 0
        while (offset < dirty.size) {
            // minOf clamps the last batch; with a limit of 100, 250 dirty entries go as 100, 100
            // and 50.
            val batch = JSONArray().apply { dirty.subList(offset, minOf(offset + Companion.syncPageLimit, dirty.size)).forEach { put(row(it)) } }
            upsert("rest/v1/dictionary_entries?on_conflict=user_id,entry_key", batch)
            offset += Companion.syncPageLimit
        }
        // Reached only if every batch upsert returned, so the caller persists fingerprints only
        // after the whole push.
        return updated
    }


    /** GETs [path] and parses the response body as a JSON array of rows. */
    private suspend fun rowsAt(path: String): List<JSONObject> {
        val req = getRequest(path)
        val body = send(req)
        val arr = runCatching { JSONArray(body) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }
}
