/*
 * Holds one immutable dictionary term and the evidence behind it; every update returns a copy, or
 * the same instance when the input is rejected or changes nothing. recordConfusion gathers what
 * the recogniser wrote for the term, and cappedConfusions keeps at most six of those records. The
 * pair checks riskyVersionedPair and edgeTruncationPair read those records to decide whether a
 * learned entry is risky or quarantined, and isEnforced applies the 0.6 score threshold. Snapshot
 * comparison truncates timestamps to milliseconds and compares the score separately with a
 * tolerance.
 */
package com.telrivio.core

/**
 * A dictionary entry: the canonical word, its variants and the recorded recogniser confusions
 * (what the recogniser wrote when the user meant [canonical]). `manual` entries are always
 * enforced; `learned` entries only once pinned or once their `score` reaches 0.6.
 */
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
    val learningPolicy: String? = null,
    /** Recorded recogniser confusions. */
    val confusions: List<Confusion>? = null,
    /** Distinct observation ids, sorted and capped at [MAX_AUTHORITY_EVENTS]. */
    val authorityEvents: List<String>? = null,
    val id: EntryId = EntryId.forTerm(canonical),
) {
    /**
     * One recorded confusion: count starts at 1 when the confusion is first seen and grows by one
     * on each repeat.
     */
    data class Confusion(
        val heard: String,
        val count: Int = 1,
        val lastSeenAt: Double = nowSeconds(),
    )

    /** What the recogniser wrote when the user meant [canonical]; strongest first. */
    val topConfusions: List<String>
        get() = (confusions ?: emptyList())
            .sortedWith(compareByDescending<Confusion> { it.count }.thenByDescending { it.lastSeenAt })
            .map { it.heard }

    /** Enough distinct authority events, with the requirement growing with reverts (up to 6). */
    val hasEarnedAuthority: Boolean
        get() = authorityEvents.orEmpty().size >= minOf(reverts, 6) + 2

    /**
     * Observation-linked reinforcement records an optional distinct id. Identical replay is
     * idempotent; the stored set stays sorted and capped at [MAX_AUTHORITY_EVENTS].
     */
    fun recordingAuthorityEvent(observationId: String): DictionaryEntry {
        // Surrounding whitespace is trimmed before checks, so " a1 " and "a1" are treated as the
        // same observation.
        val id = observationId.trim()
        if (id.isEmpty() || id.length > 64) return this
        // Because the stored list is sorted and then cut to eight, a ninth id only survives if it
        // sorts before one of the current eight; otherwise the copy equals the original.
        val current = authorityEvents.orEmpty()
        if (id in current) return this
        return copy(authorityEvents = cappedAuthorityEvents(current + id))
    }

    /**
     * Record a recogniser confusion — what the recogniser wrote when the user meant
     * [canonical].
     */
    fun recordConfusion(heard: String, now: Double = nowSeconds()): DictionaryEntry {
        val raw = heard.trim()
        // Splits only on the ASCII space, so "foo  bar" counts two words; tabs or other whitespace
        // do not separate words here.
        val wordCount = raw.split(" ").count { it.isNotEmpty() }
        if (raw.isEmpty() || raw.length > 40 || wordCount > 4) return this
        if (raw.lowercase() == canonical.lowercase()) return this  // no self-confusions
        val list = confusions?.toMutableList() ?: mutableListOf()
        // Matching ignores case and keeps the spelling first stored, so recording "KUBE" after
        // "kube" raises the count of "kube" to 2.
        val index = list.indexOfFirst { it.heard.lowercase() == raw.lowercase() }
        if (index >= 0) {
            val entry = list[index]
            list[index] = entry.copy(count = entry.count + 1, lastSeenAt = now)
        } else {
            // A new confusion starts with a count of 1 and the given timestamp.
            list.add(Confusion(heard = raw, lastSeenAt = now))
        }
        // The cap runs on every record, so a fresh count-1 confusion can be dropped at once when
        // six stronger or protected ones already exist.
        return copy(confusions = cappedConfusions(list, canonical, provenance, variants))
    }

    /**
     * Automatic learned entries that carry a learning policy or whose own record proves a
     * versioned confusion. Manual/pinned entries remain explicit user authority rather than
     * inferred automatic proposals.
     */
    val isRiskyVersionedAutomaticEntry: Boolean
        get() = provenance == EntryProvenance.learned && !pinnedReplacement && (
            learningPolicy != null ||
                (confusions ?: emptyList()).any { riskyVersionedPair(canonical, it.heard) }
            )

    /**
     * A learned, unpinned entry without earned authority whose canonical was confused with a
     * longer form that starts or ends with it.
     */
    val isEdgeTruncationQuarantinedEntry: Boolean
        get() = provenance == EntryProvenance.learned && !pinnedReplacement && !hasEarnedAuthority &&
            (confusions ?: emptyList()).any { edgeTruncationPair(canonical, it.heard) }

    /**
     * Keep a risky versioned entry, but clamp its score just below the 0.6 enforcement
     * threshold.
     */
    fun clampedForContextualVersionedLearning(): DictionaryEntry =
        if (isRiskyVersionedAutomaticEntry && score > 0.59) copy(score = 0.59) else this

    /**
     * Drop variants never observed as a real confusion and lift automatic enforcement. Manual
     * entries return unchanged because manual equals explicit user authority.
     */
    fun phoneticNormalized(): DictionaryEntry {
        if (provenance != EntryProvenance.learned) return this
        // Collects the lowercased confusion texts, so variants ["Kube", "kubes"] with only "kube"
        // observed keep just ["Kube"].
        val kept = ((confusions ?: emptyList()).map { it.heard.lowercase() }.toSet())
            .let { observed -> variants.filter { it.lowercase() in observed } }
        // Returns the same instance when no variant is dropped and nothing is pinned; otherwise it
        // also clears the pin.
        if (kept.size == variants.size && !pinnedReplacement) return this
        return copy(variants = kept, pinnedReplacement = false)
    }

    /**
     * A learned entry starts at 0.35, so it stays unenforced until pinned or raised to at least
     * 0.60; a clamped 0.59 also stays below.
     */
    val isEnforced: Boolean
        get() = provenance == EntryProvenance.manual || pinnedReplacement || score >= 0.60

    companion object {
        const val MAX_AUTHORITY_EVENTS = 8
        const val maxStoredConfusions = 6

        /**
         * Deduplicates, sorts lexicographically and keeps the first eight; an empty result becomes
         * null, so the field stays absent rather than an empty list.
         */
        fun cappedAuthorityEvents(events: List<String>): List<String>? =
            events.distinct().sorted().take(MAX_AUTHORITY_EVENTS).takeIf { it.isNotEmpty() }

        internal fun cappedConfusions(
            confusions: List<Confusion>,
            canonical: String,
            provenance: EntryProvenance,
            variants: List<String>,
        ): List<Confusion> {
            // Lists of six or fewer keep their insertion order; sorting happens only when
            // trimming.
            if (confusions.size <= maxStoredConfusions) return confusions
            val protectedVariants = variants.mapTo(mutableSetOf()) { it.lowercase() }
            // Sort priority: risky versioned confusions (learned entries only), then confusions
            // that match a variant, then higher count, then more recent, then UTF-8 byte order.
            return confusions.sortedWith { a, b ->
                val aRisk = provenance == EntryProvenance.learned &&
                    riskyVersionedPair(canonical, a.heard)
                val bRisk = provenance == EntryProvenance.learned &&
                    riskyVersionedPair(canonical, b.heard)
                if (aRisk != bRisk) return@sortedWith if (aRisk) -1 else 1

                val aVariant = protectedVariants.contains(a.heard.lowercase())
                val bVariant = protectedVariants.contains(b.heard.lowercase())
                if (aVariant != bVariant) return@sortedWith if (aVariant) -1 else 1

                if (a.count != b.count) return@sortedWith b.count.compareTo(a.count)
                if (a.lastSeenAt != b.lastSeenAt) return@sortedWith b.lastSeenAt.compareTo(a.lastSeenAt)
                // The final byte-order tie-break makes the kept six deterministic when count and
                // time are equal.
                compareUTF8(a.heard, b.heard)
            }.take(maxStoredConfusions)
        }

        // Unsigned byte-wise comparison of the UTF-8 encodings.
        private fun compareUTF8(a: String, b: String): Int {
            val aBytes = a.toByteArray(Charsets.UTF_8)
            val bBytes = b.toByteArray(Charsets.UTF_8)
            for (index in 0 until minOf(aBytes.size, bBytes.size)) {
                // Bytes are compared as unsigned, so non-ASCII bytes (0x80 and above) sort after
                // ASCII.
                val comparison = aBytes[index].toUByte().compareTo(bBytes[index].toUByte())
                if (comparison != 0) return comparison
            }
            // When one encoding is a prefix of the other, the shorter string sorts first.
            return aBytes.size.compareTo(bBytes.size)
        }

        fun edgeTruncationPair(canonical: String, heard: String): Boolean {
            val base = edgeTruncationCodePoints(canonical)
            val observed = edgeTruncationCodePoints(heard)
            // Both sides must be non-empty single tokens, and identical tokens after lowercasing
            // and trimming do not count.
            if (base.isEmpty() || observed.isEmpty() || base.contentEquals(observed)) return false
            // Only longer heard forms qualify: canonical "kube" with heard "kubectl" matches as a
            // prefix, and "minikube" matches as a suffix.
            if (observed.size <= base.size) return false
            return observed.copyOfRange(0, base.size).contentEquals(base) ||
                observed.copyOfRange(observed.size - base.size, observed.size).contentEquals(base)
        }

        private fun edgeTruncationCodePoints(raw: String): IntArray {
            val value = raw.lowercase()
            // Works on code points rather than UTF-16 chars, so a surrogate pair counts as one
            // element in the length comparison.
            val scalars = value.codePoints().toArray()
            var start = 0
            var end = scalars.size
            while (start < end && scalars[start].isEdgeTruncationWhitespace()) start += 1
            while (end > start && scalars[end - 1].isEdgeTruncationWhitespace()) end -= 1
            // Any whitespace left inside the trimmed value yields an empty array, so multi-word
            // phrases never form a truncation pair.
            return scalars.copyOfRange(start, end).takeIf { candidate ->
                candidate.none { it.isEdgeTruncationWhitespace() }
            } ?: IntArray(0)
        }

        /**
         * This is the same code point set as versionedWhitespace.
         */
        private fun Int.isEdgeTruncationWhitespace(): Boolean =
            this in 0x09..0x0D || this == 0x20 || this == 0x85 || this == 0xA0 || this == 0x1680 ||
                this in 0x2000..0x200A || this == 0x2028 || this == 0x2029 || this == 0x202F ||
                this == 0x205F || this == 0x3000

        /**
         * Example: canonical "Foo 2 pro" and heard "foo 2 max" share anchor and version ignoring
         * case but differ in suffix, so the pair is risky; "foo 3 max" is not.
         */
        fun riskyVersionedPair(canonical: String, heardNear: String): Boolean {
            val correct = versionedTriple(canonical) ?: return false
            val heard = versionedTriple(heardNear) ?: return false
            return correct.anchor.equals(heard.anchor, ignoreCase = true) &&
                correct.version.equals(heard.version, ignoreCase = true) &&
                !correct.suffix.equals(heard.suffix, ignoreCase = true)
        }

        private fun versionedTriple(value: String): VersionedTriple? {
            // Splits on runs of Unicode whitespace and drops empty pieces, so leading or trailing
            // spaces do not create tokens.
            val tokens = value.split(versionedWhitespace).filter { it.isNotEmpty() }
            // Three-token form: anchor, version and suffix as separate words, as in "Foo v2.1
            // pro".
            if (tokens.size == 3) {
                val anchor = tokens[0]
                if (!anchor.matches(versionedAnchor)) return null
                if (!tokens[1].matches(versionToken)) return null
                if (!tokens[2].matches(versionedSuffix)) return null
                return VersionedTriple(anchor, tokens[1], tokens[2])
            }
            // Two-token form: the first token must join anchor and version with '-', '_' or '/',
            // as in "foo-bar-2 pro".
            if (tokens.size != 2 || !tokens[1].matches(versionedSuffix)) return null
            // Scans from the right, so the last separator is tried first: "foo-bar-2" gives anchor
            // "foo-bar" and version "2". Stopping at index 1 keeps the anchor non-empty.
            for (i in tokens[0].lastIndex downTo 1) {
                if (tokens[0][i] !in listOf('-', '_', '/')) continue
                val anchor = tokens[0].substring(0, i)
                val version = tokens[0].substring(i + 1)
                if (anchor.matches(versionedAnchor) && version.matches(versionToken)) {
                    return VersionedTriple(anchor, version, tokens[1])
                }
            }
            return null
        }

        private val versionedAnchor = Regex("[A-Za-z][A-Za-z0-9+._-]*")
        private val versionToken = Regex("[vV]?\\d+(?:\\.\\d+)*")
        private val versionedSuffix = Regex("[A-Za-z][A-Za-z'-]*")
        // Unicode White_Space code points, not Java's ASCII-oriented `\s`.
        private val versionedWhitespace = Regex(
            "[\\u0009-\\u000D\\u0020\\u0085\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000]+",
        )

        /**
         * Truncates toward zero to whole milliseconds: 12.3456 becomes 12345 and then 12.345.
         */
        private fun wireTimestamp(epochSeconds: Double): Double = (epochSeconds * 1_000).toLong() / 1_000.0

        /**
         * Both sides take the snapshot's score here, so only the tolerance check outside decides
         * score equality while every other field must match exactly.
         */
        private fun wireNormalized(source: DictionaryEntry, score: Double): DictionaryEntry =
            source.copy(
                score = score,
                createdAt = wireTimestamp(source.createdAt),
                lastSeenAt = wireTimestamp(source.lastSeenAt),
                confusions = source.confusions?.map {
                    it.copy(lastSeenAt = wireTimestamp(it.lastSeenAt))
                },
            )
    }

    /**
     * Exact snapshot check: scores within 1e-9 and all other fields equal, with timestamps
     * truncated to milliseconds.
     */
    fun matchesExactCreationSnapshot(snapshot: DictionaryEntry): Boolean =
        kotlin.math.abs(score - snapshot.score) <= 1e-9 &&
            wireNormalized(this, snapshot.score) == wireNormalized(snapshot, snapshot.score)

    /**
     * Parsed parts of a versioned term; every part is compared ignoring case.
     */
    private data class VersionedTriple(val anchor: String, val version: String, val suffix: String)
}
