/*
 * Builds and queries an inverted index that narrows which dictionary entries and alias forms get
 * scored for a span. build walks the entries once, filling per-entry lists at matching indices and
 * buckets that map Double Metaphone codes and 3-grams to entry indices, plus a second bucket set
 * over alias forms whose values are positions in allAliasRefs. Each query unions the buckets hit
 * by a span's primary code, alternate code and grams, and relies on sorted sets for deduplication
 * and ascending order. fingerprint is a separate hash of the entries' text and order; build only
 * stores whatever value it is given.
 */
package com.telrivio.core

/**
 * Precomputed acceleration for [DictionaryApplier], laid over the same ordered
 * entries list (parallel arrays, same indices).
 *
 * The lookups below decide **only which entries get scored**; they return
 * candidates in ascending original-entry order.
 */
class PhoneticIndex(
    /** Identity of the entries the index was built for. */
    val fingerprint: Long,
    val canonicals: List<String>,
    /** Per entry: canonical + variants, blanks dropped. */
    val surfaces: List<List<String>>,
    /** Per entry, per surface: Double Metaphone primary. */
    val surfacePrimaries: List<List<String>>,
    /** Duplicate canonicals: the first entry's index is kept. */
    val firstIndexByCanonical: Map<String, Int>,
    private val keyBuckets: Map<String, List<Int>>,
    private val gramBuckets: Map<String, List<Int>>,
    /** Alias form phonetic keys → indices into [allAliasRefs]. */
    private val aliasKeyBuckets: Map<String, List<Int>>,
    private val aliasGramBuckets: Map<String, List<Int>>,
    val allAliasRefs: List<AliasRef>,
    /** Per entry: number of alias forms other than the joined whole. */
    val aliasComponentCounts: List<Int>,
) {
    /**
     * One alias form of entry number entry, with its phonetic codes, 3-grams and provenance; alias
     * buckets refer to it by its position in allAliasRefs.
     */
    class AliasRef(
        val entry: Int,
        val surface: String,
        val primary: String,
        val alternate: String,
        val grams: Set<String>,
        val provenance: HintProvenance,
    )

    /** Candidate entry indices for one span, ascending (== entry order). */
    fun candidateIndices(
        spanKey: DoubleMetaphone,
        spanGrams: Set<String>,
    ): List<Int> = lookup(spanKey, spanGrams, keyBuckets, gramBuckets)

    /**
     * Alias-form candidates for one span: phonetic key hits first, then
     * gram-only hits, each ascending; at most 256.
     */
    fun aliasCandidates(spanKey: DoubleMetaphone, spanGrams: Set<String>): List<AliasRef> {
        val keyHits = sortedSetOf<Int>()
        if (spanKey.primary.isNotEmpty()) aliasKeyBuckets[spanKey.primary]?.let(keyHits::addAll)
        if (spanKey.alternate.isNotEmpty()) aliasKeyBuckets[spanKey.alternate]?.let(keyHits::addAll)
        val gramHits = sortedSetOf<Int>()
        for (g in spanGrams) aliasGramBuckets[g]?.let(gramHits::addAll)
        /**
         * Dropping key hits from the gram set lists each ref once, in the key group. Example: key
         * hits {3, 7} and gram hits {1, 3} give [3, 7, 1].
         */
        gramHits.removeAll(keyHits)
        /**
         * Because key hits come first, the cap of 256 cuts gram-only hits before any phonetic key
         * hit.
         */
        val combined = (keyHits.toList() + gramHits.toList()).take(256)
        return combined.map(allAliasRefs::get)
    }

    /** Returns true iff aliasCandidates would hit its cap of 256 and truncate. */
    fun aliasScanCapBinds(spanKey: DoubleMetaphone, spanGrams: Set<String>): Boolean {
        // This is the same union aliasCandidates builds, without the key-first split. A size above
        // 256 is exactly the case where take(256) drops refs.
        val hits = sortedSetOf<Int>()
        if (spanKey.primary.isNotEmpty()) aliasKeyBuckets[spanKey.primary]?.let(hits::addAll)
        if (spanKey.alternate.isNotEmpty()) aliasKeyBuckets[spanKey.alternate]?.let(hits::addAll)
        for (g in spanGrams) aliasGramBuckets[g]?.let(hits::addAll)
        return hits.size > 256
    }

    val hasAliases: Boolean get() = allAliasRefs.isNotEmpty()

    private fun lookup(
        spanKey: DoubleMetaphone,
        spanGrams: Set<String>,
        keys: Map<String, List<Int>>,
        grams: Map<String, List<Int>>,
    ): List<Int> {
        // A sorted set lists an entry only once even when several codes or grams hit it, and it
        // yields ascending indices, which is entry order.
        val hits = sortedSetOf<Int>()
        // build never stores an empty code as a bucket key, so skipping empty codes here only
        // avoids a lookup that could not match.
        if (spanKey.primary.isNotEmpty()) keys[spanKey.primary]?.let(hits::addAll)
        if (spanKey.alternate.isNotEmpty()) keys[spanKey.alternate]?.let(hits::addAll)
        for (g in spanGrams) grams[g]?.let(hits::addAll)
        return hits.toList()
    }

    companion object {
        fun build(entries: List<DictionaryEntry>, fingerprint: Long): PhoneticIndex {
            val canonicals = ArrayList<String>(entries.size)
            val surfaces = ArrayList<List<String>>(entries.size)
            val surfacePrimaries = ArrayList<List<String>>(entries.size)
            val firstIndexByCanonical = HashMap<String, Int>()
            val keyBuckets = HashMap<String, MutableList<Int>>()
            val gramBuckets = HashMap<String, MutableList<Int>>()
            val aliasComponentCounts = ArrayList<Int>(entries.size)
            val aliasKeyBuckets = HashMap<String, MutableList<Int>>()
            val aliasGramBuckets = HashMap<String, MutableList<Int>>()
            val allAliasRefs = ArrayList<AliasRef>()

            // The index i is shared by canonicals, surfaces, surfacePrimaries and
            // aliasComponentCounts, so all of them stay parallel to entries.
            entries.forEachIndexed { i, e ->
                val s = (listOf(e.canonical) + e.variants).filter(String::isNotEmpty)
                val primaries = ArrayList<String>(s.size)
                val keys = HashSet<String>()
                val grams = HashSet<String>()
                for (t in s) {
                    val k = Phonetics.doubleMetaphone(t)
                    // Every surface records its primary code, even an empty one, so
                    // surfacePrimaries lines up element for element with surfaces.
                    primaries.add(k.primary)
                    if (k.primary.isNotEmpty()) keys.add(k.primary)
                    if (k.alternate.isNotEmpty()) keys.add(k.alternate)
                    grams.addAll(DictionaryApplier.grams(t, 3))
                }
                canonicals.add(e.canonical)
                surfaces.add(s)
                surfacePrimaries.add(primaries)
                // When a canonical repeats, the map keeps the index of its first entry.
                firstIndexByCanonical.putIfAbsent(e.canonical, i)
                // keys and grams are sets, so each entry is added to a bucket only once. Since i
                // only grows, every bucket list stays ascending.
                for (k in keys) keyBuckets.getOrPut(k) { ArrayList() }.add(i)
                for (g in grams) gramBuckets.getOrPut(g) { ArrayList() }.add(i)

                val forms = DictionaryApplier.aliasForms(e.canonical)
                // Every alias form except the joined whole counts as a component.
                val components = forms.count { it.second != HintProvenance.joinedWhole }
                aliasComponentCounts.add(components)
                for ((form, prov) in forms) {
                    val k = Phonetics.doubleMetaphone(form)
                    // The ref's index is the list size taken before it is added, so it equals the
                    // ref's position in allAliasRefs.
                    val refIndex = allAliasRefs.size
                    val ref = AliasRef(i, form, k.primary, k.alternate, DictionaryApplier.grams(form, 3), prov)
                    allAliasRefs.add(ref)
                    if (k.primary.isNotEmpty()) aliasKeyBuckets.getOrPut(k.primary) { ArrayList() }.add(refIndex)
                    // When the alternate code equals the primary, it is skipped so the same ref is
                    // not listed twice in one bucket.
                    if (k.alternate.isNotEmpty() && k.alternate != k.primary) {
                        aliasKeyBuckets.getOrPut(k.alternate) { ArrayList() }.add(refIndex)
                    }
                    // Gram buckets use the grams already stored on the ref, so queries and scoring
                    // see the same set.
                    for (g in ref.grams) aliasGramBuckets.getOrPut(g) { ArrayList() }.add(refIndex)
                }
            }
            return PhoneticIndex(
                fingerprint, canonicals, surfaces, surfacePrimaries,
                firstIndexByCanonical, keyBuckets, gramBuckets,
                aliasKeyBuckets, aliasGramBuckets, allAliasRefs, aliasComponentCounts,
            )
        }

        /**
         * Order-sensitive identity of the entries (FNV-1a over canonical +
         * variants).
         */
        fun fingerprint(entries: List<DictionaryEntry>): Long {
            // This is the starting value of the hash. Long multiplication wraps on overflow, so
            // every step stays modulo 2^64.
            var h = -0x340d631b7bdddcdbL
            fun mix(s: String) {
                for (b in s.toByteArray(Charsets.UTF_8)) {
                    // Masking with 0xff keeps bytes of non-ASCII text from sign-extending into
                    // negative longs.
                    h = (h xor (b.toLong() and 0xffL)) * 0x100000001b3L
                }
                // The separator after each string keeps a string split across fields from hashing
                // like the joined string. For example, variants "ab" and "a","b" give different
                // values.
                h = (h xor 0x1fL) * 0x100000001b3L // field separator
            }
            for (e in entries) {
                mix(e.canonical)
                for (v in e.variants) mix(v)
                h = (h xor 0x1eL) * 0x100000001b3L // entry separator
            }
            // XOR with the entry count folds the list length into the result.
            return h xor entries.size.toLong()
        }
    }
}
