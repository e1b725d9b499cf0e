/*
 * Syncs a user's dictionary and review state with a Supabase backend through its PostgREST REST
 * endpoints. RPC calls POST a JSON body with the anon key and a bearer token fetched from the
 * token provider at each call. Each RPC passes the request to send and parses the reply leniently,
 * so a malformed or empty body becomes null or false rather than an exception. row maps a local
 * entry to the dictionary_entries columns. deleteEntry upserts a tombstone on the same user and
 * entry key, and pendingFixSuggestions turns each pending suggestion row into a typed suggestion
 * or drops it.
 */
package com.telrivio.core

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class SupabaseSync(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
) {
    private val jsonMedia: MediaType = "application/json".toMediaType()

    // --- RPC ------------------------------------------------------------------

    /** Items due for review from the due_reviews RPC; empty when the body is not an array. */
    suspend fun fetchDueReviews(): List<ReviewItem> {
        val rows = rpcJson("due_reviews", JSONObject())
        val arr = rows as? JSONArray ?: return emptyList()
        // Array elements that are not objects map to null and are skipped by mapNotNull, so a body
        // like [{...}, 3] yields at most one item.
        return (0 until arr.length()).mapNotNull { reviewItem(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** Marks one item (kind "word" or "entry") as reviewed server-side.
     *  True when the RPC answers with a JSON object. */
    suspend fun markReviewed(word: String, kind: String = "word"): Boolean =
        rpcJson(
            "mark_reviewed",
            JSONObject().put("p_word", word).put("p_kind", kind),
        ) is JSONObject

    /** The PostgREST rpc/ helper: returns the parsed JSON body (array/bool/obj) or null. */
    private suspend fun rpcJson(fn: String, body: JSONObject): Any? {
        val req = Request.Builder()
            .url("${config.url}/rest/v1/rpc/$fn")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Content-Type", "application/json")
            .build()
        // The token is read when the request is built, so each call uses whatever the provider
        // returns at that moment.
        val resp = send(req)
        // nextValue reads only the first JSON value, and any parse failure, including an empty
        // body, is turned into null by runCatching.
        return runCatching { JSONTokener(resp).nextValue() }.getOrNull()
    }

    /** Like [rpcJson], but false unless the body parses to a boolean. */
    private suspend fun rpcBool(fn: String, body: JSONObject): Boolean {
        val req = Request.Builder()
            .url("${config.url}/rest/v1/rpc/$fn")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("Content-Type", "application/json")
            .build()
        val resp = send(req)
        // A non-boolean reply, such as an object or the string "true", also gives false, so
        // callers cannot tell a false answer from a failed or odd reply.
        return (runCatching { JSONTokener(resp).nextValue() }.getOrNull() as? Boolean) ?: false
    }

    // --- Rows -----------------------------------------------------------------

    internal fun row(entry: DictionaryEntry): JSONObject = JSONObject().apply {
        // entry_key is half of the conflict key (user_id, entry_key) that deleteEntry's upsert
        // targets.
        put("entry_key", entry.id)
        put("canonical", entry.canonical)
        put("variants", JSONArray(entry.variants))
        put("pinned_replacement", entry.pinnedReplacement)
        put("provenance", entry.provenance.name)
        put("score", entry.score)
        put("confirmations", entry.confirmations)
        put("reverts", entry.reverts)
        // learning_policy is added only when non-null, and authority_events only when non-empty,
        // so an empty list sends no key at all.
        entry.learningPolicy?.let { put("learning_policy", it) }
        entry.authorityEvents?.takeIf { it.isNotEmpty() }?.let { put("authority_events", JSONArray(it)) }
        // confusions is always present, and is an empty array when the entry has none.
        put("confusions", JSONArray().also { arr ->
            (entry.confusions ?: emptyList()).forEach { c ->
                arr.put(JSONObject().put("heard", c.heard).put("count", c.count).put("last_seen_at", isoString(c.lastSeenAt)))
            }
        })
        put("created_at", isoString(entry.createdAt))
        put("last_seen_at", isoString(entry.lastSeenAt))
        // Rows built here are always live; only deleteEntry writes deleted as true.
        put("deleted", false)
    }

    /** One-shot tombstone write for a deleted entry. */
    suspend fun deleteEntry(id: String) {
        // The tombstone carries just the key, an empty canonical and the deleted flag, with no
        // other entry fields.
        val tombstone = JSONObject()
            .put("entry_key", id)
            .put("canonical", "")
            .put("deleted", true)
        upsert("rest/v1/dictionary_entries?on_conflict=user_id,entry_key", JSONArray().put(tombstone))
    }

    /** Pending dictionary-fix suggestions, oldest first: spelling fixes,
     *  everyday-word hints and duplicate merges. Rows missing a field their kind needs are skipped. */
    suspend fun pendingFixSuggestions(): List<DictionaryFixSuggestion> {
        val rows = rowsAt(
            "rest/v1/dictionary_fix_suggestions" +
                "?status=eq.pending&select=id,canonical,fixed,kind,duplicate_of&order=created_at.asc",
        )
        return rows.mapNotNull { row ->
            val id = row.opt("id") as? String ?: return@mapNotNull null
            val canonical = row.opt("canonical") as? String ?: return@mapNotNull null
            // A missing or null kind counts as a spelling fix.
            val rawKind = row.opt("kind").takeIf { it != null && it != JSONObject.NULL }
                ?: DictionaryFixSuggestion.Kind.SPELLING.wire
            // A kind string that matches no Kind's wire value drops the whole row instead of
            // falling back to spelling.
            val kind = DictionaryFixSuggestion.Kind.entries
                .firstOrNull { it.wire == rawKind } ?: return@mapNotNull null
            when (kind) {
                DictionaryFixSuggestion.Kind.SPELLING ->
                    DictionaryFixSuggestion(id, canonical, row.opt("fixed") as? String ?: return@mapNotNull null)
                DictionaryFixSuggestion.Kind.EVERYDAY ->
                    DictionaryFixSuggestion(id, canonical, null, DictionaryFixSuggestion.Kind.EVERYDAY)
                DictionaryFixSuggestion.Kind.DUPLICATE ->
                    DictionaryFixSuggestion(id, canonical, null, DictionaryFixSuggestion.Kind.DUPLICATE, row.opt("duplicate_of") as? String ?: return@mapNotNull null)
            }
        }
    }
}
