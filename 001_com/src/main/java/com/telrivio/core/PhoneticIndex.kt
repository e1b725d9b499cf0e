package com.telrivio.core

import java.util.HashMap
import java.util.HashSet

/**
 * Precomputed retrieval index over the dictionary (canonical + variants). Entry index i in [canonicals] corresponds to
 * entry i of the entries the index was built from. Buckets map Double-Metaphone key → entry indices and 3-gram → entry
 * indices, so only a small candidate set has to be scored per span.
 */
class PhoneticIndex(
    val fingerprint: Long,
    val canonicals: List<String>,
    val surfaces: List<List<String>>,
    val surfacePrimaries: List<List<String>>,
    /** First entry index per canonical. */
    val firstIndexByCanonical: Map<String, Int>,
    private val keyBuckets: Map<String, List<Int>>,
    private val gramBuckets: Map<String, List<Int>>,
) {
    /** Sorted union of entry indices whose surface shares a phonetic key or a gram with this span. */
    fun candidateIndices(spanKey: DoubleMetaphone, spanGrams: Set<String>): List<Int> {
        // The sorted set merges indices that appear in several buckets, so each candidate is
        // scored once and the result is in ascending order.
        val union = sortedSetOf<Int>()
        if (spanKey.primary.isNotEmpty()) keyBuckets[spanKey.primary]?.let(union::addAll)
        if (spanKey.alternate.isNotEmpty()) keyBuckets[spanKey.alternate]?.let(union::addAll)
        for (g in spanGrams) gramBuckets[g]?.let(union::addAll)
        return union.toList()
    }

    companion object {
        fun build(entries: List<DictionaryEntry>, fingerprint: Long): PhoneticIndex {
            val canonicals = ArrayList<String>(entries.size)
            val allSurfaces = ArrayList<List<String>>(entries.size)
            val allPrimaries = ArrayList<List<String>>(entries.size)
            val firstIndex = HashMap<String, Int>()
            val keyBuckets = HashMap<String, MutableList<Int>>()
            val gramBuckets = HashMap<String, MutableList<Int>>()
            entries.forEachIndexed { i, e ->
                val surfaces = (listOf(e.canonical) + e.variants).filter { it.isNotEmpty() }
                val primaries = ArrayList<String>(surfaces.size)
                // Sets make each index go into a bucket at most once per entry, even when several
                // surfaces share a key or gram.
                val keys = HashSet<String>()
                val grams = HashSet<String>()
                for (s in surfaces) {
                    val k = Phonetics.doubleMetaphone(s)
                    primaries.add(k.primary)
                    if (k.primary.isNotEmpty()) keys.add(k.primary)
                    if (k.alternate.isNotEmpty()) keys.add(k.alternate)
                    grams.addAll(DictionaryApplier.grams(s, 3))
                }
                canonicals.add(e.canonical)
                allSurfaces.add(surfaces)
                allPrimaries.add(primaries)
                // When a canonical repeats, the lowest index is kept.
                firstIndex.putIfAbsent(e.canonical, i)
                for (k in keys) keyBuckets.getOrPut(k) { mutableListOf() }.add(i)
                // Indices are added in increasing i, so every bucket list is ascending.
                for (g in grams) gramBuckets.getOrPut(g) { mutableListOf() }.add(i)
            }
            return PhoneticIndex(fingerprint, canonicals, allSurfaces, allPrimaries, firstIndex, keyBuckets, gramBuckets)
        }

        /** FNV-1a style content hash of the dictionary (canonical + variant bytes). */
        fun fingerprint(entries: List<DictionaryEntry>): Long {
            var h = -0x340d631b7bdddcdbL
            fun mix(s: String) {
                // The mask stops negative bytes from sign-extending into the high bits.
                for (b in s.toByteArray(Charsets.UTF_8)) h = (h xor (b.toLong() and 0xffL)) * 0x100000001b3L
                // The 0x1f separator after each string makes ["ab","c"] and ["a","bc"] hash
                // differently.
                h = (h xor 0x1fL) * 0x100000001b3L
            }
            for (e in entries) {
                mix(e.canonical)
                for (v in e.variants) mix(v)
                // The 0x1e separator marks the end of each entry, so moving a variant to the next
                // entry changes the hash.
                h = (h xor 0x1eL) * 0x100000001b3L
            }
            return h xor entries.size.toLong()
        }
    }
}
