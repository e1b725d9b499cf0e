/*
 * Keeps a user dictionary in step with a remote REST table. A full sync pulls live rows and
 * tombstoned keys, merges them into the local entries and pushes the whole result back. The delta
 * methods instead page through rows changed since a marker, or upload only the entries whose
 * fingerprints changed.
 */
package com.telrivio.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray

/**
 * 双向同步用户词典。
 */
class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val baseClient: OkHttpClient,
) {
    private val jsonMedia = "application/json".toMediaType()

    suspend fun syncDictionary(local: UserDictionary): UserDictionary {
        val remote = pullDictionary()
        // Wrapping the keys as EntryId in a hash set makes each membership check in the merge loop
        // a constant-time lookup.
        val deletedKeys = pullDeletedKeys().map(::EntryId).toHashSet()
        // Pulled tombstones win: deleted keys are neither merged from remote nor kept locally.
        val merged = UserDictionary(local.all)
        remote.forEach { if (it.id !in deletedKeys) merged.mergeRemote(it) }
        deletedKeys.forEach { merged.remove(it) }
        // The full merged dictionary is upserted, so every entry is re-sent on each full sync.
        pushDictionary(merged)
        return merged
    }

    suspend fun pullDeletedKeys(): List<String> {
        val req = getRequest("rest/v1/dictionary_entries?select=entry_key&deleted=eq.true")
        val body = send(req)
        // An unparsable body becomes an empty array, so a bad response looks like an empty remote
        // instead of throwing.
        val arr = runCatching { JSONArray(body) }.getOrDefault(JSONArray())
        // Rows lacking a string entry_key are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.opt("entry_key") as? String }
    }

    suspend fun pullDictionary(): List<DictionaryEntry> {
        val req = getRequest("rest/v1/dictionary_entries?select=*&deleted=eq.false")
        val body = send(req)
        val arr = runCatching { JSONArray(body) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::entry) }
    }

    suspend fun pushDictionary(dict: UserDictionary) {
        upsertShapeBatches(dict.all.map { row(it) })
    }

    suspend fun pullDictionaryDelta(since: String?): DictionaryDelta {
        val rows = collectPages(syncPageLimit) { offset ->
            rowsAt(dictionaryDeltaPath(since, syncPageLimit, offset))
        }
        return delta(rows, since)
    }

    /**
     * Upload-only: pushes the entries that changed since [lastPushed] and returns the new
     * fingerprints. Nothing is pulled or merged here.
     */
    suspend fun pushDictionaryDelta(
        dict: UserDictionary,
        lastPushed: Map<String, String>,
    ): Map<String, String> {
        // The new fingerprints are returned only after the upsert succeeds, so a failed upload
        // leaves the caller's old map intact.
        val (dirty, updated) = dirtyEntries(dict.all, lastPushed)
        upsertShapeBatches(dirty.map { row(it) })
        return updated
    }

    companion object {
        /**
         * Rows per page for delta pulls, also passed into the request path as its limit.
         */
        const val syncPageLimit = 500
        /**
         * 每周免费词数上限。
         */
        const val freeWeeklyWordLimit = 2_000
    }
}
