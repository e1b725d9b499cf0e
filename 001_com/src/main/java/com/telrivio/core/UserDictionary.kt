package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

class UserDictionary(initial: List<DictionaryEntry> = emptyList()) {
    private val _entries: MutableMap<EntryId, DictionaryEntry> = mutableMapOf()
    /**
     * This exposes the live map, typed read-only, so later changes show through it.
     */
    val entries: Map<EntryId, DictionaryEntry> get() = _entries

    init {
        // When ids are duplicated, the later entry replaces the earlier one.
        initial.forEach { _entries[it.id] = it }
    }

    val all: List<DictionaryEntry>
        get() = _entries.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.canonical })

    operator fun get(id: EntryId) = _entries[id]

    /** Merge an entry; existing data wins on conflicts. Never demotes manual→learned. */
    fun upsert(entry: DictionaryEntry): DictionaryEntry {
        val existing = _entries[entry.id]
        // The existing entry's canonical text, provenance and counters are kept. Only variants,
        // the pin flag, the score, lastSeenAt and confusions take anything from the incoming
        // entry.
        val merged = if (existing != null) existing.copy(
            variants = mergedVariants(existing.variants, entry.variants, existing.canonical),
            pinnedReplacement = existing.pinnedReplacement || entry.pinnedReplacement,
            score = maxOf(existing.score, entry.score),
            lastSeenAt = maxOf(existing.lastSeenAt, entry.lastSeenAt),
            confusions = mergedConfusions(existing.confusions, entry.confusions),
        ) else entry

        // An entry first stored as learned becomes manual once it is added manually again, and its
        // score is raised to at least 1.0. For example, a learned score of 0.4 becomes 1.0, while
        // 1.7 stays 1.7. A manual entry is never turned back into a learned one.
        val final = if (existing != null && existing.provenance == EntryProvenance.learned &&
            entry.provenance == EntryProvenance.manual)
            merged.copy(provenance = EntryProvenance.manual, score = maxOf(merged.score, 1.0))
        else merged

        _entries[final.id] = final
        return final
    }

    /** Field-wise merge of a remote copy of an entry into the local one. */
    fun mergeRemote(remote: DictionaryEntry) {
        val local = _entries[remote.id]
        if (local == null) {
            _entries[remote.id] = remote
            return
        }
        // Ties go to the remote copy. Provenance and the counters are then overridden field by
        // field, so the older side's manual flag and higher counts still survive.
        val winner = if (remote.lastSeenAt >= local.lastSeenAt) remote else local
        _entries[remote.id] = winner.copy(
            provenance = if (local.provenance == EntryProvenance.manual ||
                remote.provenance == EntryProvenance.manual) EntryProvenance.manual
            else winner.provenance,
            confirmations = maxOf(local.confirmations, remote.confirmations),
            reverts = maxOf(local.reverts, remote.reverts),
            createdAt = minOf(local.createdAt, remote.createdAt),
            lastSeenAt = maxOf(local.lastSeenAt, remote.lastSeenAt),
            confusions = mergedConfusions(local.confusions, remote.confusions),
        )
    }

    fun addManual(canonical: String, variants: List<String> = emptyList(),
                  pinned: Boolean = false): DictionaryEntry =
        upsert(DictionaryEntry(canonical = canonical, variants = variants,
            pinnedReplacement = pinned, provenance = EntryProvenance.manual))

    fun remove(id: EntryId) { _entries.remove(id) }

    fun update(id: EntryId, transform: (DictionaryEntry) -> DictionaryEntry) {
        val existing = _entries[id] ?: return
        _entries[id] = transform(existing)
    }

    /** Drop unpinned, non-manual entries whose decayed score fell below the floor.
     *  Manual entries are never forgotten. Returns the ids forgotten. */
    fun forgetStale(now: Double = nowSeconds()): List<EntryId> {
        val cutoff = 0.05
        val toRemove = mutableListOf<EntryId>()
        for ((eid, e) in _entries) {
            if (e.provenance == EntryProvenance.manual || e.pinnedReplacement) continue
            // The age is given to decay in days, so 172800 seconds is 2.0 days.
            val decayed = Scoring.decayed(e.score, (now - e.lastSeenAt) / 86400.0)
            if (decayed < cutoff) toRemove.add(eid)
        }
        // Removal happens after the loop because removing from the map while iterating over it
        // would throw.
        toRemove.forEach { _entries.remove(it) }
        return toRemove
    }

    /** Drop learned entries whose replacement term is no longer considered
     *  learnable. Manual and pinned entries are kept. Returns the ids removed. */
    fun dropRetiredAutoLearnings(): List<EntryId> {
        val removed = mutableListOf<EntryId>()
        val it = _entries.entries.iterator()
        while (it.hasNext()) {
            val (id, e) = it.next()
            if (e.provenance == EntryProvenance.learned && !e.pinnedReplacement &&
                !LearningEngine.isWorthLearning(e.canonical)) {
                // Removing through the iterator avoids a ConcurrentModificationException.
                it.remove(); removed.add(id)
            }
        }
        return removed
    }

    // --- persistence ---
    fun encoded(): ByteArray = toJson().toByteArray()

    fun toJson(): String {
        val arr = JSONArray()
        // Iterating `all` keeps the output order stable, since it is sorted case-insensitively by
        // canonical.
        for (e in all) {
            arr.put(JSONObject().apply {
                put("id", e.id.value)
                put("canonical", e.canonical)
                put("variants", JSONArray(e.variants))
                put("pinnedReplacement", e.pinnedReplacement)
                put("provenance", e.provenance.name)
                put("score", e.score)
                put("confirmations", e.confirmations)
                put("reverts", e.reverts)
                put("createdAt", e.createdAt)
                put("lastSeenAt", e.lastSeenAt)
                // The key is omitted when confusions are null, and decoding then gives null again.
                e.confusions?.let { c ->
                    put("confusions", JSONArray().apply {
                        c.forEach {
                            put(JSONObject().put("heard", it.heard).put("count", it.count)
                                .put("lastSeenAt", it.lastSeenAt))
                        }
                    })
                }
            })
        }
        return JSONObject().put("entries", arr).toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserDictionary) return false
        return _entries == other._entries
    }

    override fun hashCode(): Int = _entries.hashCode()

    override fun toString(): String = "UserDictionary(entries=$_entries)"

    companion object {
        fun decode(data: ByteArray): UserDictionary = fromJson(String(data))

        fun fromJson(json: String): UserDictionary {
            val root = JSONObject(json)
            // A missing "entries" array decodes to an empty dictionary. A missing required field
            // throws a JSONException.
            val arr = root.optJSONArray("entries") ?: JSONArray()
            val entries = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val variantsArr = o.optJSONArray("variants") ?: JSONArray()
                val canonical = o.getString("canonical")
                DictionaryEntry(
                    canonical = canonical,
                    variants = (0 until variantsArr.length()).map { variantsArr.getString(it) },
                    pinnedReplacement = o.optBoolean("pinnedReplacement", false),
                    provenance = EntryProvenance.fromRaw(o.getString("provenance")),
                    score = o.getDouble("score"),
                    confirmations = o.optInt("confirmations", 0),
                    reverts = o.optInt("reverts", 0),
                    createdAt = o.getDouble("createdAt"),
                    lastSeenAt = o.getDouble("lastSeenAt"),
                    confusions = o.optJSONArray("confusions")?.let { ca ->
                        (0 until ca.length()).map { j ->
                            val c = ca.getJSONObject(j)
                            DictionaryEntry.Confusion(c.getString("heard"),
                                c.optInt("count", 1), c.getDouble("lastSeenAt"))
                        }
                    },
                    id = if (o.has("id")) EntryId(o.getString("id")) else EntryId.forTerm(canonical),
                ).phoneticNormalized()
            }
            return UserDictionary(entries)
        }

        internal fun mergedConfusions(
            a: List<DictionaryEntry.Confusion>?,
            b: List<DictionaryEntry.Confusion>?,
        ): List<DictionaryEntry.Confusion>? {
            // The result is null only when both inputs are null. Two empty lists give an empty
            // list.
            if (a == null && b == null) return null
            val map = mutableListOf<DictionaryEntry.Confusion>()
            for (c in (a ?: emptyList()) + (b ?: emptyList())) {
                // Matching ignores case, and the first spelling seen is kept. Earlier lists take
                // precedence over later ones.
                val i = map.indexOfFirst { it.heard.lowercase() == c.heard.lowercase() }
                if (i >= 0) map[i] = map[i].copy(
                    count = maxOf(map[i].count, c.count),
                    lastSeenAt = maxOf(map[i].lastSeenAt, c.lastSeenAt),
                )
                else map.add(c)
            }
            // Entries are ranked by count and then by recency, so the cap keeps the strongest
            // confusions.
            map.sortWith(compareByDescending<DictionaryEntry.Confusion> { it.count }
                .thenByDescending { it.lastSeenAt })
            // No more than 6 confusions are kept.
            while (map.size > 6) map.removeAt(map.size - 1)
            return map
        }
    }

    private fun mergedVariants(a: List<String>, b: List<String>, canonical: String): List<String> {
        val seen = mutableSetOf<String>()
        val out = mutableListOf<String>()
        val canonicalLower = canonical.lowercase()
        for (v in a + b) {
            val key = v.lowercase()
            // A variant equal to the canonical term, ignoring case, is dropped. Duplicates keep
            // their first spelling, in the order of a and then b.
            if (key == canonicalLower) continue
            if (seen.add(key)) out.add(v)
        }
        return out
    }
}
