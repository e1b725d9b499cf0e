package com.telrivio.core

/// A single dictionary entry. Entries with `provenance == manual`, with
/// `pinnedReplacement`, or with score ≥ 0.6 are enforced.
data class DictionaryEntry(
  val canonical: String,
  val variants: List<String> = emptyList(),
  val pinnedReplacement: Boolean = false,
  val provenance: EntryProvenance = EntryProvenance.manual,
  val score: Double = if (provenance == EntryProvenance.manual) 1.0 else 0.35,
  val confirmations: Int = 0,
  val reverts: Int = 0,
  val createdAt: Double = nowSeconds(),
  val lastSeenAt: Double = nowSeconds(),
  val confusions: List<Confusion>? = null,
  val id: EntryId = EntryId.forTerm(canonical)
) {

  data class Confusion(val heard: String, val count: Int = 1, val lastSeenAt: Double = nowSeconds())

  /// Is this entry enforced (manual, pinned, or scored at least 0.6)?
  val isEnforced: Boolean
    get() = provenance == EntryProvenance.manual || pinnedReplacement || score >= 0.6

  fun recordConfusion(heard: String, now: Double = nowSeconds()): DictionaryEntry {
    val trimmed = heard.trim()
    // Empty, over 40 characters, more than four words, or the canonical itself: ignored, entry
    // unchanged.
    if (trimmed.isEmpty() || trimmed.length > 40) return this
    if (trimmed.split(" ").count { it.isNotEmpty() } > 4) return this
    if (trimmed.lowercase() == canonical.lowercase()) return this

    var list = (confusions ?: emptyList<Confusion>()).toMutableList()
    // Matching ignores case; the first stored spelling is kept.
    val idx = list.indexOfFirst { it.heard.lowercase() == trimmed.lowercase() }
    if (idx >= 0) {
      list[idx] = list[idx].copy(count = list[idx].count + 1, lastSeenAt = now)
    } else {
      list.add(Confusion(heard = trimmed, count = 1, lastSeenAt = now))
    }

    if (list.size > maxStoredConfusions) {
      val variantSet = variants.map { it.lowercase() }.toHashSet()
      list.sortWith { a, b ->
        val aPromoted = if (variantSet.contains(a.heard.lowercase())) 1 else 0
        val bPromoted = if (variantSet.contains(b.heard.lowercase())) 1 else 0
        // Confusions matching a variant rank first, then higher count, then most recent, so
        // trimming drops unmatched, rare, stale ones.
        if (aPromoted != bPromoted) bPromoted - aPromoted // higher promoted first
        else if (a.count != b.count) b.count - a.count
        else (b.lastSeenAt - a.lastSeenAt).let { d -> if (d > 0) 1 else if (d < 0) -1 else 0 }
      }
      // At most six remain; with seven, the lowest-ranked is removed.
      while (list.size > maxStoredConfusions) list.removeAt(list.size - 1)
    }

    return copy(confusions = list)
  }

  val topConfusions: List<String>
    get() = (confusions ?: emptyList<Confusion>())
      .sortedWith { a, b ->
        if (a.count != b.count) b.count - a.count
        else (b.lastSeenAt - a.lastSeenAt).let { d -> if (d > 0) 1 else if (d < 0) -1 else 0 }
      }
      .map { it.heard }

  fun phoneticNormalized(): DictionaryEntry {
    if (provenance != EntryProvenance.learned) return this
    val observed = (confusions ?: emptyList<Confusion>()).map { it.heard.lowercase() }.toHashSet()
    val filtered = variants.filter { observed.contains(it.lowercase()) }
    // Learned entries keep only variants actually heard as confusions and lose their pin; the same
    // entry returns if nothing is dropped and it wasn't pinned.
    if (filtered.size == variants.size && !pinnedReplacement) return this
    return copy(variants = filtered, pinnedReplacement = false)
  }

  companion object {
    const val maxStoredConfusions = 6
  }
}
