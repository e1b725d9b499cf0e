/*
 * Keeps unsynced local dictionary edits (new terms, edits, deletes, learning changes) apart from
 * the committed set in [DictionaryStore], and layers them on top of it to publish a live list.
 * Each mutation loads the user's pending upserts and pending deletes from [Prefs], changes them,
 * saves them, then calls rebuild to recompute [dictionary]. The sync loop reads pendingEntries and
 * pendingDeletes, pushes them, and then hands the pushed values to clearCommitted. Every public
 * operation holds one lock, so the load, change and save steps on prefs never interleave.
 */
package ai.sysalia.windows.sync

import ai.sysalia.windows.data.Prefs
import com.telrivio.core.DictionaryEntry
import com.telrivio.core.EntryId
import com.telrivio.core.EntryProvenance
import com.telrivio.core.SonioxContextSuppressionStore
import com.telrivio.core.UserDictionary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Dictionary mutation seam: overlays local editor changes (pending upserts
 * and deletes, persisted per user in [Prefs]) on the committed
 * [DictionaryStore] set WITHOUT touching the committed doc.
 * [dictionary] exposes the pending-aware live set; learning passes mutate it
 * only via [applyLearning].
 *
 * [clearCommitted] is the race-safe subtraction after a confirmed push: it
 * removes ONLY mutations that are still the exact pending values, so a
 * same-id edit made mid-push stays pending for the next flush.
 */
class DictionaryEdits(
    private val store: DictionaryStore,
    private val prefs: Prefs,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val sonioxContextSuppression: SonioxContextSuppressionStore? = null
) {
    // Guards both the pending prefs and [_dictionary]; every public method runs inside
    // synchronized(lock).
    private val lock = Any()
    // Selects which user's pending keys the mutation methods and rebuild read; null maps to the
    // "anon" keys.
    @Volatile
    private var userId: String? = null

    // Holds only the committed entries until start binds a user and rebuild adds that user's
    // pending edits.
    private val _dictionary = MutableStateFlow(store.dictionary.all)
    /** Reactive, pending-aware live dictionary (committed entries plus
     *  unflushed LOCAL entry edits, minus unflushed deletes). */
    val dictionary: StateFlow<List<DictionaryEntry>> = _dictionary.asStateFlow()

    /** Binds the active user and rebuilds [dictionary] from the committed set
     *  plus that user's pending edits. */
    fun start(userId: String?) = synchronized(lock) {
        this.userId = userId
        rebuild()
    }

    // ===== Mutation operations ==============================================

    /** Optimistic local add → pending upserts. Returns null for blank input
     *  (no-op, ZERO writes). */
    fun addTerm(canonical: String, variants: List<String> = emptyList(), pinned: Boolean = false): EntryId? = synchronized(lock) {
        val trimmed = canonical.trim()
        if (trimmed.isEmpty()) return@synchronized null
        // One timestamp serves as lastSeenAt and as the time passed to the suppression clear.
        val t = now()
        val entry = DictionaryEntry(
            canonical = trimmed,
            variants = cleanVariants(variants, trimmed),
            pinnedReplacement = pinned,
            provenance = EntryProvenance.manual,
            lastSeenAt = t
        )
        // Replaces any pending upsert for the same id, cancels a pending delete of that id, and
        // rebuilds.
        recordEntry(entry)
        sonioxContextSuppression?.clear(entry.id, t)
        entry.id
    }

    fun containsTerm(canonical: String): Boolean = synchronized(lock) {
        val trimmed = canonical.trim()
        // The lookup uses the id from EntryId.forTerm on the trimmed text and checks the
        // pending-aware live set, not only committed entries.
        trimmed.isNotEmpty() && currentById(EntryId.forTerm(trimmed)) != null
    }

    /** Edit canonical / variants / pinned, then record the result as a pending
     *  upsert. Returns false (no-op, ZERO writes) when [id] is unknown, the
     *  canonical is blank, or nothing changed. */
    fun editTerm(
        id: EntryId,
        canonical: String,
        variants: List<String> = emptyList(),
        pinned: Boolean = false
    ): Boolean = synchronized(lock) {
        val old = currentById(id) ?: return@synchronized false
        val trimmed = canonical.trim()
        if (trimmed.isEmpty()) return@synchronized false
        val t = now()
        // The edited entry keeps the old lastSeenAt, becomes manual, and its score is raised to at
        // least 1.0 (0.3 becomes 1.0, 2.5 stays).
        val edited = old.copy(
            canonical = trimmed,
            variants = cleanVariants(variants, trimmed),
            pinnedReplacement = pinned,
            provenance = EntryProvenance.manual,
            score = maxOf(old.score, 1.0)
        )
        if (edited == old) return@synchronized false
        recordEntry(edited)
        // Passes the entry's kept lastSeenAt, whereas addTerm passes the new timestamp.
        sonioxContextSuppression?.clear(id, edited.lastSeenAt)
        true
    }

    /** Delete → drop locally, queue id for cloud removal, and mark it recently
     *  deleted in the store. Returns false when [id] is unknown (ZERO writes). */
    fun deleteTerm(id: EntryId): Boolean = synchronized(lock) {
        if (currentById(id) == null) return@synchronized false
        // Drops any pending upsert first, so an unsynced add followed by a delete leaves only the
        // delete queued.
        val pending = loadPendingEntries(userId)
        pending.remove(id.raw)
        savePendingEntries(userId, pending.values.toList())

        savePendingDeletes(userId, loadPendingDeletes(userId) + id.raw)
        store.markRecentlyDeleted(listOf(id))
        rebuild()
        // Keeps suppression records only for ids still in the rebuilt live set.
        sonioxContextSuppression?.prune(_dictionary.value.mapTo(HashSet()) { it.id.raw })
        true
    }

    /**
     * Runs [mutate] on a copy of the pending-aware [dictionary], then persists
     * ONLY the entries the mutator actually changed as pending local mutations
     * and rebuilds [dictionary]. Entries removed from the copy become pending
     * deletes AND join the store's recently-deleted tombstones. Returns null,
     * with no writes, when [mutate] returns null or nothing changed.
     */
    fun <T> applyLearning(mutate: (UserDictionary) -> T?): T? = synchronized(lock) {
        // Snapshots the live set by id before mutation; changes are found by comparing each entry
        // against this snapshot for equality.
        val before = _dictionary.value.associateBy { it.id.raw }
        val live = UserDictionary(_dictionary.value)
        val result = mutate(live) ?: return@synchronized null
        val pending = loadPendingEntries(userId)
        val deletes = loadPendingDeletes(userId).toMutableSet()
        var changed = false
        val afterIds = HashSet<String>(live.all.size)
        for (entry in live.all) {
            afterIds.add(entry.id.raw)
            // New or changed entries become pending upserts and lose any pending delete for the
            // same id.
            if (before[entry.id.raw] != entry) {
                pending[entry.id.raw] = entry
                deletes.remove(entry.id.raw)
                changed = true
            }
        }
        val removed = ArrayList<EntryId>()
        // Ids in the snapshot but missing after mutation become deletes. For example, before {a,
        // b} and after {a', c} gives upserts a' and c and a delete of b.
        for (key in before.keys) {
            if (key !in afterIds) {
                pending.remove(key)
                deletes.add(key)
                removed.add(EntryId(key))
                changed = true
            }
        }
        // If nothing differs, nothing is saved and null is returned, even when mutate gave a
        // non-null result.
        if (!changed) return@synchronized null
        savePendingEntries(userId, pending.values.toList())
        savePendingDeletes(userId, deletes)
        if (removed.isNotEmpty()) store.markRecentlyDeleted(removed)
        rebuild()
        result
    }

    // ===== Push / clear feed (the sync loop's contract) ======================

    /** Unflushed LOCAL upserts, in first-mutation insertion order. */
    fun pendingEntries(userId: String?): List<DictionaryEntry> = synchronized(lock) {
        loadPendingEntries(userId).values.toList()
    }

    /** Unflushed LOCAL deletes, insertion order. */
    fun pendingDeletes(userId: String?): Set<EntryId> = synchronized(lock) {
        loadPendingDeletes(userId).map { EntryId(it) }.toSet()
    }

    /**
     * Race-safe subtraction after a confirmed push: a mutation stays pending
     * if it changed AFTER the batch was written, so the next flush ships it.
     * Deletes subtract the exact flushed ids. Rebuilds immediately when
     * [userId] is the active session.
     */
    fun clearCommitted(userId: String?, committedEntries: List<DictionaryEntry>, committedDeletes: Set<EntryId>) = synchronized(lock) {
        if (committedEntries.isNotEmpty()) {
            val pending = loadPendingEntries(userId)
            for (entry in committedEntries) {
                // Removes an entry only if the pending value equals the pushed one. If entry x was
                // pushed as v1 and edited to v2 during the push, v2 stays pending.
                if (pending[entry.id.raw] == entry) pending.remove(entry.id.raw)
            }
            savePendingEntries(userId, pending.values.toList())
        }
        if (committedDeletes.isNotEmpty()) {
            val pending = loadPendingDeletes(userId)
            // Set difference: ids queued after the push began are still pending.
            savePendingDeletes(userId, pending - committedDeletes.map { it.raw }.toSet())
        }
        // For any other user, only the prefs change; the published list is left as it is.
        if (userId == this.userId) rebuild()
    }

    /** Forgets the PENDING state of [uid]; when [uid] is the active user, also
     *  unbinds it and empties [dictionary]. */
    fun wipe(uid: String? = this.userId) = synchronized(lock) {
        // Clears only the pending keys; the committed store is untouched.
        prefs.remove(pendingEntriesKey(uid))
        prefs.remove(pendingDeletesKey(uid))
        if (uid == this.userId) {
            this.userId = null
            // Empties the list instead of rebuilding, so the committed entries are also hidden
            // until start runs again.
            _dictionary.value = emptyList()
        }
    }

    // ===== Internals =========================================================

    private fun recordEntry(entry: DictionaryEntry) {
        val pending = loadPendingEntries(userId)
        pending[entry.id.raw] = entry
        savePendingEntries(userId, pending.values.toList())
        val deletes = loadPendingDeletes(userId)
        if (entry.id.raw in deletes) {
            // An upsert cancels an earlier pending delete of the same id, so re-adding a deleted
            // term restores it.
            savePendingDeletes(userId, deletes - entry.id.raw)
        }
        rebuild()
    }

    private fun rebuild() {
        // Starts from the committed set each time, so pending changes are never stacked on a list
        // already published.
        val live = UserDictionary(store.dictionary.all)
        for (entry in loadPendingEntries(userId).values) {
            // Removing before upserting makes the pending version replace the committed entry with
            // the same id outright.
            live.remove(entry.id)
            live.upsert(entry)
        }
        // Deletes are applied last, so they win over committed entries and pending upserts alike.
        for (id in loadPendingDeletes(userId)) live.remove(EntryId(id))
        _dictionary.value = live.all
    }

    // A linear scan over the published list, which includes pending changes.
    private fun currentById(id: EntryId): DictionaryEntry? =
        _dictionary.value.firstOrNull { it.id == id }

    /** Trim + dedupe (case-insensitive, first wins) + drop blank variants and
     *  variants that are the canonical (case-insensitive). */
    private fun cleanVariants(variants: List<String>, canonical: String): List<String> {
        // Example: canonical "Foo" with variants [" foo", "Bar", "bar ", ""] gives ["Bar"]. "foo"
        // matches the canonical, "bar" repeats "Bar" ignoring case, and the blank entry is
        // dropped.
        val canonicalKey = canonical.lowercase()
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        for (raw in variants) {
            val variant = raw.trim()
            val key = variant.lowercase()
            if (variant.isNotEmpty() && key != canonicalKey && seen.add(key)) out.add(variant)
        }
        return out
    }

    private fun pendingEntriesKey(userId: String?): String =
        "dictionary.pendingEntries.${userId ?: "anon"}"

    private fun pendingDeletesKey(userId: String?): String =
        "dictionary.pendingDeletes.${userId ?: "anon"}"

    private fun loadPendingEntries(userId: String?): LinkedHashMap<String, DictionaryEntry> {
        val raw = prefs.get(pendingEntriesKey(userId)) ?: return LinkedHashMap()
        // Unparseable JSON is read as no pending entries. A LinkedHashMap keeps first-insertion
        // order, and a duplicate id keeps its last entry.
        return runCatching { UserDictionary.fromJson(raw).all }
            .getOrElse { emptyList() }
            .associateBy { it.id.raw }
            .toMap(LinkedHashMap())
    }

    private fun savePendingEntries(userId: String?, entries: List<DictionaryEntry>) {
        prefs.put(pendingEntriesKey(userId), UserDictionary(entries).toJson())
    }

    private fun loadPendingDeletes(userId: String?): Set<String> {
        val raw = prefs.get(pendingDeletesKey(userId)) ?: return emptySet()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }.toSet()
        }.getOrElse { emptySet() }
    }

    private fun savePendingDeletes(userId: String?, ids: Set<String>) {
        // Stored as a JSON string array.
        prefs.put(pendingDeletesKey(userId), JSONArray(ids.toList()).toString())
    }
}
