package ai.sysalia.windows.sync

import ai.sysalia.windows.data.Prefs
import com.telrivio.core.DictionaryEntry
import com.telrivio.core.EntryId
import com.telrivio.core.EntryProvenance
import com.telrivio.core.UserDictionary
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Durable local source of truth for user-edited dictionary rows with pending
 * cloud sync.
 *
 * Pending (unsynced) upserts and tombstones are persisted locally per user and
 * layered onto the store's dictionary, so they survive an app restart.
 * Mutating actions (add/edit/delete) record pending entries and deletions and
 * update the live in-memory model in one place.
 *
 * A single lock serializes all methods. The user-visible UI should observe
 * [dictionary], not DictionaryStore directly.
 */
class DictionaryEdits(
    private val store: DictionaryStore,
    private val prefs: Prefs,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {

    private val lock = Any()

    /** Live view: the store's entries with pending edits layered on top. */
    private val _dictionary = MutableStateFlow(store.dictionary.all)
    val dictionary: StateFlow<List<DictionaryEntry>> = _dictionary.asStateFlow()

    /** UID for persistence keys; null → anonymous sentinel. */
    @Volatile private var userId: String? = null

    /**
     * Switch to the given user's pending edits and rebuild the live view.
     */
    fun start(userId: String?) {
        synchronized(lock) {
            this.userId = userId
            rebuild()
        }
    }

    // ── Mutations ──────────────────────────────────────────────────────────

    /** Add a fresh manual entry. Returns its id, or null if the term is blank. */
    fun addTerm(canonical: String, variants: List<String> = emptyList(), pinned: Boolean = false): EntryId? {
        synchronized(lock) {
            val trimmed = canonical.trim()
            if (trimmed.isEmpty()) return null
            val at = now()
            val entry = DictionaryEntry(
                canonical = trimmed,
                variants = cleanVariants(variants, trimmed),
                pinned = pinned,
                provenance = EntryProvenance.manual,
                lastSeen = at,
                lastModified = at,
            )
            recordEntry(entry)
            return entry.id
        }
    }

    fun containsTerm(canonical: String): Boolean {
        synchronized(lock) {
            val trimmed = canonical.trim()
            if (trimmed.isEmpty()) return false
            // Lookup goes by the id derived from the trimmed term, not by comparing canonical
            // strings.
            return currentById(EntryId.forTerm(trimmed)) != null
        }
    }

    /**
     * Edit an existing row via a full upsert on its id. The row becomes
     * manual, keeps a score of at least 1.0 and gets a fresh modification
     * time. Returns false if the row is missing, the term is blank or nothing
     * changed.
     */
    fun editTerm(
        id: EntryId,
        canonical: String,
        variants: List<String> = emptyList(),
        pinned: Boolean = false,
    ): Boolean {
        synchronized(lock) {
            val existing = currentById(id) ?: return false
            val trimmed = canonical.trim()
            if (trimmed.isEmpty()) return false

            val edited = existing.copy(
                canonical = trimmed,
                variants = cleanVariants(variants, trimmed),
                pinned = pinned,
                provenance = EntryProvenance.manual,
                score = max(existing.score, 1.0),
            )
            if (edited == existing) return false
            recordEntry(edited.copy(lastModified = now()))
            return true
        }
    }

    /** Delete a row and queue a tombstone for the current user. */
    fun deleteTerm(id: EntryId): Boolean {
        synchronized(lock) {
            // Looks in the live view, so a row already tombstoned counts as missing and returns
            // false.
            currentById(id) ?: return false
            val entries = loadPendingEntries(userId)
            // Drops the pending upsert so sync does not send a row that is also being deleted.
            entries.remove(id.value)
            savePendingEntries(userId, entries.values.toList())

            val deletes = loadPendingDeletes(userId).toMutableSet()
            deletes.add(id.value)
            savePendingDeletes(userId, deletes)

            store.markRecentlyDeleted(listOf(id))
            rebuild()
            return true
        }
    }

    /**
     * Run a learning-store mutation and diff before/after around it. All newly
     * upserted entries are recorded; any entry that disappeared becomes a
     * pending tombstone. Returns null if the mutation returned null or
     * nothing changed.
     */
    fun <T> applyLearning(mutate: (UserDictionary) -> T?): T? {
        synchronized(lock) {
            val beforeById = _dictionary.value.associateBy { it.id.value }
            val working = UserDictionary(_dictionary.value)

            // On null nothing is persisted and the changes made to the working copy are discarded.
            val result = mutate(working) ?: return null

            var changed = false
            val entries = loadPendingEntries(userId)
            val deletes = loadPendingDeletes(userId).toMutableSet()

            val afterIds = working.all.mapTo(HashSet()) { it.id.value }
            for (entry in working.all) {
                // Data-class equality decides what changed, so any field difference, such as a
                // touched lastSeen, records the whole row.
                if (beforeById[entry.id.value] != entry) {
                    entries[entry.id.value] = entry
                    // An upsert cancels any earlier tombstone for the same id.
                    deletes.remove(entry.id.value)
                    changed = true
                }
            }

            val forgotten = mutableListOf<EntryId>()
            for (beforeId in beforeById.keys) {
                // Rows the mutation removed become tombstones and lose any pending upsert.
                if (beforeId !in afterIds) {
                    entries.remove(beforeId)
                    deletes.add(beforeId)
                    forgotten.add(EntryId(beforeId))
                    changed = true
                }
            }

            if (!changed) return null
            savePendingEntries(userId, entries.values.toList())
            savePendingDeletes(userId, deletes)
            if (forgotten.isNotEmpty()) store.markRecentlyDeleted(forgotten)
            rebuild()
            return result
        }
    }

    // ── Sync orchestration ─────────────────────────────────────────────────

    fun pendingEntries(userId: String?): List<DictionaryEntry> =
        synchronized(lock) {
            loadPendingEntries(userId).values.toList()
        }

    fun pendingDeletes(userId: String?): Set<EntryId> =
        synchronized(lock) {
            loadPendingDeletes(userId).map { EntryId(it) }.toSet()
        }

    /**
     * Remove committed edits after a successful cloud write. If the row was
     * edited again during the async gap, leave the newer pending value intact
     * for a later sync pass.
     */
    fun clearCommitted(userId: String?, committedEntries: List<DictionaryEntry>, committedDeletes: Set<EntryId>) = synchronized(lock) {
        if (committedEntries.isNotEmpty()) {
            val entries = loadPendingEntries(userId)
            for (committed in committedEntries) {
                // Only drops the pending row if it still equals what was written; a row edited
                // during the write stays pending.
                if (entries[committed.id.value] == committed) entries.remove(committed.id.value)
            }
            savePendingEntries(userId, entries.values.toList())
        }
        if (committedDeletes.isNotEmpty()) {
            val deletes = loadPendingDeletes(userId)
            val committedIds = committedDeletes.mapTo(HashSet()) { it.value }
            val remaining = deletes - committedIds
            savePendingDeletes(userId, remaining)
        }
        // Pending data for another user is not part of the live view, so only the current user
        // needs a rebuild.
        if (userId == this.userId) rebuild()
    }

    /**
     * Clear the pending edits stored for [uid]. If it is the current user,
     * the current user is dropped and the live view is emptied.
     */
    fun wipe(uid: String? = userId) {
        synchronized(lock) {
            prefs.remove(pendingEntriesKey(uid))
            prefs.remove(pendingDeletesKey(uid))
            if (uid == userId) {
                userId = null
                // Empties the live view instead of rebuilding, until start() is called again.
                _dictionary.value = emptyList()
            }
        }
    }

    // ── Internals ──────────────────────────────────────────────────────────

    private fun recordEntry(entry: DictionaryEntry) {
        val entries = loadPendingEntries(userId)
        entries[entry.id.value] = entry
        savePendingEntries(userId, entries.values.toList())

        val deletes = loadPendingDeletes(userId)
        // Only writes when a tombstone exists, so a plain upsert costs one prefs write.
        if (deletes.contains(entry.id.value)) {
            savePendingDeletes(userId, deletes - entry.id.value)
        }
        rebuild()
    }

    /**
     * Build the current in-memory view by layering pending upserts and
     * tombstones onto the live store.
     */
    private fun rebuild() {
        // Starts from the store each time, so the view never keeps pending edits that were cleared
        // or belong to another user.
        val updated = UserDictionary(store.dictionary.all)
        for (entry in loadPendingEntries(userId).values) {
            // Removing first means the pending row goes in fresh, whatever upsert does with an id
            // it already holds.
            updated.remove(entry.id)
            updated.upsert(entry)
        }
        // Tombstones are applied after upserts, so a row that is both pending and deleted stays
        // hidden.
        for (rawId in loadPendingDeletes(userId)) {
            updated.remove(EntryId(rawId))
        }
        _dictionary.value = updated.all
    }

    private fun currentById(id: EntryId): DictionaryEntry? =
        _dictionary.value.firstOrNull { it.id == id }

    // Trims, drops blanks and the canonical itself, and dedupes case-insensitively keeping the
    // first spelling. For "Kotlin" with [" kotlin", "KT", "kt ", ""] the result is ["KT"].
    private fun cleanVariants(variants: List<String>, canonical: String): List<String> {
        val lowercased = canonical.lowercase()
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        for (v in variants) {
            val t = v.trim()
            val l = t.lowercase()
            if (t.isEmpty() || l == lowercased || !seen.add(l)) continue
            out.add(t)
        }
        return out
    }

    // A null uid maps to the "anon" suffix, so anonymous edits are stored apart from any signed-in
    // user's.
    private fun pendingEntriesKey(uid: String?): String =
        "dictionary.pendingEntries.${uid ?: "anon"}"

    private fun pendingDeletesKey(uid: String?): String =
        "dictionary.pendingDeletes.${uid ?: "anon"}"

    private fun loadPendingEntries(uid: String?): LinkedHashMap<String, DictionaryEntry> {
        val raw = prefs.get(pendingEntriesKey(uid)) ?: return linkedMapOf()
        // An unreadable stored value counts as empty, and the next save overwrites it.
        return runCatching {
            val dict = UserDictionary.fromJson(raw)
            val map = LinkedHashMap<String, DictionaryEntry>()
            // A later row with the same id replaces an earlier one; insertion order is otherwise
            // kept.
            for (e in dict.all) map[e.id.value] = e
            map
        }.getOrDefault(linkedMapOf())
    }

    private fun savePendingEntries(uid: String?, entries: List<DictionaryEntry>) {
        prefs.put(pendingEntriesKey(uid), UserDictionary(entries).toJson())
    }

    private fun loadPendingDeletes(uid: String?): Set<String> {
        val raw = prefs.get(pendingDeletesKey(uid)) ?: return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun savePendingDeletes(uid: String?, ids: Set<String>) {
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        prefs.put(pendingDeletesKey(uid), arr.toString())
    }
}
