/*
 * Keeps personal terms in a mutable map keyed by EntryId and defines how they are merged, pruned
 * and serialized. Local reinforcement goes through upsert, sync from another copy goes through
 * mergeRemote, and edits go through update; each stores its result only after
 * clampedForContextualVersionedLearning. Three pruning passes (forgetStale,
 * dropRetiredAutoLearnings, dropUntrustedJunkEdgeFragments) remove entries and return the ids they
 * dropped. toJson and fromJson round-trip the entries under a root "entries" array, and fromJson
 * also normalizes and clamps every entry it reads.
 */
package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The personal dictionary: an in-memory, mergeable set of personal terms,
 * variants, and learned signal, with JSON coding ([toJson]/[fromJson]).
 */
class UserDictionary(initial: List<DictionaryEntry> = emptyList()) {
    /**
     * associateBy keeps the last entry when initial has duplicate ids; the resulting map keeps
     * insertion order, which later breaks ties in all.
     */
    private val _entries: MutableMap<EntryId, DictionaryEntry> = initial.associateBy { it.id }.toMutableMap()

    /**
     * Returns the live backing map typed as read-only, so callers see later mutations rather than
     * a snapshot.
     */
    val entries: Map<EntryId, DictionaryEntry>
        get() = _entries

    /**
     * Builds a new sorted list on every access, ordered case-insensitively by canonical; the
     * stable sort leaves equal canonicals in map insertion order.
     */
    val all: List<DictionaryEntry>
        get() = _entries.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.canonical })

    operator fun get(id: EntryId): DictionaryEntry? = _entries[id]

    // MARK: Mutation

    /**
     * Insert or reinforce. An existing entry is merged with the new one;
     * explicit entries are manual, reinforcing a learned term keeps it learned.
     */
    fun upsert(entry: DictionaryEntry): DictionaryEntry {
        val existing = _entries[entry.id]
        // A brand-new entry is stored with its own provenance and score, only clamped.
        val merged = if (existing == null) {
            entry.clampedForContextualVersionedLearning()
        } else {
            // Copying from existing keeps its id, canonical, provenance, confirmations, reverts
            // and createdAt; pinning is sticky through OR, and a non-null existing learningPolicy
            // wins over the incoming one.
            var merged = existing.copy(
                variants = mergedVariants(existing.variants, entry.variants, existing.canonical),  // union, dedup'd
                pinnedReplacement = existing.pinnedReplacement || entry.pinnedReplacement,
                score = maxOf(existing.score, entry.score),                                        // keep the stronger score
                lastSeenAt = maxOf(existing.lastSeenAt, entry.lastSeenAt),
                learningPolicy = existing.learningPolicy ?: entry.learningPolicy,
                authorityEvents = DictionaryEntry.cappedAuthorityEvents((existing.authorityEvents ?: emptyList()) + (entry.authorityEvents ?: emptyList())),
            )
            // Automatic entries that have earned authority get at least the
            // trusted score.
            if (merged.provenance != EntryProvenance.manual && !merged.pinnedReplacement && merged.hasEarnedAuthority) {
                // Example: an automatic entry with earned authority at score 0.4 rises to 0.65,
                // while one at 0.8 stays at 0.8.
                merged = merged.copy(score = maxOf(merged.score, 0.65))
            }
            // Manual confirmation promotes a learned term to manual.
            if (existing.provenance == EntryProvenance.learned && entry.provenance == EntryProvenance.manual) {
                // Runs after the authority floor, so a confirmed learned term ends at score 1.0 or
                // higher whatever the floor gave it.
                merged = merged.copy(provenance = EntryProvenance.manual, score = maxOf(merged.score, 1.0))
            }
            // Confusions are merged last because the capping depends on the final canonical,
            // provenance and variants.
            merged = merged.copy(confusions = mergedConfusions(
                existing.confusions,
                entry.confusions,
                merged.canonical,
                merged.provenance,
                merged.variants,
            ))
            // Clamping is the final step so the stored value reflects every adjustment above.
            merged.clampedForContextualVersionedLearning()
        }
        _entries[merged.id] = merged
        return merged
    }

    /**
     * Import a remote copy under explicit conflict rules: the newer entry wins
     * whole-entry; manual anywhere stays manual, counts merge by max and the
     * creation time by min.
     */
    fun mergeRemote(remote: DictionaryEntry) {
        val local = _entries[remote.id]
        if (local == null) {
            _entries[remote.id] = remote.clampedForContextualVersionedLearning()
            return
        }
        // Ties go to remote; the winner supplies canonical, variants, score and pinning whole.
        val newer = if (remote.lastSeenAt >= local.lastSeenAt) remote else local
        // Manual on either side is kept, so a sync can never demote a manual entry.
        val provenance = if (local.provenance == EntryProvenance.manual || remote.provenance == EntryProvenance.manual) EntryProvenance.manual else newer.provenance
        // Counts take the maximum rather than the sum, so importing the same remote twice changes
        // nothing (local 3 and remote 5 confirmations give 5); learningPolicy prefers local
        // regardless of which side is newer.
        var merged = newer.copy(
            provenance = provenance,
            confirmations = maxOf(local.confirmations, remote.confirmations),
            reverts = maxOf(local.reverts, remote.reverts),
            createdAt = minOf(local.createdAt, remote.createdAt),
            lastSeenAt = maxOf(local.lastSeenAt, remote.lastSeenAt),
            learningPolicy = local.learningPolicy ?: remote.learningPolicy,
            authorityEvents = DictionaryEntry.cappedAuthorityEvents((local.authorityEvents ?: emptyList()) + (remote.authorityEvents ?: emptyList())),
        )
        // Same authority floor as in upsert, applied after provenance has been settled.
        if (merged.provenance != EntryProvenance.manual && !merged.pinnedReplacement && merged.hasEarnedAuthority) {
            merged = merged.copy(score = maxOf(merged.score, 0.65))
        }
        // Confusions come from both sides, not just the newer entry.
        merged = merged.copy(confusions = mergedConfusions(local.confusions, remote.confusions, merged.canonical, merged.provenance, merged.variants))
        _entries[remote.id] = merged.clampedForContextualVersionedLearning()
    }

    /** Adds a manual entry. */
    fun addManual(canonical: String, variants: List<String> = emptyList(), pinned: Boolean = false): DictionaryEntry =
        upsert(DictionaryEntry(canonical = canonical, variants = variants, pinnedReplacement = pinned, provenance = EntryProvenance.manual))

    /**
     * Removing an absent id does nothing; the other pruning passes report what they drop, this one
     * does not.
     */
    fun remove(id: EntryId) {
        _entries.remove(id)
    }

    /** Edit an entry in place by id. No-op when the id no longer exists. */
    fun update(id: EntryId, transform: (DictionaryEntry) -> DictionaryEntry) {
        val entry = _entries[id] ?: return
        // The result is stored under the original id whatever id the transformed entry carries.
        _entries[id] = transform(entry).clampedForContextualVersionedLearning()
    }

    // MARK: Decay

    /** Drop non-manual, non-pinned entries whose decayed score has faded to
     * nothing. */
    fun forgetStale(now: Double = nowSeconds()): List<EntryId> {
        // Ids are collected first and removed after the loop, since removing from the map while
        // iterating it would throw.
        val toRemove = mutableListOf<EntryId>()
        for ((id, e) in _entries) {
            if (e.provenance == EntryProvenance.manual || e.pinnedReplacement) continue
            // Elapsed time in days, for example lastSeenAt ten days before now gives 864000 /
            // 86400 = 10.0.
            val days = (now - e.lastSeenAt) / 86400.0
            // The entry is dropped only when Scoring.decayed returns below 0.05.
            if (Scoring.decayed(e.score, days) < 0.05) toRemove.add(id)
        }
        for (id in toRemove) _entries.remove(id)
        return toRemove
    }

    /** Drop learned, unpinned entries whose stored canonical now fails the
     * learning quality gate ([LearningEngine.isWorthLearning]). Never touches
     * manual entries. */
    fun dropRetiredAutoLearnings(): List<EntryId> {
        val removed = mutableListOf<EntryId>()
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        val iterator = _entries.iterator()
        while (iterator.hasNext()) {
            val (id, e) = iterator.next()
            // Only learned, unpinned entries are examined; every other provenance is kept.
            if (e.provenance != EntryProvenance.learned || e.pinnedReplacement) continue
            if (!LearningEngine.isWorthLearning(e.canonical)) {
                iterator.remove()
                removed.add(id)
            }
        }
        return removed
    }

    /**
     * Removes weak learned entries whose canonical is only the start or end of
     * a common word it was heard as.
     */
    fun dropUntrustedJunkEdgeFragments(): List<EntryId> {
        val removed = mutableListOf<EntryId>()
        val iterator = _entries.iterator()
        while (iterator.hasNext()) {
            val (id, e) = iterator.next()
            // All eligibility rules, including provenance, pinning and strength, live in
            // isUntrustedJunkEdgeFragment.
            if (isUntrustedJunkEdgeFragment(e)) {
                iterator.remove()
                removed.add(id)
            }
        }
        return removed
    }

    // MARK: Coding

    /** UTF-8 bytes of [toJson]. */
    fun encoded(): ByteArray = toJson().toByteArray(Charsets.UTF_8)

    fun toJson(): String {
        // Entries are written in the order of all, so output order depends on canonical and not on
        // map order.
        val arr = JSONArray()
        for (e in all) {
            val o = JSONObject().apply {
                put("id", e.id.raw)
                put("canonical", e.canonical)
                put("variants", JSONArray(e.variants))
                put("pinnedReplacement", e.pinnedReplacement)
                put("provenance", e.provenance.name)
                put("score", e.score)
                put("confirmations", e.confirmations)
                put("reverts", e.reverts)
                put("createdAt", e.createdAt)
                put("lastSeenAt", e.lastSeenAt)
                // learningPolicy is omitted when null, authorityEvents when null or empty, and
                // confusions only when null; an empty confusions list is still written.
                e.learningPolicy?.let { put("learningPolicy", it) }
                e.authorityEvents?.takeIf { it.isNotEmpty() }?.let { put("authorityEvents", JSONArray(it)) }
                e.confusions?.let { list ->
                    val ca = JSONArray()
                    for (c in list) ca.put(JSONObject().put("heard", c.heard).put("count", c.count).put("lastSeenAt", c.lastSeenAt))
                    put("confusions", ca)
                }
            }
            arr.put(o)
        }
        // The root object shape matches what fromJson reads back.
        return JSONObject().put("entries", arr).toString()
    }

    /**
     * Deduplicates case-insensitively, keeping the first spelling and existing variants first, and
     * drops any variant equal to the canonical; a=["Foo"], b=["foo","Bar"], canonical "bar" gives
     * ["Foo"].
     */
    private fun mergedVariants(a: List<String>, b: List<String>, canonical: String): List<String> {
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        val canonicalLower = canonical.lowercase()
        for (v in a + b) {
            val key = v.lowercase()
            if (key != canonicalLower && seen.add(key)) out.add(v)
        }
        return out
    }

    /**
     * Map equality ignores insertion order, so two dictionaries holding the same entries are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserDictionary) return false
        return _entries == other._entries
    }

    /**
     * Hashes the same map that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int = _entries.hashCode()

    override fun toString(): String = "UserDictionary(entries=$_entries)"

    companion object {
        fun decode(data: ByteArray): UserDictionary = fromJson(String(data, Charsets.UTF_8))

        fun fromJson(json: String): UserDictionary {
            val root = JSONObject(json)
            // A root without "entries" yields an empty dictionary.
            val arr = root.optJSONArray("entries") ?: JSONArray()
            val entries = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val variantsArr = o.optJSONArray("variants") ?: JSONArray()
                val variants = (0 until variantsArr.length()).map { variantsArr.getString(it) }
                // canonical, provenance, score, createdAt and lastSeenAt are required; org.json
                // throws JSONException when one is missing, which fails the whole decode.
                val canonical = o.getString("canonical")
                // A JSON null, an empty string or the literal text "null" all become a null
                // learningPolicy; blank authority events are dropped before capping.
                DictionaryEntry(
                    canonical = canonical,
                    variants = variants,
                    pinnedReplacement = o.optBoolean("pinnedReplacement", false),
                    provenance = EntryProvenance.fromRaw(o.getString("provenance")),
                    score = o.getDouble("score"),
                    confirmations = o.optInt("confirmations", 0),
                    reverts = o.optInt("reverts", 0),
                    createdAt = o.getDouble("createdAt"),
                    lastSeenAt = o.getDouble("lastSeenAt"),
                    learningPolicy = if (o.isNull("learningPolicy")) null else o.optString("learningPolicy").takeIf { it.isNotEmpty() && it != "null" },
                    authorityEvents = DictionaryEntry.cappedAuthorityEvents(o.optJSONArray("authorityEvents")?.let { a ->
                        buildList { for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotEmpty() }?.let(::add) }
                    } ?: emptyList()),
                    // Rows without an id derive it from the canonical term.
                    id = if (o.has("id")) EntryId(o.getString("id")) else EntryId.forTerm(canonical),
                    confusions = o.optJSONArray("confusions")?.let { ca ->
                        (0 until ca.length()).map { j ->
                            val c = ca.getJSONObject(j)
                            // A confusion without count defaults to 1, while heard and lastSeenAt
                            // are required.
                            DictionaryEntry.Confusion(c.getString("heard"), c.optInt("count", 1), c.getDouble("lastSeenAt"))
                        }
                    },
                ).phoneticNormalized().clampedForContextualVersionedLearning()
            }
            // Rows are already clamped, and the constructor keeps the last of any duplicate ids.
            return UserDictionary(entries)
        }

        /** ASCII whitespace codes: tab, LF, VT, FF, CR and space. */
        private val ASCII_WHITESPACE_CODES = setOf(9, 10, 11, 12, 13, 32)

        /**
         * A weak learned entry whose canonical, as plain ASCII letters, is the
         * prefix or suffix of a longer common word it was heard as.
         */
        internal fun isUntrustedJunkEdgeFragment(e: DictionaryEntry): Boolean {
            // Only learned, unpinned entries can qualify.
            if (e.provenance != EntryProvenance.learned || e.pinnedReplacement) return false
            // Strength exempts an entry: earned authority, a score of 0.6 or more, or more than
            // one confirmation.
            if (e.hasEarnedAuthority || e.score >= 0.6 || e.confirmations > 1) return false

            // The canonical is neither trimmed nor folded, so "Lamage" or " lamage" returns null
            // here and the entry is kept.
            val canonicalBytes = asciiLetterCodes(e.canonical, trimming = false, folding = false) ?: return false
            // A canonical that is itself a common word is never treated as a fragment.
            if (CommonWords.isCommon(asciiString(canonicalBytes))) return false

            return (e.confusions ?: emptyList()).any { confusion ->
                val heardBytes = asciiLetterCodes(confusion.heard, trimming = true, folding = true) ?: return@any false
                // Heard must be strictly longer than the canonical and itself a common word.
                if (heardBytes.size <= canonicalBytes.size || !CommonWords.isCommon(asciiString(heardBytes))) {
                    return@any false
                }
                // A common `prefix+canonical` (e.g. "lamage" inside "malamage")
                // or `canonical+suffix` shape.
                heardBytes.copyOfRange(0, canonicalBytes.size).contentEquals(canonicalBytes) ||
                    heardBytes.copyOfRange(heardBytes.size - canonicalBytes.size, heardBytes.size)
                        .contentEquals(canonicalBytes)
            }
        }

        /**
         * Character codes of [s] when it consists only of lowercase ASCII
         * letters (uppercase ones too, folded, when [folding]); optionally
         * trims ASCII whitespace first. Null when empty or any other character
         * occurs.
         */
        internal fun asciiLetterCodes(s: String, trimming: Boolean, folding: Boolean): IntArray? {
            var start = 0
            var end = s.length
            if (trimming) {
                while (start < end && s[start].code in ASCII_WHITESPACE_CODES) start += 1
                while (end > start && s[end - 1].code in ASCII_WHITESPACE_CODES) end -= 1
            }
            // Empty input, or input that is all whitespace when trimming, gives null.
            if (start == end) return null
            // The IntArray constructor is inline, so the return null below exits asciiLetterCodes
            // itself, not just the initializer.
            return IntArray(end - start) { index ->
                val value = s[start + index].code
                when {
                    value in 97..122 -> value
                    // Adds 32 to map 'A'..'Z' onto 'a'..'z'; "Ab" with folding gives [97, 98], and
                    // without folding it gives null.
                    folding && value in 65..90 -> value + ('a' - 'A')
                    else -> return null
                }
            }
        }

        /**
         * Rebuilds a lowercase string from codes that asciiLetterCodes has already limited to
         * letters.
         */
        private fun asciiString(codes: IntArray): String {
            val sb = StringBuilder(codes.size)
            for (v in codes) sb.append(v.toChar())
            return sb.toString()
        }

        /** Unions confusions by case-insensitive heard text, keeping the
         * highest count and latest time, sorted by count then recency. */
        internal fun mergedConfusions(
            a: List<DictionaryEntry.Confusion>?,
            b: List<DictionaryEntry.Confusion>?,
            canonical: String,
            provenance: EntryProvenance,
            variants: List<String>,
        ): List<DictionaryEntry.Confusion>? {
            // Both sides null stays null, keeping "no confusions" distinct from an empty list; one
            // null side counts as empty.
            if (a == null && b == null) return null
            val out = mutableListOf<DictionaryEntry.Confusion>()
            for (c in (a ?: emptyList()) + (b ?: emptyList())) {
                // A linear search for each item makes the merge quadratic; the first-seen spelling
                // of heard is kept.
                val i = out.indexOfFirst { it.heard.lowercase() == c.heard.lowercase() }
                if (i >= 0) {
                    out[i] = out[i].copy(
                        count = maxOf(out[i].count, c.count),
                        lastSeenAt = maxOf(out[i].lastSeenAt, c.lastSeenAt),
                    )
                } else {
                    out.add(c)
                }
            }
            // Highest count first, with the most recent lastSeenAt breaking ties.
            out.sortWith(compareByDescending<DictionaryEntry.Confusion> { it.count }.thenByDescending { it.lastSeenAt })
            // The sorted list is passed to cappedConfusions along with the canonical, provenance
            // and variants.
            return DictionaryEntry.cappedConfusions(out, canonical, provenance, variants)
        }
    }
}
