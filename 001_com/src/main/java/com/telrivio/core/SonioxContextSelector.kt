package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred

/**
 * First-stream Soniox context selection.
 *
 * Explicit caps and tier rules, plus one fixed deterministic tie-break chain:
 * manual tier → score → confirmations →
 * recency → normalized text → UTF-8 bytes → EntryId.
 */
@StabilityInferred(parameters = 1)
object SonioxContextSelector {
    const val SELECTOR_VERSION = 1
    const val UTF8_BYTE_BUDGET = 2_000
    const val TERM_COUNT_BUDGET = 64
    const val MAX_TERM_UTF8_BYTES = 120
    const val MAX_HOMOPHONE_GROUP_SIZE = 6

    data class Selection(
        val terms: List<String>,
        val identity: SonioxFirstStreamContext,
    ) {
        companion object {
            val NONE = Selection(
                terms = emptyList(),
                identity = SonioxFirstStreamContext(
                    mode = SonioxFirstStreamContextMode.NONE,
                    sourceSelectorVersion = SELECTOR_VERSION,
                ),
            )
        }
    }

    fun select(
        dictionary: UserDictionary,
        suppression: SonioxContextSuppression = SonioxContextSuppression(),
    ): Selection {
        data class Ranked(
            val entry: DictionaryEntry,
            val term: String,
            val manualTier: Boolean,
            val normalized: String,
            val canonicalUtf8: ByteArray,
        )

        // 1. Candidate set + tier assignment (safety-only gates).
        val ranked = dictionary.entries.values.mapNotNull { entry ->
            if (!entry.isEnforced) return@mapNotNull null
            if (suppression.isSuppressed(entry.id)) return@mapNotNull null
            val term = sanitizedTerm(entry.canonical) ?: return@mapNotNull null
            Ranked(
                entry = entry,
                term = term,
                manualTier = isManualTier(entry),
                normalized = DictionaryApplier.normalizedSurface(entry.canonical),
                canonicalUtf8 = entry.canonical.toByteArray(Charsets.UTF_8),
            )
        }.sortedWith(Comparator { a, b ->
            when {
                a.manualTier != b.manualTier -> if (a.manualTier) -1 else 1
                a.entry.score != b.entry.score -> -a.entry.score.compareTo(b.entry.score)
                a.entry.confirmations != b.entry.confirmations ->
                    -a.entry.confirmations.compareTo(b.entry.confirmations)
                a.entry.lastSeenAt != b.entry.lastSeenAt ->
                    -a.entry.lastSeenAt.compareTo(b.entry.lastSeenAt)
                // The later keys make the order total, so the result does not depend on dictionary
                // iteration order.
                a.normalized != b.normalized -> a.normalized.compareTo(b.normalized)
                !a.canonicalUtf8.contentEquals(b.canonicalUtf8) ->
                    compareUnsigned(a.canonicalUtf8, b.canonicalUtf8)
                else -> a.entry.id.value.compareTo(b.entry.id.value)
            }
        })

        // 2. Homophone grouping by phonetic key in ranked order;
        //    any oversized group disables the whole context.
        val groupsByKey = LinkedHashMap<String, MutableList<Ranked>>()
        val keyOf = HashMap<EntryId, String>()
        for (candidate in ranked) {
            val key = phoneticKey(candidate.entry.canonical)
            keyOf[candidate.entry.id] = key
            // Entries with an empty key are never grouped and are placed alone.
            if (key.isNotEmpty()) {
                groupsByKey.getOrPut(key) { mutableListOf() }.add(candidate)
            }
        }
        val oversizedKeys = groupsByKey.filterValues { it.size > MAX_HOMOPHONE_GROUP_SIZE }.keys
        // One oversized group disables all context rather than splitting or dropping the group.
        if (oversizedKeys.isNotEmpty()) return Selection.NONE

        // 3. Greedy fill in ranked order; a fully included group stays atomic.
        val selected = mutableListOf<String>()
        var usedBytes = 0
        var truncated = false
        val consumed = HashSet<EntryId>()
        for (candidate in ranked) {
            if (candidate.entry.id in consumed) continue
            val key = keyOf[candidate.entry.id].orEmpty()
            val group = if (key.isNotEmpty()) groupsByKey[key] else null
            // A candidate with homophones pulls in its whole group at its own rank, in ranked
            // order, so lower-ranked members come out adjacent to it rather than at their own
            // positions.
            val units = if (group != null && group.size > 1) group else listOf(candidate)
            val groupTerms = units.map { it.term }
            // Only term bytes are counted; the newline separators used for the fingerprint are not
            // part of the budget.
            val groupBytes = groupTerms.sumOf { it.toByteArray(Charsets.UTF_8).size }
            // For example, 60 terms already selected plus a 5-term group makes 65, over 64, so the
            // whole group is skipped.
            val wouldExceedCount = selected.size + groupTerms.size > TERM_COUNT_BUDGET
            val wouldExceedBytes = usedBytes + groupBytes > UTF8_BYTE_BUDGET
            if (wouldExceedCount || wouldExceedBytes) {
                truncated = true
                // Marking a skipped group consumed stops its members from being added one by one
                // later; the loop still continues so smaller later candidates can fill the
                // remaining budget.
                consumed += units.map { it.entry.id }
                continue
            }
            selected += groupTerms
            usedBytes += groupBytes
            consumed += units.map { it.entry.id }
        }

        // Nothing selected yields the no-context identity with no fingerprint.
        if (selected.isEmpty()) return Selection.NONE
        // The fingerprint binds the final ordered context content.
        val identity = SonioxFirstStreamContext(
            mode = SonioxFirstStreamContextMode.DICTIONARY_TERMS_V2,
            sourceSelectorVersion = SELECTOR_VERSION,
            termCount = selected.size,
            utf8Bytes = usedBytes,
            wasTruncated = truncated,
            contextFingerprint = SonioxRecoveryGate.fingerprint(
                selected.joinToString("\n"),
            ),
        )
        return Selection(terms = selected, identity = identity)
    }

    /** Returns null when the term must be excluded as unsafe. */
    internal fun sanitizedTerm(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        // The byte cap applies after trimming, so surrounding whitespace does not count.
        if (trimmed.toByteArray(Charsets.UTF_8).size > MAX_TERM_UTF8_BYTES) return null
        var index = 0
        while (index < trimmed.length) {
            val codePoint = trimmed.codePointAt(index)
            val type = Character.getType(codePoint)
            val unsafe = codePoint < 0x20 ||
                codePoint == 0x7F ||
                codePoint in 0x80..0x9F ||
                type == Character.CONTROL.toInt() ||
                type == Character.FORMAT.toInt() ||
                type == Character.LINE_SEPARATOR.toInt() ||
                type == Character.PARAGRAPH_SEPARATOR.toInt()
            if (unsafe) return null
            // Supplementary code points take two chars, so the index advances by code point, not
            // by char.
            index += Character.charCount(codePoint)
        }
        return trimmed
    }

    /** Hyphen-joined per-word primaries; empty when any word has no primary code. */
    internal fun phoneticKey(canonical: String): String {
        val words = Tokenizer.words(canonical)
        val primaries = words.map { Phonetics.doubleMetaphone(it).primary }
        return if (primaries.isEmpty() || primaries.any { it.isEmpty() }) "" else primaries.joinToString("-")
    }

    private fun isManualTier(entry: DictionaryEntry): Boolean =
        entry.provenance == EntryProvenance.manual || entry.pinnedReplacement

    private fun compareUnsigned(left: ByteArray, right: ByteArray): Int {
        val limit = minOf(left.size, right.size)
        for (index in 0 until limit) {
            // Kotlin bytes are signed, so masking with 0xFF makes a lead byte such as 0xC3 compare
            // as 195 rather than -61, keeping it after ASCII 0x41 and matching code point order.
            val comparison = (left[index].toInt() and 0xFF).compareTo(right[index].toInt() and 0xFF)
            if (comparison != 0) return comparison
        }
        // When one array is a prefix of the other, the shorter one sorts first.
        return left.size.compareTo(right.size)
    }
}
