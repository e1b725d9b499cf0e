/*
 * Reads and writes one user's note metadata, usage counters, profile and facts through REST table
 * paths, leaving the HTTP work to rowsAt, upsert and mutate. Note metadata syncs in both
 * directions. Pulls fetch changed rows in pages of 500. Pushes send only the metas whose
 * fingerprint changed and return fresh fingerprints, which the caller passes back as lastPushed on
 * the next push. Note and collection ids are lowercased everywhere so map keys and stored rows
 * agree.
 */
package com.telrivio.core

import java.net.URLEncoder
import java.util.Locale
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the class SupabaseSync, namely the Supabase REST calls that
// read and write slate note metadata, usage statistics, the user profile and user facts.
// Members used here that are declared in other parts:
//   private suspend fun rowsAt(path: String): List<JSONObject>
//   suspend fun upsert(path: String, rows: JSONArray, <Boolean flag with a default>)
//   private suspend fun mutate(method: String, path: String, body: JSONObject)
//   fun isoString(epochSec: Double): String
//   class UserFact (with nested class Evidence)
//   companion object (slateMetaDeltaPath, slateMetaDelta, usageDay, slateMetaFingerprint, collectPages)
class SupabaseSync(cfg: SupabaseConfig, httpClient: OkHttpClient?, proxyRefresh: (suspend () -> Unit)?) {

    /** Pulls the slate note metadata changed since [since], paged 500 rows at a time. */
    suspend fun pullSlateMetaDelta(since: String?): SlateMetaDelta {
        // The same 500 is both the page size given to collectPages and the row limit in the path,
        // so each offset step covers exactly one page.
        val rows = collectPages(500) { offset -> rowsAt(slateMetaDeltaPath(since, 500, offset)) }
        return slateMetaDelta(rows, since)
    }

    /**
     * Upserts the metas whose fingerprint differs from [lastPushed], in chunks of 500,
     * and returns the fingerprints of all [metas] keyed by lowercased note id.
     */
    suspend fun pushSlateNoteMeta(metas: List<SlateNoteMeta>, lastPushed: Map<String, String>): Map<String, String> {
        // Every meta gets a fingerprint, not just the dirty ones, so the returned map can replace
        // lastPushed whole. An id absent from lastPushed compares null against fp and is always
        // pushed.
        val fingerprints = HashMap<String, String>(metas.size)
        val dirty = ArrayList<SlateNoteMeta>()
        for (m in metas) {
            val id = m.noteId.lowercase(Locale.ROOT)
            val fp = slateMetaFingerprint(m)
            fingerprints[id] = fp
            if (lastPushed[id] != fp) dirty.add(m)
        }
        // With 1,200 dirty metas the chunks are 0–500, 500–1000 and 1000–1200, and Math.min clamps
        // the last end. If an upsert throws, no fingerprints are returned, so the unsent metas
        // stay dirty for the next call.
        var start = 0
        while (start < dirty.size) {
            val chunk = JSONArray()
            for (m in dirty.subList(start, Math.min(start + 500, dirty.size))) chunk.put(slateMetaRow(m))
            upsert("rest/v1/slate_note_meta?on_conflict=user_id,note_id", chunk)
            start += 500
        }
        return fingerprints
    }

    private fun slateMetaRow(m: SlateNoteMeta): JSONObject = JSONObject().apply {
        put("note_id", m.noteId.lowercase(Locale.ROOT))
        // A missing collection is put as JSONObject.NULL, because putting a Kotlin null into
        // org.json would drop the key instead of sending null.
        put("collection_id", m.collectionId?.lowercase(Locale.ROOT) ?: JSONObject.NULL)
        put("collection_modified_at", isoString(m.collectionModifiedAt))
        put("pinned", m.pinned)
        put("pinned_modified_at", isoString(m.pinnedModifiedAt))
        put("archived", m.archived)
        put("archived_modified_at", isoString(m.archivedModifiedAt))
    }

    /** The most recent [limit] days of usage counters, newest first; unparsable rows are skipped. */
    suspend fun fetchUsageStats(limit: Int = 140): List<UsageDay> {
        val rows = rowsAt("rest/v1/usage_daily?select=day,words,requests,seconds&order=day.desc&limit=$limit")
        val out = ArrayList<UsageDay>(rows.size)
        // usageDay returns null for rows it cannot parse, and those rows are dropped, so the
        // result may hold fewer than limit days.
        for (row in rows) {
            usageDay(row)?.let { out.add(it) }
        }
        return out
    }

    /** The user's profile row, or null when there is none. */
    suspend fun fetchUserProfile(): UserProfile? {
        val r = rowsAt("rest/v1/user_profile?select=display_name,profile&limit=1").firstOrNull() ?: return null
        return UserProfile(r.optString("display_name", ""), r.optString("profile", ""))
    }

    /**
     * The body holds only display_name, and on_conflict=user_id makes the call update the existing
     * row instead of adding a second one.
     */
    suspend fun updateDisplayName(name: String) = upsert("rest/v1/user_profile?on_conflict=user_id", JSONArray().put(JSONObject().put("display_name", name)))

    suspend fun updateProfileText(text: String) = upsert("rest/v1/user_profile?on_conflict=user_id", JSONArray().put(JSONObject().put("profile", text)))

    /** All facts that are not rejected, newest first; rows without an id or fact text are skipped. */
    suspend fun fetchUserFacts(): List<UserFact> {
        val rows = rowsAt("rest/v1/user_facts?status=neq.rejected&select=id,category,fact,status,confidence,evidence&order=updated_at.desc")
        return rows.mapNotNull { r ->
            val id = r.opt("id") as? String ?: return@mapNotNull null
            val fact = r.opt("fact") as? String ?: return@mapNotNull null
            val ev = r.optJSONArray("evidence") ?: JSONArray()
            val evId = ArrayList<UserFact.Evidence>(ev.length())
            // Evidence entries that are not objects or have no string src are skipped. The q and
            // at fields become null when they are absent.
            for (i in 0 until ev.length()) { val e = ev.optJSONObject(i) ?: continue; val src = e.opt("src") as? String ?: continue; evId.add(UserFact.Evidence(src, e.opt("q") as? String, e.opt("at") as? String)) }
            UserFact(id, r.opt("category") as? String ?: "other", fact, r.opt("status") as? String ?: "proposed", r.optInt("confidence", 1), evId)
        }
    }

    /** Edit a fact's text: pins it, sets the category to "uncategorized", and keeps
     *  the existing evidence (minus legacy entries) with a user-edit mark. */
    suspend fun updateUserFact(id: String, fact: String, existingEvidence: List<UserFact.Evidence> = emptyList()) {
        val ev = JSONArray(); var marked = false
        for (e in existingEvidence) {
            // Example: evidence [legacy, chat] is sent as [chat, user-edit]. If a user-edit entry
            // is already present, no second one is added.
            if (e.src == "legacy") continue
            if (e.src == "user-edit") marked = true
            val o = JSONObject().put("src", e.src); e.quote?.let { o.put("q", it) }; e.at?.let { o.put("at", it) }
            ev.put(o)
        }
        if (!marked) ev.put(JSONObject().put("src", "user-edit"))
        // The id is URL-encoded so that characters such as & or = cannot change the eq filter or
        // add query parameters.
        mutate("PATCH", "rest/v1/user_facts?id=eq.${URLEncoder.encode(id, "UTF-8")}", JSONObject().put("fact", fact).put("status", "pinned").put("evidence", ev).put("category", "uncategorized"))
    }

    /** Set a fact's status. */
    suspend fun setUserFactStatus(id: String, status: String) {
        mutate("PATCH", "rest/v1/user_facts?id=eq.${URLEncoder.encode(id, "UTF-8")}", JSONObject().put("status", status))
    }
}
