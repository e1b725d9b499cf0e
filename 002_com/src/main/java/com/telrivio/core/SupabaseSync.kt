/*
 * Keeps a user dictionary in step with a remote REST table. A full sync pulls live rows and
 * tombstoned keys, merges them into the local entries and pushes the whole result back. The delta
 * methods instead page through rows changed since a marker, or upload only the entries whose
 * fingerprints changed.
 */
package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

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

/*
 * Pushes dictionary rows to the backend's REST endpoints and reads billing and referral state back
 * for the signed-in user. Writes go out as fixed-size JSON-array batches, and any failure is
 * turned into one descriptive network error. Reads go through a tolerant GET helper that always
 * yields a list of row objects, so a missing row becomes a default value rather than an error.
 */
    /**
     * Upserts dictionary rows into `dictionary_entries` in batches of 500, one POST per batch,
     * resolving conflicts on `(user_id, entry_key)`. The first failed batch is rethrown as a
     * [DictateException.Network] naming the batch's key shape, row count, HTTP status and
     * Postgres error code.
     */
    private suspend fun upsertShapeBatches(rows: List<JSONObject>) {
        // Batches are sent one after another, so a failure stops the loop and later batches are
        // never sent.
        for (batch in Companion.shapeBatches(rows, 500)) {
            val body = JSONArray().apply { batch.forEach { put(it) } }
            try {
                // One POST per batch; conflicts resolve on (user_id, entry_key).
                upsert("rest/v1/dictionary_entries?on_conflict=user_id,entry_key", body)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown before the general catch, so a cancelled push
                // is never reported as a network failure.
                throw e
            } catch (e: Throwable) {
                // The shape comes only from the first row's keys, sorted and comma-joined, so keys
                // {user_id, entry_key, value} become "entry_key,user_id,value"; this needs every
                // batch to hold at least one row.
                val shape = batch[0].keys().asSequence().sorted().joinToString(",")
                // A Postgres code is read only from an Http failure's body; a non-JSON body, a
                // missing code or an empty code all become null and print as "n/a".
                val pg = (e as? DictateException.Http)?.body
                    ?.let { runCatching { JSONObject(it).optString("code") }.getOrNull() }
                    ?.ifEmpty { null }
                // initCause keeps the original exception as the cause, so its stack trace survives
                // the wrapping.
                throw DictateException.Network(
                    "dictionary push failed: shape=[$shape] rows=${batch.size} " +
                        "status=${(e as? DictateException.Http)?.status ?: "n/a"} " +
                        "code=${pg ?: "n/a"}",
                ).apply { initCause(e) }
            }
        }
    }

    /** GET helper for the reads below — a malformed response body degrades to an empty
     *  list instead of throwing, and non-object entries are skipped. */
    private suspend fun rowsAt(path: String): List<JSONObject> {
        val body = send(getRequest(path))
        val array = runCatching { JSONArray(body) }.getOrElse { JSONArray() }
        return buildList {
            for (i in 0 until array.length()) {
                // Rows keep the response order.
                array.optJSONObject(i)?.let { add(it) }
            }
        }
    }

    /**
     * Reads the caller's billing state in four PostgREST GETs and shapes them through
     * [BillingState.Companion.derive]; this function only fetches.
     *
     * The four reads: the user's single `subscriptions` row (absent → no sub), the current
     * week's `usage_weekly.words` row (absent → 0), the `referral_bonus` row, and the user's
     * `apple_subscriptions` rows, of which [pickAppleRow] chooses one. Missing fields fall
     * back to defaults and empty strings become null.
     */
    suspend fun fetchBillingState(): BillingState {
        // The reads run one after another, each awaited before the next, and only the first
        // subscription row is used.
        val subRow = rowsAt(
            "rest/v1/subscriptions" +
                "?select=status,complimentary,complimentary_until,price_lookup_key," +
                "cancel_at_period_end,current_period_end&limit=1",
        ).firstOrNull()
        // Only the row whose week_start equals the computed UTC week start is used.
        val usageRow = rowsAt(
            "rest/v1/usage_weekly?select=words&week_start=eq." + Companion.currentWeekStartUtc(),
        ).firstOrNull()
        val bonusRows = rowsAt("rest/v1/referral_bonus?select=bonus_words&limit=1")
        // No limit is set, so every Apple row is fetched and the choice is left to pickAppleRow;
        // with no rows, apple is null.
        val appleRows = rowsAt(
            "rest/v1/apple_subscriptions?select=status,expires_at,grace_expires_at,revoked_at",
        )
        val apple = Companion.pickAppleRow(appleRows)
        // appleRevoked is true only when an Apple row was chosen and its revoked_at is present and
        // not JSON null; with no Apple row, the comparison null == false makes it false.
        return BillingState.derive(
            status = subRow?.optString("status", "none") ?: "none",
            complimentary = subRow?.optBoolean("complimentary", false) ?: false,
            priceLookupKey = subRow?.optString("price_lookup_key", "")?.ifEmpty { null },
            wordsThisWeek = usageRow?.optInt("words", 0) ?: 0,
            cancelAtPeriodEnd = subRow?.optBoolean("cancel_at_period_end", false) ?: false,
            currentPeriodEnd = subRow?.optString("current_period_end", "")?.ifEmpty { null },
            complimentaryUntil = subRow?.optString("complimentary_until", "")?.ifEmpty { null },
            bonusWords = bonusRows.firstOrNull()?.optInt("bonus_words", 0) ?: 0,
            appleStatus = apple?.optString("status", "")?.ifEmpty { null },
            appleExpiresAt = apple?.optString("expires_at", "")?.ifEmpty { null },
            appleGraceExpiresAt = apple?.optString("grace_expires_at", "")?.ifEmpty { null },
            appleRevoked = apple?.isNull("revoked_at") == false,
        )
    }

    /**
     * Reads the caller's referral state via the `referral_summary` RPC (one call).
     * A missing row degrades to the empty state, with defaults for every missing field.
     */
    suspend fun fetchReferralState(): ReferralState {
        // An empty JSON object is sent as the RPC parameters; with no row, the empty fallback
        // object makes every field take its default, for example cap becomes 5.
        val row = rpcRows("referral_summary", JSONObject()).firstOrNull() ?: JSONObject()
        // An absent code stays an empty string, while an absent or empty complimentary_until
        // becomes null.
        return ReferralState(
            code = row.optString("code", ""),
            qualifiedCount = row.optInt("qualified_count", 0),
            pendingCount = row.optInt("pending_count", 0),
            cap = row.optInt("cap", 5),
            bonusWords = row.optInt("bonus_words", 0),
            proMonthsEarned = row.optInt("pro_months_earned", 0),
            complimentaryUntil = row.optString("complimentary_until", "").ifEmpty { null },
        )
    }

/*
 * Builds authenticated HTTP calls to the Supabase backend for referrals, insights and vocabulary,
 * and turns the JSON replies into app types. Every call attaches the anon key and the current
 * access token, then goes through send, rowsAt, rpcJson or rpcBool. The companion parsers
 * (cluster, tighten, vocabItem, vocabProgress) turn the rows into InsightSet, VocabItem and
 * VocabProgress. No mutable state is shared between calls, so they can run in any order.
 */
    /**
     * Redeem a referral code through the `redeem-referral` edge function. Returns the
     * response's "status", or "error" when the response can't be parsed.
     */
    suspend fun redeemReferral(code: String): String? {
        // The token is fetched on each call, so every request carries whatever token the provider
        // holds at that moment.
        val jwt = tokens.accessToken()
        val req = Request.Builder().url("${config.url}/functions/v1/redeem-referral")
            .post(JSONObject().put("code", code).toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $jwt")
            .header("Content-Type", "application/json").build()
        // A failed send or a non-object reply gives "error", and so does a reply object without
        // "status". Callers therefore cannot tell a network failure from a server-side rejection.
        return try { JSONObject(send(req)).optString("status", "error") } catch (_: Throwable) { "error" }
    }

    /**
     * POST a PostgREST RPC (`/rest/v1/rpc/<name>` with a JSON body) and return the parsed
     * rows. Returns an empty list when the response is not a JSON array.
     */

    private suspend fun rpcRows(name: String, body: JSONObject): List<JSONObject> {
        // Fetched per call, as in redeemReferral.
        val jwt = tokens.accessToken()
        val req = Request.Builder().url("${config.url}/rest/v1/rpc/$name")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $jwt")
            .header("Content-Type", "application/json")
            .build()
        // A failed send and a reply that is not an array both give an empty array, so an error
        // looks the same as "no rows".
        val arr = try { JSONArray(send(req)) } catch (_: Throwable) { JSONArray() }
        // optJSONObject returns null for non-object elements, and mapNotNull drops them. For
        // example, [{"a":1}, 3, null] yields one row.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * GET the cached `user_insights` row. Returns [InsightSet.empty] when there is no row.
     */
    suspend fun fetchInsights(): InsightSet {
        // At most one row is requested, and a missing row returns the shared empty set early.
        val row = rowsAt(
            "rest/v1/user_insights?select=suggestions,generated_at,source_through,tighten&limit=1"
        ).firstOrNull() ?: return InsightSet.empty
        val arr = row.optJSONArray("suggestions") ?: JSONArray()
        // A missing "suggestions" array gives no combos. Entries that are not objects, or that
        // cluster rejects with null, are skipped.
        val combos = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { d -> cluster(d) } }
        val tightenArr = row.optJSONArray("tighten") ?: JSONArray()
        // Parsed the same way as the suggestions: non-objects and null results from tighten are
        // dropped.
        val tightens = (0 until tightenArr.length())
            .mapNotNull { tightenArr.optJSONObject(it)?.let { d -> tighten(d) } }
        // A value that is not a string, including JSON null, becomes null through the as? String
        // cast.
        return InsightSet(
            clusters = combos,
            generatedAt = row.opt("generated_at") as? String,
            sourceThrough = row.opt("source_through") as? String,
            tighten = tightens,
        )
    }

    /**
     * Dismiss a Tighten hint through the `dismiss_tighten` RPC.
     */
    suspend fun dismissTighten(id: String): Boolean? =
        rpcBool("dismiss_tighten", JSONObject().put("p_id", id))

    /** My vocabulary rows, newest commit first, without dismissed ones (at most 500). */
    suspend fun fetchVocabulary(): List<VocabItem> {
        // The server filters out dismissed rows, sorts newest-first by committed_at and caps the
        // result at 500.
        val rows = rowsAt(
            "rest/v1/user_vocabulary?select=word,replaces,status,kind,committed_at,adopted_at,last_seen_at&status=neq.dismissed&order=committed_at.desc&limit=500"
        )
        // Rows that vocabItem cannot parse are left out, so the list may hold fewer than the rows
        // returned.
        return rows.mapNotNull { vocabItem(it) }
    }

    /**
     * Ask the server to refresh the cached insights through the `ensure_insights_refresh` RPC.
     */
    suspend fun ensureInsightsRefresh(): Boolean? =
        rpcBool("ensure_insights_refresh", JSONObject())

    /** Commit a word from an insight, with the word it replaces if any. */
    suspend fun commitVocab(word: String, replaces: String?, insightId: String): Boolean? =
        rpcBool("commit_vocab", JSONObject().put("p_word", word).put("p_insight_id", insightId).put("p_replaces", replaces ?: JSONObject.NULL))

    /** Dismiss an insight. */
    suspend fun dismissInsight(insightId: String): Boolean? =
        rpcBool("dismiss_insight", JSONObject().put("p_insight_id", insightId))

    /** Retire a committed word of the given kind. */
    suspend fun retireVocab(word: String, kind: String): Boolean? =
        rpcBool("retire_vocab", JSONObject().put("p_word", word).put("p_kind", kind))

    /** Read my points/streak row, [VocabProgress.empty] when there is none. */
    suspend fun fetchVocabProgress(): VocabProgress {
        val r = rowsAt(
            "rest/v1/user_vocab_progress?select=points,streak_weeks,best_streak,last_action_week&limit=1"
        ).firstOrNull() ?: return VocabProgress.empty
        // The whole progress row is passed to vocabProgress as it stands.
        return vocabProgress(r)
    }

    /** Commit the picked words of one insight in a single RPC. Returns the updated progress plus
     *  this call's award, null when the response is not a JSON object. */
    suspend fun commitVocabPicks(insightId: String, words: List<String>): VocabProgress.Reward? {
        // JSONArray(words) sends the picks as a JSON array of strings, so one RPC covers all the
        // words.
        val body = JSONObject().put("p_insight_id", insightId).put("p_words", JSONArray(words))
        // A reply that is an array, null or anything else that is not an object returns null
        // instead of a Reward.
        val o = rpcJson("commit_vocab_picks", body) as? JSONObject ?: return null
        // Progress fields come from the same object as the award. A missing "awarded" counts as 0,
        // and a missing "variety_bonus" counts as false.
        return VocabProgress.Reward(vocabProgress(o), o.optInt("awarded", 0), o.optBoolean("variety_bonus", false))
    }

    /** Commit cutting a filler from an insight. Returns the updated progress plus this call's
     *  award, null when the response is not a JSON object. */
    suspend fun commitCut(insightId: String, filler: String): VocabProgress.Reward? {
        val body = JSONObject().put("p_insight_id", insightId).put("p_filler", filler)
        val o = rpcJson("commit_cut", body) as? JSONObject ?: return null
        // Same reply shape and defaults as commitVocabPicks.
        return VocabProgress.Reward(vocabProgress(o), o.optInt("awarded", 0), o.optBoolean("variety_bonus", false))
    }

/*
 * Syncs a user's dictionary and review state with a Supabase backend through its PostgREST REST
 * endpoints. RPC calls POST a JSON body with the anon key and a bearer token fetched from the
 * token provider at each call. Each RPC passes the request to send and parses the reply leniently,
 * so a malformed or empty body becomes null or false rather than an exception. row maps a local
 * entry to the dictionary_entries columns. deleteEntry upserts a tombstone on the same user and
 * entry key, and pendingFixSuggestions turns each pending suggestion row into a typed suggestion
 * or drops it.
 */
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
        put("entry_key", entry.id.raw)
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

/*
 * Syncs fix-suggestion answers, slate notes and slate collections with the backend through RPC
 * calls and REST table upserts. Pulls page through delta rows 500 at a time and pass them, with
 * the same since cursor, to a delta builder. Pushes normalize the records, fingerprint each one,
 * and upsert only those whose fingerprint differs from the lastPushed map, in chunks of 500. The
 * returned map covers every record, so passing it back as lastPushed skips unchanged records on
 * the next push. Deletes send a tombstone row with deleted set true instead of removing the row.
 */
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

/*
 * Reads and writes one user's note metadata, usage counters, profile and facts through REST table
 * paths, leaving the HTTP work to rowsAt, upsert and mutate. Note metadata syncs in both
 * directions. Pulls fetch changed rows in pages of 500. Pushes send only the metas whose
 * fingerprint changed and return fresh fingerprints, which the caller passes back as lastPushed on
 * the next push. Note and collection ids are lowercased everywhere so map keys and stored rows
 * agree.
 */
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

    /** [fetchUsageStats] with its default window. */
    suspend fun fetchStats(): List<UsageDay> = fetchUsageStats()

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

/*
 * Syncs dictation history and clips with a REST backend, and sends user facts and profile requests
 * to it. Pulls fetch pages of 500 rows through collectPages and rowsAt, then pass all rows to
 * historyDelta or clipsDelta. Pushes normalize records, fingerprint each one, and upload only
 * those whose fingerprint differs from the caller's lastPushed map. They return the full
 * fingerprint map, which the caller passes back as lastPushed on the next push. Row writes go
 * through upsert with an on_conflict key, and the other calls go through mutate.
 */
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

/*
 * Reads and tombstones dictation clip rows through the REST backend via send, getRequest, upsert
 * and rpcJson. Reads of live rows go through liveClipRow, which drops deleted rows and rows whose
 * id differs, while clipTombstoned reads the deleted flag itself. Ids and storage paths are
 * lowercased before every query and comparison. The RPC tombstone checks owner binding both before
 * the call and on its result.
 */
    /** True only when the owner-readable row is active and exactly matches this local clip. */
    suspend fun liveClipMatchesExactly(clip: DictationClipRecord): Boolean {
        // Lowercasing both ids lets them compare equal to the lowercased remote fields whatever
        // case the caller used.
        val canonical = clip.copy(
            id = clip.id.lowercase(),
            historyId = clip.historyId.lowercase(),
        )
        // A non-finite or negative local duration can never match, so it returns false before any
        // request is sent.
        if (!canonical.durationSec.isFinite() || canonical.durationSec < 0.0) return false
        val row = liveClipRow(canonical.id) ?: return false
        // Missing numeric columns default to Int.MIN_VALUE, and a missing duration defaults to
        // NaN, which clipDurationMatchesFloat4 always rejects.
        return row.optString("history_id", "").lowercase() == canonical.historyId &&
            row.optString("storage_path", "").lowercase() == canonical.storagePath.lowercase() &&
            row.optString("codec", "") == canonical.codec &&
            row.optInt("bitrate", Int.MIN_VALUE) == canonical.bitrate &&
            row.optInt("bytes", Int.MIN_VALUE) == canonical.bytes &&
            clipDurationMatchesFloat4(row.optDouble("duration_sec", Double.NaN), canonical.durationSec)
    }

    /** Durable owner-scoped storage path recorded by the live row, if the row still exists. */
    suspend fun liveClipStoragePath(id: String): String? {
        // UUID.fromString throws on a malformed id before any request, and the round trip
        // normalizes its formatting.
        val canonicalId = UUID.fromString(id).toString().lowercase()
        val row = liveClipRow(canonicalId) ?: return null
        return row.optString("storage_path", "").lowercase().takeIf(String::isNotEmpty)
    }

    /**
     * Returns exact row tombstone state; null means the canonical row could not be read.
     */
    suspend fun clipTombstoned(id: String): Boolean? {
        // Any send failure becomes null, so the caller can tell an unreadable row apart from a
        // live one (false).
        val body = runCatching {
            send(getRequest(
                "rest/v1/dictation_clips?id=eq.${id.lowercase()}&select=id,deleted&limit=1"))
        }.getOrNull() ?: return null
        val row = runCatching { JSONArray(body).optJSONObject(0) }.getOrNull() ?: return null
        // An id mismatch or an empty result gives null, while a missing deleted field counts as
        // false.
        return if (row.optString("id", "").lowercase() != id.lowercase()) null else row.optBoolean("deleted", false)
    }

    /**
     * Unlike clipTombstoned, send failures propagate from here. The duration is cast to float8 in
     * the select.
     */
    private suspend fun liveClipRow(id: String): JSONObject? {
        val body = send(getRequest(
            "rest/v1/dictation_clips?id=eq.${id.lowercase()}" +
                "&select=id,history_id,storage_path,codec,bitrate,bytes,duration_sec::float8,deleted&limit=1"))
        val row = runCatching { JSONArray(body).optJSONObject(0) }.getOrNull() ?: return null
        if (row.optBoolean("deleted", false)) return null
        return row.takeIf { it.optString("id", "").lowercase() == id.lowercase() }
    }

    /**
     * This writes a tombstone keyed on user_id and id; it never removes the row.
     */
    suspend fun deleteClip(id: String) {
        upsert("rest/v1/dictation_clips?on_conflict=user_id,id",
            JSONArray().put(JSONObject().put("id", id.lowercase()).put("deleted", true)))
    }

    /**
     * Tombstones the clip row through the server RPC and returns its owner-bound storage path.
     */
    suspend fun tombstoneClipAndResolveStoragePath(
        id: String,
        fallbackStoragePath: String,
    ): String {
        val canonicalId = UUID.fromString(id).toString().lowercase()
        // The owner is the segment after "clips/", so "clips/abc/x" gives "abc".
        val ownerId = fallbackStoragePath.removePrefix("clips/").substringBefore('/')
        require(
            DurableClipStoragePath.isOwnedPath(fallbackStoragePath, ownerId, canonicalId),
        ) { "clip tombstone fallback path is not owner-bound" }
        val value = rpcJson(
            "tombstone_dictation_clip",
            JSONObject()
                .put("p_id", canonicalId)
                .put("p_fallback_storage_path", fallbackStoragePath.lowercase()),
        ) as? String ?: throw DictateException.Network("clip tombstone returned no storage path")
        val canonicalPath = value.lowercase()
        // The server's path is checked against the same owner and id that were captured before the
        // call.
        require(
            DurableClipStoragePath.isOwnedPath(canonicalPath, ownerId, canonicalId),
        ) { "clip tombstone returned a path outside the captured owner" }
        return canonicalPath
    }

/*
 * Moves user settings, dictation language choices and dictation history between the app and a
 * PostgREST backend as JSON rows. Each push builds a one-row JSONArray and passes it to upsert,
 * which POSTs it with the anon key and a bearer token fetched on every request. Each pull sends a
 * GET with the same headers, parses the body as a JSONArray and reads either its first row or all
 * rows. Only the config and token provider are kept between calls.
 */
/**
 * Supabase sync over **PostgREST only**, using OkHttp + org.json.
 *
 * - `user_settings`: single row keyed by user_id, payload in a `data` jsonb.
 * - `dictation_history`: one row per dictation, `{raw, cleaned, used_llm}`.
 */
    // --- dictation_clip ---

    private fun clipRow(c: DictationClipRecord): JSONObject = JSONObject().apply {
        put("id", c.id)
        put("history_id", c.historyId)
        put("storage_path", c.storagePath)
        put("codec", c.codec)
        put("bitrate", c.bitrate)
        put("bytes", c.bytes)
        put("duration_sec", c.durationSec)
        put("created_at", isoString(c.createdAt))
        put("modified_at", isoString(c.modifiedAt))
        put("deleted", false)
    }

    // --- user_settings ---

    suspend fun pushSettings(json: String) {
        // Input that fails to parse fails the push, so the stored data is left untouched; any
        // valid JSON value, object or not, is kept as parsed.
        val data = try { JSONTokener(json).nextValue() } catch (e: Throwable) {
            throw IllegalArgumentException("settings are not valid JSON", e)
        }
        // With on_conflict=user_id and the merge-duplicates preference set in upsert, a row that
        // clashes on user_id is merged rather than rejected.
        val row = JSONArray().put(JSONObject().put("data", data))
        upsert("rest/v1/user_settings?on_conflict=user_id", row)
    }

    /** Returns the raw settings JSON blob, or null if none is stored yet. */
    suspend fun pullSettings(): String? {
        val body = send(getRequest("rest/v1/user_settings?select=data&limit=1"))
        // A body that is not a JSON array, such as an error object, gives null, the same as an
        // empty table.
        val rows = try { JSONArray(body) } catch (_: Throwable) { return null }
        val row = rows.optJSONObject(0) ?: return null
        // A stored JSON null counts as no settings; otherwise the value is serialised back to
        // text, so {"a":1} returns as that object's JSON.
        if (row.isNull("data")) return null
        return row.opt("data")?.toString() ?: return null
    }

    // --- dictation_language ---

    suspend fun pushDictationLanguages(ids: List<String>) {
        val arr = JSONArray(); ids.forEach { arr.put(it) }
        val row = JSONArray().put(JSONObject().put("language_ids", arr))
        upsert("rest/v1/user_dictation_language?on_conflict=user_id", row)
    }

    suspend fun pullDictationLanguages(): List<String>? {
        val body = send(getRequest("rest/v1/user_dictation_language?select=language_ids&limit=1"))
        val rows = try { JSONArray(body) } catch (_: Throwable) { return null }
        val row = rows.optJSONObject(0) ?: return null
        val arr = row.optJSONArray("language_ids") ?: return null
        // Ids come back in their stored order.
        return (0 until arr.length()).map { arr.getString(it) }
    }

    suspend fun fetchDictationLanguages(): List<String>? = pullDictationLanguages()

    // --- dictation_history ---

    suspend fun pushHistory(raw: String, cleaned: String, usedLlm: Boolean) {
        // merge=false leaves out merge-duplicates, so each call adds a new row instead of
        // resolving a conflict.
        upsert(
            "rest/v1/dictation_history",
            JSONArray().put(
                JSONObject()
                    .put("raw", raw)
                    .put("cleaned", cleaned)
                    .put("used_llm", usedLlm)
            ),
            merge = false
        )
    }

    /**
     * Sorting by created_at descending puts the newest first, so the default limit of 100 returns
     * at most the 100 most recent rows.
     */
    suspend fun pullHistory(limit: Int = 100): List<Pair<String, String>> {
        val body = send(
            getRequest(
                "rest/v1/dictation_history?select=raw,cleaned&order=created_at.desc&limit=$limit"
            )
        )
        // Unlike the other pulls, a non-array body gives an empty list rather than null.
        val rows = try { JSONArray(body) } catch (_: Throwable) { JSONArray() }
        val out = ArrayList<Pair<String, String>>(rows.length())
        for (i in 0 until rows.length()) {
            // Entries that are not objects are skipped, and a missing raw or cleaned field becomes
            // an empty string.
            val row = rows.optJSONObject(i) ?: continue
            out.add(row.optString("raw", "") to row.optString("cleaned", ""))
        }
        return out
    }

    // --- transport ---

    private suspend fun getRequest(path: String): Request = Request.Builder()
        .url("${config.url}/$path")
        .header("apikey", config.anonKey)
        .header("Authorization", "Bearer ${tokens.accessToken()}")
        .build()

    /**
     * return=minimal asks the server not to echo the written rows back.
     */
    private suspend fun upsert(path: String, body: JSONArray, merge: Boolean = true) {
        send(
            Request.Builder()
                .url("${config.url}/$path")
                .post(body.toString().toRequestBody(jsonMedia))
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer ${tokens.accessToken()}")
                .header(
                    "Prefer",
                    if (merge) "resolution=merge-duplicates,return=minimal" else "return=minimal"
                )
                .build()
        )
    }

    /**
     * Sends a JSON body with any HTTP method, sets Content-Type explicitly and asks for a minimal
     * response.
     */
    private suspend fun mutate(method: String, path: String, body: JSONObject) {
        send(
            Request.Builder()
                .url("${config.url}/$path")
                .method(method, body.toString().toRequestBody(jsonMedia))
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer ${tokens.accessToken()}")
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .build()
        )
    }

/*
 * Wraps a blocking OkHttp client in a coroutine helper that turns transport failures and non-2xx
 * replies into DictateException values, and holds pure helpers for billing and request shaping.
 * BillingState.derive folds a Stripe status, a complimentary grant and an App Store subscription
 * into one Pro flag, a plan label and a weekly word cap, using dateStillFuture and compStillActive
 * against an injectable clock. The outer companion groups JSON rows into batches that share one
 * key shape, picks the App Store row to use, and compares clip durations at float4 precision. None
 * of the companion helpers touch the network.
 */
/**
 * Talks to Supabase over raw HTTPS through the given OkHttpClient.
 */
    /**
     * Translate BLOCKING I/O failures into the typed [DictateException] model: an interrupted or
     * timed-out call -> [DictateException.Timeout], any other transport failure ->
     * [DictateException.Network]. A non-2xx -> [DictateException.Http] carrying the code + the
     * response body. Runs on [Dispatchers.IO].
     */
    private suspend fun send(request: Request): String =
        withContext(Dispatchers.IO) {
            // InterruptedIOException is a subclass of IOException, so its catch must come first,
            // or timeouts would be reported as Network errors.
            val response = try {
                baseClient.newCall(request).execute()
            } catch (e: InterruptedIOException) {
                throw DictateException.Timeout
            } catch (e: IOException) {
                throw DictateException.Network(e.message ?: "network error")
            }
            // use closes the response and its body on every path, including when Http is thrown
            // below.
            response.use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the status check, so an error reply's text is already
                // available; a missing body becomes an empty string, which is also what a bodiless
                // 2xx returns.
                if (!resp.isSuccessful) throw DictateException.Http(resp.code, body)
                body
            }
        }

    /** 1e6 -> "1970-01-12T13:46:40Z" (ISO-8601, UTC). */
    internal fun isoString(epochSec: Double): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli((epochSec * 1000).toLong()))

    // ---- Billing mirror ----

    /**
     * This account's billing + usage mirror. currentPeriodEnd stays an ISO string (rendered
     * verbatim); status resolution lives in [Companion.derive], not here.
     */
    data class BillingState(
        /** Live Stripe subscription, live complimentary grant, or live App Store subscription. */
        val isPro: Boolean,
        /** "Free", "Pro", "Pro (monthly)", "Pro (annual)", "Pro (trial)", or "Pro (App Store)". */
        val planLabel: String,
        /** Server-summed this week; drives the usage/cap UI only. */
        val wordsThisWeek: Int,
        /** Weekly cap: 2000 plus the clamped bonus words. */
        val weeklyLimit: Int,
        val cancelAtPeriodEnd: Boolean,
        /** ISO-8601 timestamp rendered in the plan row. */
        val currentPeriodEnd: String?,
        /** Server bonus words clamped to 0..20000 and added to the cap. */
        val bonusWords: Int = 0,
        /** ISO-8601 complimentary-access expiry, or null for open-ended access. */
        val complimentaryUntil: String? = null,
        /** An App Store subscription is live while another Pro source sets the plan label. */
        val appleAlsoActive: Boolean = false,
    ) {
        companion object {
            /**
             * Pure status -> display resolution, extracted so the whole matrix is unit-testable
             * without a live HTTP call.
             *
             * [status] trialing/active/past_due counts as a live Stripe subscription; any other
             * string does not. A complimentary grant counts while [compStillActive] holds; an
             * App Store subscription counts while it is subscribed or in its grace period, is not
             * revoked, and its expiry or grace expiry is still in the future.
             */
            fun derive(
                status: String,
                complimentary: Boolean,
                priceLookupKey: String?,
                wordsThisWeek: Int,
                cancelAtPeriodEnd: Boolean,
                currentPeriodEnd: String?,
                complimentaryUntil: String? = null,
                bonusWords: Int = 0,
                appleStatus: String? = null,
                appleExpiresAt: String? = null,
                appleGraceExpiresAt: String? = null,
                appleRevoked: Boolean = false,
                nowEpochMs: Long = System.currentTimeMillis(),
            ): BillingState {
                // Any other status string leaves stripePro false, while past_due still counts as
                // live.
                val stripePro = status in setOf("trialing", "active", "past_due")
                // A false complimentary flag always loses; a true flag with a null or empty expiry
                // stays active indefinitely.
                val compSubscription = complimentary &&
                    compStillActive(complimentaryUntil, nowEpochMs)
                // Revoked transactions, or ones with absent, malformed or past dates, never count.
                val appleLive = !appleRevoked &&
                    appleStatus in setOf("subscribed", "inGracePeriod") &&
                    (dateStillFuture(appleExpiresAt, nowEpochMs) ||
                        dateStillFuture(appleGraceExpiresAt, nowEpochMs))
                // Any one live source is enough for Pro; the label below reports only one of them.
                val isPro = compSubscription || stripePro || appleLive

                // Trial first, then the Stripe price, complimentary, App Store, and finally Free.
                val planLabel =
                    when {
                        // Example: trialing together with a live complimentary grant and a live
                        // App Store subscription gives "Pro (trial)", with appleAlsoActive true.
                        stripePro && status == "trialing" -> "Pro (trial)"
                        stripePro ->
                            if (priceLookupKey == "pro_annual") "Pro (annual)" else "Pro (monthly)"
                        // Reached only when Stripe is not live, so a complimentary grant never
                        // overrides a Stripe label.
                        compSubscription -> "Pro"
                        appleLive -> "Pro (App Store)"
                        else -> "Free"
                    }
                // Example: -50 becomes 0 (limit 2000), and 25000 becomes 20000 (limit 22000); the
                // clamped value is also what bonusWords stores.
                val boundedBonus = bonusWords.coerceIn(0, 20_000)

                // appleAlsoActive is true only when Apple is live but an earlier branch claimed
                // the label.
                return BillingState(
                    isPro = isPro,
                    planLabel = planLabel,
                    wordsThisWeek = wordsThisWeek,
                    weeklyLimit = 2_000 + boundedBonus,
                    cancelAtPeriodEnd = cancelAtPeriodEnd,
                    currentPeriodEnd = currentPeriodEnd,
                    bonusWords = boundedBonus,
                    complimentaryUntil = complimentaryUntil,
                    appleAlsoActive = appleLive && planLabel != "Pro (App Store)",
                )
            }

            /** True only when [iso] parses as an offset date-time strictly later than now. */
            fun dateStillFuture(iso: String?, nowEpochMs: Long): Boolean {
                // Null or empty yields false here, the opposite default to compStillActive.
                if (iso.isNullOrEmpty()) return false
                return runCatching {
                    // Requires an explicit offset; parse errors become false through runCatching,
                    // and an instant equal to now is also false.
                    OffsetDateTime.parse(iso).toInstant().toEpochMilli() > nowEpochMs
                }.getOrDefault(false)
            }

            /**
             * The complimentary-expiry check, in EPOCH MILLIS, not a raw string pair. A missing
             * or unparseable expiry keeps the grant in force. Any value that parses (as an
             * offset date-time, else as an Instant) is compared numerically against now, never
             * lexicographically; the grant holds while its expiry is strictly later than now.
             */
            fun compStillActive(until: String?, nowEpochMs: Long): Boolean {
                // Null or empty means the grant has no end, unlike dateStillFuture, which rejects
                // a missing date.
                if (until.isNullOrEmpty()) return true // no expiry, open-ended
                val expiryMs: Long = try {
                    OffsetDateTime.parse(until).toInstant().toEpochMilli()
                } catch (_: Throwable) {
                    try {
                        // Fallback parse for strings the offset parser rejected.
                        Instant.parse(until).toEpochMilli()
                    } catch (_: Throwable) {
                        // Unparseable: fail open.
                        return true
                    }
                }
                // Strict comparison: an expiry exactly equal to nowEpochMs already counts as
                // lapsed.
                return expiryMs > nowEpochMs
            }
        }
    }

/*
 * Tracks local changes and decodes rows for syncing the dictionary and slate notes. Each entry
 * gets a content fingerprint. dirtyEntries compares current fingerprints with the map saved after
 * the last push to pick what to upload. After a pull, seededFingerprints or
 * seededSlateFingerprints record only the rows the merge left as pulled, and updatedFingerprints
 * folds those into the saved map. entry turns a JSON row into a DictionaryEntry, filling defaults
 * and parsing timestamps through parseEpochSeconds. The private subscription helpers judge a
 * single billing row against a caller-supplied clock.
 */
    /**
     * Pairs changed entries with deleted keys and an optional watermark.
     */
    @StabilityInferred(parameters = 0)
    data class DictionaryDelta(
        val entries: List<DictionaryEntry>,
        val deletedKeys: List<String>,
        val watermark: String?
    )

/*
 * Defines plain data holders for a user's referral-program state and for facts about the user with
 * their supporting evidence quotes; no state is shared and no call order is needed.
 */
    /** The user's referral-program state. */
    data class ReferralState(
        val code: String,
        val qualifiedCount: Int,
        val pendingCount: Int,
        val cap: Int,
        val bonusWords: Int,
        val proMonthsEarned: Int,
        val complimentaryUntil: String?,
    ) {
        // Bonus words converted to minutes at 133 words per minute.
        val bonusMinutes: Int get() = Math.round(bonusWords / 133.0).toInt()
        /**
         * Builds the share link from the host plus "/r/" and the code, so host "h" and code "ABC"
         * give "h/r/ABC".
         */
        fun shareUrl(host: String = "https://share.example") = "$host/r/$code"
    }

    /**
     * Each fact carries any number of Evidence entries, including none.
     */
    data class UserFact(
        val id: String,
        val category: String,
        val fact: String,
        val status: String,
        val confidence: Int,
        val evidence: List<Evidence>,
    ) {
        /** One evidence quote backing a fact. */
        data class Evidence(
            val src: String,
            val quote: String?,
            val at: String?,
        )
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

        // One-shot calls for AccountStore: a missing profile row reads as an empty profile, and the
        // fact/profile writes answer false on any failure.
        suspend fun fetchProfile(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient): UserProfile =
            SupabaseSync(config, tokens, httpClient).fetchUserProfile() ?: UserProfile("", "")

        suspend fun updateDisplayName(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient, name: String) =
            SupabaseSync(config, tokens, httpClient).updateDisplayName(name)

        suspend fun updateProfile(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient, text: String) =
            SupabaseSync(config, tokens, httpClient).updateProfileText(text)

        suspend fun fetchFacts(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient): List<UserFact> =
            SupabaseSync(config, tokens, httpClient).fetchUserFacts()

        suspend fun editFact(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient, id: String, fact: String, evidence: List<UserFact.Evidence>): Boolean =
            acknowledged { SupabaseSync(config, tokens, httpClient).updateUserFact(id, fact, evidence) }

        suspend fun setFactStatus(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient, id: String, status: String): Boolean =
            acknowledged { SupabaseSync(config, tokens, httpClient).setUserFactStatus(id, status) }

        suspend fun insertFact(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient, fact: String, category: String): Boolean =
            acknowledged { SupabaseSync(config, tokens, httpClient).insertUserFact(fact, category) }

        suspend fun rebuildProfile(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient): Boolean =
            acknowledged { SupabaseSync(config, tokens, httpClient).rebuildOwnProfile() }

        suspend fun requestAudit(config: SupabaseConfig, tokens: TokenProvider, httpClient: OkHttpClient): Boolean =
            acknowledged { SupabaseSync(config, tokens, httpClient).requestProfileAudit() }

        private suspend fun acknowledged(call: suspend () -> Unit): Boolean =
            try { call(); true } catch (e: CancellationException) { throw e } catch (e: Throwable) { false }

        /**
         * Groups rows by their sorted key set, so every batch shares one column shape, then splits
         * each group into chunks of at most [limit] rows.
         */
        fun shapeBatches(rows: List<JSONObject>, limit: Int): List<List<JSONObject>> {
            // HashMap iteration order is unspecified; the sort below makes the output order
            // repeatable.
            val groups = HashMap<String, MutableList<JSONObject>>()
            for (r in rows) {
                // Only key names shape the signature, so {"b":1,"a":2} and {"a":5,"b":0} both map
                // to "a,b" whatever their values or key order.
                val signature = r.keys().asSequence().sorted().joinToString(",")
                groups.getOrPut(signature) { ArrayList() }.add(r)
            }
            // Groups come out in signature order and keep their input row order inside; chunked
            // throws IllegalArgumentException unless limit is positive.
            return groups.entries
                .sortedBy { it.key }
                .flatMap { (_, group) -> group.chunked(limit) }
        }

        /** The first still-live row, else the row with the greatest expires_at string. */
        fun pickAppleRow(rows: List<JSONObject>, nowEpochMs: Long = System.currentTimeMillis()): JSONObject? {
            // A row without expires_at yields an empty string, which dateStillFuture treats as not
            // live.
            fun live(r: JSONObject): Boolean =
                BillingState.dateStillFuture(r.optString("expires_at", ""), nowEpochMs)

            // Takes the first live row in list order, not the one with the latest expiry.
            rows.firstOrNull { live(it) }?.let { return it }
            // Compares the expires_at values as plain strings; an empty list returns null.
            return rows.maxByOrNull { it.optString("expires_at", "") }
        }

        /** Both values finite and non-negative, and equal once narrowed to float4 precision. */
        internal fun clipDurationMatchesFloat4(serverValue: Double, expectedValue: Double): Boolean {
            // NaN, infinities and negative inputs fail this guard and fall through to false.
            if (serverValue.isFinite() && serverValue >= 0.0 &&
                expectedValue.isFinite() && expectedValue >= 0.0
            ) {
                // A double beyond the Float range, such as 1e39, narrows to Infinity, which the
                // isFinite checks below reject.
                val serverFloat = serverValue.toFloat()
                val expectedFloat = expectedValue.toFloat()
                // Example: 0.1 and 0.1000000001 differ as doubles but round to the same Float, so
                // they match.
                return serverFloat.isFinite() && expectedFloat.isFinite() &&
                    serverFloat >= 0f && expectedFloat >= 0f && serverFloat == expectedFloat
            }
            return false
        }

/*
 * Turns Supabase REST rows into local sync records and builds the paged query paths that fetch
 * them. Each table has a matching path builder and delta parser. collectPages calls a
 * caller-supplied fetch at growing offsets built from one of those paths, then hands the collected
 * rows to the delta parser for that table. The parser returns records, tombstoned ids and a new
 * watermark, which the caller passes back as `since` on the next pull. The companion also parses
 * insight clusters, examples and vocab items from JSON and makes string fingerprints of collection
 * and meta records.
 */
        /**
         * Works in UTC, not the device zone, so every device picks the same week. A Sunday instant
         * maps to the Monday six days earlier, and a Monday maps to itself. The result is the date
         * as an ISO yyyy-MM-dd string.
         */
        internal fun currentWeekStartUtc(now: Instant = Instant.now()): String {
            val date = now.atZone(ZoneOffset.UTC).toLocalDate()
            return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        }

        /**
         * Stops at the first page shorter than pageLimit. With a limit of 100 and pages of 100,
         * 100 and 37 rows, it fetches offsets 0, 100 and 200 and returns 237 rows. When the total
         * is an exact multiple of the limit, one extra fetch returns an empty page and ends the
         * loop.
         */
        internal suspend fun collectPages(
            pageLimit: Int,
            fetch: suspend (offset: Int) -> List<JSONObject>,
        ): List<JSONObject> {
            val all = mutableListOf<JSONObject>()
            var offset = 0
            while (true) {
                val page = fetch(offset)
                all.addAll(page)
                if (page.size < pageLimit) break
                offset += pageLimit
            }
            return all
        }

        internal fun dictionaryDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            // Sorting on entry_key after updated_at gives rows with equal timestamps a fixed
            // order, so offset paging neither skips nor repeats them.
            var path =
                "rest/v1/dictionary_entries?select=*&order=updated_at.asc,entry_key.asc" +
                    "&limit=$limit&offset=$offset"
            // A null or empty `since` adds no filter, so the pull starts from the first row. The
            // timestamp is URL-encoded because characters such as '+' would otherwise be misread
            // in the query string.
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun delta(
            rows: List<JSONObject>,
            since: String?,
        ): DictionaryDelta {
            val entries = mutableListOf<DictionaryEntry>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                // A tombstone row adds only its entry_key to `deleted`. If the key is missing or
                // not a string, the row is dropped without notice.
                if (row.optBoolean("deleted", false)) {
                    (row.opt("entry_key") as? String)?.let { deleted.add(it) }
                    continue
                }
                entry(row)?.let { entries.add(it) }
            }
            // Relies on the ascending updated_at order from dictionaryDeltaPath, so the last row
            // holds the newest timestamp. Tombstones and rows that entry() rejects still move the
            // watermark forward. An empty page keeps the old `since`.
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return DictionaryDelta(entries, deleted, watermark)
        }

        // slate_notes tombstone pull: paginated notes since a watermark.
        internal fun slateDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            // Same paging and filter rules as dictionaryDeltaPath, with id as the tie-breaker.
            var path =
                "rest/v1/slate_notes?select=*&order=updated_at.asc,id.asc" +
                    "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateDelta(
            rows: List<JSONObject>,
            since: String?,
        ): SlateDelta {
            val notes = mutableListOf<SlateNoteRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let { deleted.add(it) }
                    continue
                }
                slateNote(row)?.let { notes.add(it) }
            }
            // The watermark comes from the last row even when that row was a tombstone or was
            // skipped. With no rows, `since` is kept.
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return SlateDelta(notes, deleted, watermark)
        }

        internal fun slateNote(row: JSONObject): SlateNoteRecord? {
            // A row without a string id cannot be matched to a local note, so it yields null and
            // slateDelta leaves it out. Missing origin and title_source default to "manual".
            val id = row.opt("id") as? String ?: return null
            return SlateNoteRecord(
                id = id,
                title = row.optString("title", ""),
                text = row.optString("text", ""),
                origin = row.optString("origin", "manual"),
                pinned = row.optBoolean("pinned", false),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
                titleSource = row.optString("title_source", "manual"),
            )
        }

        // slate_collections tombstone pull.
        internal fun slateCollectionsDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            var path =
                "rest/v1/slate_collections?select=*&order=updated_at.asc,id.asc" +
                    "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateCollectionDelta(
            rows: List<JSONObject>,
            since: String?,
        ): SlateCollectionDelta {
            val collections = mutableListOf<SlateCollectionRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let { deleted.add(it) }
                    continue
                }
                slateCollection(row)?.let { collections.add(it) }
            }
            // Same watermark rule as slateDelta: last row's updated_at, or `since` when the page
            // is empty.
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return SlateCollectionDelta(collections, deleted, watermark)
        }

        internal fun slateCollection(row: JSONObject): SlateCollectionRecord? {
            val id = row.opt("id") as? String ?: return null
            return SlateCollectionRecord(
                id = id,
                name = row.optString("name", ""),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
            )
        }

        internal fun slateCollectionFingerprint(c: SlateCollectionRecord): String {
            // Feeds the name and then the modifiedAt text through the mix helper using one shared
            // mutable box, and returns the final value in hex. The id is not included, so
            // fingerprints are only comparable for the same collection. Keep the field order fixed
            // so values computed at different times still match.
            val h = Ref.LongRef()
            h.element = -0x340d631b7bdddcdbL
            slateCollectionFingerprintMix(h, c.name)
            slateCollectionFingerprintMix(h, c.modifiedAt.toString())
            return java.lang.Long.toHexString(h.element)
        }

        // slate_note_meta pull: rows carry no tombstones, only per-field values
        // each with its own modified timestamp.
        internal fun slateMetaDeltaPath(
            since: String?,
            limit: Int,
            offset: Int,
        ): String {
            var path =
                "rest/v1/slate_note_meta?select=*&order=updated_at.asc,note_id.asc" +
                    "&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) {
                path += "&updated_at=gt." + URLEncoder.encode(since, "UTF-8")
            }
            return path
        }

        internal fun slateMetaDelta(
            rows: List<JSONObject>,
            since: String?,
        ): SlateMetaDelta {
            // Meta rows carry no deleted flag, so every row with a string note_id becomes a
            // record.
            val metas = mutableListOf<SlateNoteMeta>()
            for (row in rows) {
                slateMeta(row)?.let { metas.add(it) }
            }
            val watermark = (rows.lastOrNull()?.opt("updated_at") as? String) ?: since
            return SlateMetaDelta(metas, watermark)
        }

        internal fun slateMeta(row: JSONObject): SlateNoteMeta? {
            // collection_id is read with a String cast, so a missing value or JSON null both
            // become null. Each field keeps its own modified time, which lets the caller compare
            // fields one by one.
            val noteId = row.opt("note_id") as? String ?: return null
            return SlateNoteMeta(
                noteId = noteId,
                collectionId = row.opt("collection_id") as? String,
                collectionModifiedAt = parseEpochSeconds(row.opt("collection_modified_at")),
                pinned = row.optBoolean("pinned", false),
                pinnedModifiedAt = parseEpochSeconds(row.opt("pinned_modified_at")),
                archived = row.optBoolean("archived", false),
                archivedModifiedAt = parseEpochSeconds(row.opt("archived_modified_at")),
            )
        }

        internal fun slateMetaFingerprint(m: SlateNoteMeta): String {
            val h = Ref.LongRef()
            h.element = -0x340d631b7bdddcdbL
            // A null collectionId is mixed as "". The six fields are mixed in a fixed order, and
            // noteId is left out.
            slateMetaFingerprintMix(h, m.collectionId ?: "")
            slateMetaFingerprintMix(h, m.collectionModifiedAt.toString())
            slateMetaFingerprintMix(h, if (m.pinned) "1" else "0")
            slateMetaFingerprintMix(h, m.pinnedModifiedAt.toString())
            slateMetaFingerprintMix(h, if (m.archived) "1" else "0")
            slateMetaFingerprintMix(h, m.archivedModifiedAt.toString())
            return java.lang.Long.toHexString(h.element)
        }

        /** FNV-1a over the UTF-8 bytes of [s] into [h], then a 0x1F field separator. */
        private fun slateCollectionFingerprintMix(h: Ref.LongRef, s: String) {
            for (b in s.toByteArray(Charsets.UTF_8)) h.element = (h.element xor (b.toLong() and 0xFF)) * 0x100000001b3L
            h.element = (h.element xor 0x1F) * 0x100000001b3L
        }

        private fun slateMetaFingerprintMix(h: Ref.LongRef, s: String) = slateCollectionFingerprintMix(h, s)

        fun cluster(d: JSONObject): InsightCluster? {
            // A missing or non-string id or weak becomes "", and the check below rejects it. Both
            // must be non-empty for a cluster to exist.
            val id = d.opt("id") as? String ?: ""
            val weak = d.opt("weak") as? String ?: ""
            if (id.isEmpty() || weak.isEmpty()) return null
            return InsightCluster(
                id = id,
                weak = weak,
                suggested = stringArray(d.optJSONArray("suggested")),
                levels = stringArray(d.optJSONArray("levels")),
                rationale = d.optString("rationale", ""),
                occurrences = d.optInt("occurrences", 0),
                examples = exampleArray(d.optJSONArray("examples")),
                clusterKind = d.optString("cluster_kind", ""),
                removable = d.optBoolean("removable", false),
                // A missing, JSON-null or empty claim_scope reads as null.
                claimScope = if (d.isNull("claim_scope")) null else d.optString("claim_scope", "").ifEmpty { null },
            )
        }

        private fun exampleArray(arr: JSONArray?): List<InsightExample> {
            // A missing array gives an empty list. Entries that example() rejects are skipped, and
            // the rest keep their order.
            if (arr == null) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) example(arr.opt(i))?.let(::add)
            }
        }

        /**
         * Tolerant carrier parse.
         *
         * A blank-`before` carrier drops. A blank/absent/mismatched `span` is
         * stripped independently. An absent/blank `after` yields null. Bare-string
         * carriers are accepted as `before`, and unknown keys are ignored.
         */
        fun example(any: Any?): InsightExample? {
            // A bare string is trimmed. If only whitespace is left, it yields null.
            if (any is String) {
                val t = any.trim()
                return if (t.isEmpty()) null else InsightExample(before = t)
            }
            // Anything that is neither a string nor a JSONObject, such as a number, yields null.
            val obj = any as? JSONObject ?: return null
            val before = (obj.opt("before") as? String)?.trim() ?: ""
            if (before.isEmpty()) return null
            // The span check ignores case, but the span keeps its own casing. With before "Send it
            // now", span "IT" is kept. With span "bye", span becomes null while the example itself
            // is kept.
            val span = (obj.opt("span") as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                if (before.contains(it, ignoreCase = true)) it else null
            }
            val after = (obj.opt("after") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return InsightExample(before = before, span = span, after = after)
        }

        fun vocabItem(d: JSONObject): VocabItem? {
            // A missing or non-string word is treated like an empty one and drops the item.
            val word = d.opt("word") as? String ?: ""
            if (word.isEmpty()) return null
            // A status that fromWire does not recognise also drops the item, so unknown statuses
            // never reach the caller.
            val status = VocabStatus.fromWire(d.opt("status") as? String ?: "") ?: return null
            // committedAt falls back to "", while replaces, adoptedAt and lastSeenAt stay null
            // when absent or not strings.
            return VocabItem(
                word = word,
                replaces = d.opt("replaces") as? String,
                status = status,
                committedAt = d.optString("committed_at", ""),
                adoptedAt = d.opt("adopted_at") as? String,
                lastSeenAt = d.opt("last_seen_at") as? String,
                // An absent kind reads as "word".
                kind = d.optString("kind", "word"),
            )
        }

/*
 * Maps rows of the Supabase REST tables to local records and back, and fingerprints records so
 * that unchanged rows can be recognised. A delta pull runs through three steps. The path builder
 * makes the query. The page splitter maps each live row through the per-row mapper, collects the
 * ids of rows flagged deleted and takes the next watermark from the last row. After a merge, the
 * seeded-fingerprint functions hash each pulled record against its merged local copy, and
 * historyRowJson builds the rows to push. Nothing is cached between calls, so the only order
 * needed is to feed each returned watermark into the next path.
 */
        /** Parse a review queue row. Nullable columns tolerate JSON null. */
        fun reviewItem(d: JSONObject): ReviewItem? {
            // org.json opt(...) returns the JSONObject.NULL sentinel for an
            // explicit JSON null, and optString() would turn it into the text
            // "null". The opt()-plus-type-check form filters the sentinel out.
            val word = d.opt("word") as? String ?: ""
            // A missing, null, non-string or empty word drops the whole row rather than yielding
            // an item with a blank word.
            if (word.isEmpty()) return null
            return ReviewItem(
                word = word,
                replaces = d.opt("replaces") as? String,
                exampleSentence = d.optString("example_sentence", ""),
                exampleSpan = d.opt("example_span") as? String,
                reviewStage = d.optInt("review_stage", 0),
                nextReviewAt = d.opt("next_review_at") as? String,
            )
        }

        /** Parse a tighten row; returns null when id, before or after is missing or empty. */
        fun tighten(d: JSONObject): TightenItem? {
            val id = d.opt("id") as? String ?: ""
            val before = d.opt("before") as? String ?: ""
            val after = d.opt("after") as? String ?: ""
            // All three fields are required: a row with id "a", before "x" and an empty after
            // returns null.
            if (id.isEmpty() || before.isEmpty() || after.isEmpty()) return null
            return TightenItem(id, before, after)
        }

        /** Parse a vocab progress row. */
        fun vocabProgress(d: JSONObject): VocabProgress = VocabProgress(
            points = d.optInt("points", 0),
            streakWeeks = d.optInt("streak_weeks", 0),
            bestStreak = d.optInt("best_streak", 0),
            lastActionWeek = d.opt("last_action_week") as? String,
        )

        /** Collect the string entries of a JSON array, skipping anything that isn't a string. */
        private fun stringArray(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                (arr.opt(i) as? String)?.let(out::add)
            }
            return out
        }

        /** Stable content hash of a Slate note, used for change detection. */
        internal fun slateRowFingerprint(n: SlateNoteRecord): String {
            // Each fingerprint function starts from this same fixed seed and folds in characters
            // with x * 31 + code. Long overflow wraps silently in Kotlin, so long text never
            // throws.
            var x = -0x340d631b7bdddcdbL
            fun mix(s: String) { for (ch in s) { x = x * 31 + ch.code } }
            mix(n.title)
            // A "manual" title source adds nothing to the hash, so changing it to "manual" from an
            // empty source leaves the fingerprint the same, while any other value changes it.
            if (n.titleSource != "manual") mix(n.titleSource)
            mix(n.text); mix(n.origin); mix(if (n.pinned) "1" else "0")
            mix(n.createdAt.toString()); mix(n.modifiedAt.toString())
            // The hex is of the unsigned 64-bit value with no leading zeros, so fingerprints can
            // differ in length and should only be compared for equality.
            return java.lang.Long.toHexString(x)
        }

        /** Parse one usage row. Null when the day key is missing. */
        internal fun usageDay(row: JSONObject): UsageDay? {
            // Without a string day the row is skipped; words, requests and seconds fall back to
            // zero when absent.
            val day = row.opt("day") as? String ?: return null
            return UsageDay(day, row.optInt("words", 0), row.optInt("requests", 0), row.optDouble("seconds", 0.0))
        }

        // -- Delta-sync row mapping + watermark -----------

        /** Delta pull path: rows past `since` in (updated_at, id) order. */
        internal fun historyDeltaPath(since: String?, limit: Int, offset: Int): String {
            // Ordering by id after updated_at gives rows that share a timestamp a fixed order,
            // which keeps limit and offset paging stable, for example limit=500&offset=500 for the
            // second page.
            var path = "rest/v1/dictation_history?select=*&order=updated_at.asc,id.asc&limit=$limit&offset=$offset"
            // The watermark is URL-encoded because ISO timestamps can hold "+" and ":", and a raw
            // "+" in a query string is read as a space. A null or empty since pulls from the
            // start.
            if (!since.isNullOrEmpty()) path += "&updated_at=gt.${java.net.URLEncoder.encode(since, "UTF-8")}"
            return path
        }

        /** Split a delta page into history records + deleted ids and advance the
         *  watermark to the last row's updated_at, keeping `since` when there
         *  is none. */
        internal fun historyDelta(rows: List<JSONObject>, since: String?): HistoryDelta {
            val changed = mutableListOf<HistoryRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                // Tombstone rows contribute only their id, and a tombstone without a string id is
                // dropped.
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let(deleted::add)
                    continue
                }
                historyRecord(row)?.let(changed::add)
            }
            // The watermark comes from the last row even when it is a tombstone. For pages ending
            // at updated_at "T2" it becomes "T2", an empty page returns since unchanged, and a
            // last row lacking a string updated_at also keeps since.
            val watermark = rows.lastOrNull()?.let { (it.opt("updated_at") as? String) } ?: since
            return HistoryDelta(changed, deleted, watermark)
        }

        internal fun historyRecord(row: JSONObject): HistoryRecord? {
            // Only a string id is required. Every other column has a default, such as mode "clean"
            // and zero duration, so sparse rows still map.
            val id = row.opt("id") as? String ?: return null
            return HistoryRecord(
                id = id,
                raw = row.optString("raw", ""),
                cleaned = row.optString("cleaned", ""),
                usedLlm = row.optBoolean("used_llm", false),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
                mode = row.optString("mode", "clean"),
                appName = row.opt("app_name") as? String ?: "",
                taught = row.optBoolean("taught", false),
                durationSec = row.optDouble("duration", 0.0),
                audioClipId = row.optString("audio_clip_id", ""),
                promptTerms = stringList(row.optJSONArray("prompt_terms")),
                hintTerms = stringList(row.optJSONArray("hint_terms")),
                // Rows without origin fields default to empty.
                originPlatform = row.opt("origin_platform") as? String ?: "",
                originDeviceName = row.opt("origin_device_name") as? String ?: "",
            )
        }

        /** Build the JSON row pushed for one history record. */
        internal fun historyRowJson(r: HistoryRecord): JSONObject = JSONObject().apply {
            put("id", r.id)
            put("raw", r.raw)
            put("cleaned", r.cleaned)
            put("used_llm", r.usedLlm)
            // rowIso multiplies by 1000 and truncates: 1.2345 s becomes 1234 ms, so the half
            // millisecond is lost on push.
            put("created_at", rowIso(r.createdAt))
            put("modified_at", rowIso(r.modifiedAt))
            put("mode", r.mode)
            put("taught", r.taught)
            put("duration", r.durationSec)
            put("audio_clip_id", r.audioClipId)
            put("prompt_terms", JSONArray(r.promptTerms))
            put("hint_terms", JSONArray(r.hintTerms))
            put("deleted", false)
            // Empty app name and origin fields are left out of the payload instead of being sent
            // as "", which matches historyRecord turning absent keys back into "".
            if (r.appName.isNotEmpty()) put("app_name", r.appName)
            if (r.originPlatform.isNotEmpty()) put("origin_platform", r.originPlatform)
            if (r.originDeviceName.isNotEmpty()) put("origin_device_name", r.originDeviceName)
        }

        /** ISO-8601 instant for epoch seconds, truncated to whole milliseconds. */
        private fun rowIso(epochSec: Double): String =
            java.time.format.DateTimeFormatter.ISO_INSTANT
                .format(java.time.Instant.ofEpochMilli((epochSec * 1000.0).toLong()))

        /** Stable content hash over every synced field of a history row. */
        internal fun historyRowFingerprint(r: HistoryRecord): String {
            // The id is not hashed, since callers key fingerprints by id, so two records differing
            // only in id hash alike.
            var x = -0x340d631b7bdddcdbL
            fun mix(s: String) { for (ch in s) x = x * 31 + ch.code }
            mix(r.raw); mix(r.cleaned); mix(if (r.usedLlm) "1" else "0")
            mix(r.createdAt.toString()); mix(r.modifiedAt.toString())
            mix(r.mode); mix(r.appName); mix(if (r.taught) "1" else "0")
            mix(r.durationSec.toString()); mix(r.audioClipId)
            for (t in r.promptTerms) mix(t)
            // The separator splits the two term lists, so promptTerms ["a"] with hintTerms []
            // hashes differently from [] with ["a"].
            mix("\u001e")
            for (t in r.hintTerms) mix(t)
            // Origin is folded in only when the row carries it.
            if (r.originPlatform.isNotEmpty() || r.originDeviceName.isNotEmpty()) {
                // Rows whose origin fields are both empty skip this block entirely, so they hash
                // as if the record had no origin fields.
                mix("\u001eorigin")
                mix(r.originPlatform); mix(r.originDeviceName)
            }
            return java.lang.Long.toHexString(x)
        }

        /** Fingerprints of the pulled rows whose merged local copy hashes the
         *  same, keyed by lowercased id. */
        fun seededHistoryFingerprints(
            pulled: List<HistoryRecord>,
            merged: List<HistoryRecord>,
        ): Map<String, String> {
            // An empty pull returns at once without indexing the merged list.
            if (pulled.isEmpty()) return emptyMap()
            // Ids are lowercased on both sides so case differences still match. If merged holds
            // duplicate ids, associateBy keeps the last one.
            val mergedById = merged.associateBy { it.id.lowercase() }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                val id = p.id.lowercase()
                // A pulled record with no merged copy is left out of the result.
                val local = mergedById[id] ?: continue
                val fp = historyRowFingerprint(p)
                // A fingerprint is recorded only when the merged copy hashes the same as the
                // pulled row. Where the merge kept different local content, the id stays out of
                // the map.
                if (historyRowFingerprint(local) == fp) seeded[id] = fp
            }
            return seeded
        }

        internal fun clipsDeltaPath(since: String?, limit: Int, offset: Int): String {
            var path = "rest/v1/dictation_clips?select=*&order=updated_at.asc,id.asc&limit=$limit&offset=$offset"
            if (!since.isNullOrEmpty()) path += "&updated_at=gt.${java.net.URLEncoder.encode(since, "UTF-8")}"
            return path
        }

        /** Split a clips delta page into metadata records + deleted ids.
         *  Watermarks off updated_at, matching history. */
        internal fun clipsDelta(rows: List<JSONObject>, since: String?): ClipDelta {
            val clips = mutableListOf<DictationClipRecord>()
            val deleted = mutableListOf<String>()
            for (row in rows) {
                if (row.optBoolean("deleted", false)) {
                    (row.opt("id") as? String)?.let(deleted::add)
                    continue
                }
                clipRecord(row)?.let(clips::add)
            }
            // Watermarking follows the same rule as historyDelta: the last row's string
            // updated_at, otherwise since.
            val watermark = rows.lastOrNull()?.let { (it.opt("updated_at") as? String) } ?: since
            return ClipDelta(clips, deleted, watermark)
        }

        internal fun clipRecord(row: JSONObject): DictationClipRecord? {
            // As with history rows, only a string id is required; a row without one is skipped
            // rather than failing the page.
            val id = row.opt("id") as? String ?: return null
            return DictationClipRecord(
                id = id,
                historyId = row.optString("history_id", ""),
                storagePath = row.optString("storage_path", ""),
                codec = row.optString("codec", ""),
                bitrate = row.optInt("bitrate", 0),
                bytes = row.optInt("bytes", 0),
                durationSec = row.optDouble("duration_sec", 0.0),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                modifiedAt = parseEpochSeconds(row.opt("modified_at")),
            )
        }

        /** Stable content fingerprint for a clip row. */
        internal fun clipRowFingerprint(c: DictationClipRecord): String {
            // The clip id is left out of the hash, and numbers are hashed through their toString
            // text, so 1.0 and 1 seconds differ only if their Double text differs.
            var x = -0x340d631b7bdddcdbL
            fun mix(s: String) { for (ch in s) x = x * 31 + ch.code }
            mix(c.historyId); mix(c.storagePath); mix(c.codec)
            mix(c.bitrate.toString()); mix(c.bytes.toString()); mix(c.durationSec.toString())
            mix(c.createdAt.toString()); mix(c.modifiedAt.toString())
            return java.lang.Long.toHexString(x)
        }

        /** Fingerprints of the pulled clips whose merged local copy hashes the
         *  same, keyed by lowercased id. */
        fun seededClipFingerprints(
            pulled: List<DictationClipRecord>,
            merged: List<DictationClipRecord>,
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            val mergedById = merged.associateBy { it.id.lowercase() }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                val id = p.id.lowercase()
                val local = mergedById[id] ?: continue
                val fp = clipRowFingerprint(p)
                if (clipRowFingerprint(local) == fp) seeded[id] = fp
            }
            return seeded
        }

        private fun stringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            // Unlike stringArray, every position yields an entry, so the list length always equals
            // the array length.
            for (i in 0 until arr.length()) out.add(arr.optString(i))
            return out
        }

        /** Split the local dictionary into dirty entries + refreshed fingerprint map. */
        internal fun dirtyEntries(
            entries: List<DictionaryEntry>,
            lastPushed: Map<String, String>
        ): Pair<List<DictionaryEntry>, Map<String, String>> {
            // Both collections are built in one pass, so each entry is hashed exactly once.
            val currentPrints = HashMap<String, String>(entries.size)
            val delta = ArrayList<DictionaryEntry>()
            for (entry in entries) {
                val fingerprint = rowFingerprint(entry)
                // Every current entry is recorded, dirty or not, so ids deleted locally drop out
                // of the returned map. For example, entries A(p1) and B(p2) with lastPushed {A:p1,
                // C:p9} give delta [B] and map {A:p1, B:p2}.
                currentPrints[entry.id.raw] = fingerprint
                // An id missing from lastPushed looks up null, which never equals a fingerprint,
                // so new entries are always dirty.
                if (lastPushed[entry.id.raw] != fingerprint) delta.add(entry)
            }
            return delta to currentPrints
        }

        /**
         * Seed the per-entry fingerprint map from what a pull adopted. Only entries whose post-merge
         * state STILL matches the pulled row are seeded — so a locally-won conflict stays "dirty".
         */
        fun seededFingerprints(
            pulled: List<DictionaryEntry>,
            merged: List<DictionaryEntry>
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            val mergedById = merged.associateBy { it.id.raw }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                // Pulled rows that are absent from the merged list are skipped and stay unseeded.
                val finalEntry = mergedById[p.id.raw] ?: continue
                val pulledFingerprint = rowFingerprint(p)
                // When the local side won the merge, the final fingerprint differs and no seed is
                // written, so the next dirtyEntries call still sees the entry as changed.
                if (rowFingerprint(finalEntry) == pulledFingerprint) seeded[p.id.raw] = pulledFingerprint
            }
            return seeded
        }

        /** A full pull REPLACES the fingerprint cache with the seeded map; otherwise the seeded
         * map is merged over the existing one (`plus` — the seeded values win). */
        fun updatedFingerprints(
            existing: Map<String, String>,
            seeded: Map<String, String>,
            fullPull: Boolean
        ): Map<String, String> = if (fullPull) seeded else existing + seeded

        /**
         * Slate twin of [seededFingerprints]: only rows whose post-merge state STILL matches the
         * pulled row seed their fingerprint. Both sides are normalized to lowercase ids, so
         * pulled/merged ids pair regardless of case.
         */
        fun seededSlateFingerprints(
            pulled: List<SlateNoteRecord>,
            merged: List<SlateNoteRecord>
        ): Map<String, String> {
            if (pulled.isEmpty()) return emptyMap()
            // If two merged notes differ only by letter case, associateBy keeps the last one.
            val mergedById = merged.associateBy { it.id.lowercase() }
            val seeded = HashMap<String, String>()
            for (p in pulled) {
                val id = p.id.lowercase()
                val finalNote = mergedById[id] ?: continue
                val pulledFingerprint = slateRowFingerprint(p)
                if (slateRowFingerprint(finalNote) == pulledFingerprint) seeded[id] = pulledFingerprint
            }
            return seeded
        }

        /** Stable content fingerprint (FNV-1a 64) over the entry's content fields, so ANY content
         * change (canonical, a variant, the pin, scores, counts, timestamps, confusions, learning
         * policy or authority events) marks it dirty. */
        internal fun rowFingerprint(e: DictionaryEntry): String {
            // The hash state is a Long, so multiplication wraps at 64 bits as the 64-bit scheme
            // requires.
            var h = -0x340d631b7bdddcdbL // FNV offset
            fun mix(s: String) {
                // Masking with 0xFF turns each signed byte into the range 0 to 255 before the xor.
                for (b in s.toByteArray(Charsets.UTF_8)) {
                    h = h xor (b.toLong() and 0xFF); h *= 0x100000001b3L // FNV prime
                }
                // The separator after each field keeps field boundaries distinct, so variants
                // ["ab"] and ["a","b"] hash differently.
                h = (h xor 0x1F) * 0x100000001b3L // field separator
            }
            // Order is part of the hash: reordering variants, confusions or authority events
            // changes it. The entry id is not hashed.
            mix(e.canonical); e.variants.forEach(::mix)
            mix(if (e.pinnedReplacement) "1" else "0")
            mix(e.provenance.name)
            mix(e.score.toString()); mix(e.confirmations.toString()); mix(e.reverts.toString())
            mix(e.createdAt.toString()); mix(e.lastSeenAt.toString())
            // A null list and an empty list hash the same. Likewise, a null learningPolicy and an
            // empty one hash the same below.
            for (c in e.confusions ?: emptyList()) {
                mix(c.heard); mix(c.count.toString()); mix(c.lastSeenAt.toString())
            }
            mix(e.learningPolicy ?: "")
            for (ev in e.authorityEvents ?: emptyList()) {
                mix(ev)
            }
            // The result is unsigned lowercase hex without leading zeros.
            return java.lang.Long.toHexString(h)
        }

        /** Decode a dictionary row. Returns null when `entry_key` or `canonical` is missing;
         * `id` comes from `entry_key`, and an unreadable provenance falls back to manual. */
        fun entry(row: JSONObject): DictionaryEntry? {
            // The as? cast rejects non-string values as well as absent keys, so a numeric
            // entry_key also yields null.
            val key = row.opt("entry_key") as? String ?: return null
            val canonical = row.opt("canonical") as? String ?: return null
            val variantsJson = row.optJSONArray("variants")
            val variants = ArrayList<String>(variantsJson?.length() ?: 0)
            if (variantsJson != null) {
                for (i in 0 until variantsJson.length()) variants.add(variantsJson.optString(i))
            }
            val provenance = runCatching { EntryProvenance.fromRaw(row.optString("provenance", "manual")) }
                .getOrDefault(EntryProvenance.manual)
            val confusionsJson = row.optJSONArray("confusions")
            val confusions = confusionsJson?.let { arr ->
                ArrayList<DictionaryEntry.Confusion>(arr.length()).apply {
                    for (i in 0 until arr.length()) {
                        // Non-object items and items without a non-empty heard string are dropped.
                        // count defaults to 1, and a bad last_seen_at becomes the current time.
                        val o = arr.optJSONObject(i) ?: continue
                        val heard = o.opt("heard") as? String ?: continue
                        if (heard.isEmpty()) continue
                        add(
                            DictionaryEntry.Confusion(
                                heard = heard,
                                count = o.optInt("count", 1),
                                lastSeenAt = parseEpochSeconds(o.opt("last_seen_at"))
                            )
                        )
                    }
                }
            }
            // score defaults to 0.35 and the counters to 0. A learning_policy that is JSON null,
            // empty, or the literal text null becomes null. Empty authority events are dropped,
            // and the list passes through cappedAuthorityEvents. An empty confusions list is
            // stored as null. The built entry is returned through phoneticNormalized.
            return DictionaryEntry(
                canonical = canonical,
                variants = variants,
                pinnedReplacement = row.optBoolean("pinned_replacement", false),
                provenance = provenance,
                score = row.optDouble("score", 0.35),
                confirmations = row.optInt("confirmations", 0),
                reverts = row.optInt("reverts", 0),
                createdAt = parseEpochSeconds(row.opt("created_at")),
                lastSeenAt = parseEpochSeconds(row.opt("last_seen_at")),
                learningPolicy = if (row.isNull("learning_policy")) null
                else row.optString("learning_policy").takeIf { it.isNotEmpty() && it != "null" },
                authorityEvents = row.optJSONArray("authority_events")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotEmpty) }
                }.orEmpty().let(DictionaryEntry.Companion::cappedAuthorityEvents),
                confusions = confusions?.takeIf { it.isNotEmpty() },
                id = EntryId(key),
            ).phoneticNormalized()
        }

        /** Parse a PostgREST `timestamptz` (ISO-8601, offset or instant form) into epoch seconds;
         * a non-string or unparseable value falls back to the current time. */
        private fun parseEpochSeconds(value: Any?): Double {
            // Strings are tried as OffsetDateTime first, then as Instant. Dividing milliseconds by
            // 1000.0 keeps the fraction, so 1500 ms becomes 1.5.
            val instant = value as? String ?: return nowSeconds()
            return runCatching { OffsetDateTime.parse(instant).toInstant().toEpochMilli() / 1000.0 }
                .getOrElse { runCatching { Instant.parse(instant).toEpochMilli() / 1000.0 }.getOrElse { nowSeconds() } }
        }

        /** Per-row checks for an Apple subscription row: revoked when `revoked_at` is set; live when
         * not revoked, in a live status, and its expiry or grace expiry is still in the future. */
        private fun pickAppleRowRevoked(r: JSONObject): Boolean = !r.isNull("revoked_at")
        /**
         * The status match is exact and case-sensitive. An empty expiry is passed to
         * dateStillFuture as null, and either future expiry is enough to count the row as live.
         */
        private fun pickAppleRowLive(nowEpochMs: Long, r: JSONObject): Boolean {
            if (pickAppleRowRevoked(r)) return false
            val liveStatuses = setOf("subscribed", "inGracePeriod")
            if (r.optString("status", "") !in liveStatuses) return false
            val livePeriod = BillingState.dateStillFuture(r.optString("expires_at", "").ifEmpty { null }, nowEpochMs)
            return livePeriod ||
                BillingState.dateStillFuture(r.optString("grace_expires_at", "").ifEmpty { null }, nowEpochMs)
        }
    }
}
