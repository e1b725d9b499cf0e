/*
 * Chooses which user-dictionary terms to send as recognition context, staying under both a
 * term-count budget and a UTF-8 byte budget. Entries are first filtered and then sorted by
 * compareRanked, so the same dictionary always yields the same order. Each entry is grouped by a
 * double-metaphone key, and a homophone group of two or more is admitted or rejected as a single
 * unit. The returned Selection pairs the chosen terms with an identity that records counts, a
 * truncation flag and a fingerprint of the newline-joined terms.
 */
package com.telrivio.core

object SonioxContextSelector {

    const val SELECTOR_VERSION = 5

    const val UTF8_BYTE_BUDGET = 16_000
    const val TERM_COUNT_BUDGET = 512

    const val HEAVY_NOISE_LEARNED_FLOOR: Double = 1.0

    const val MAX_TERM_UTF8_BYTES = 120

    const val MAX_HOMOPHONE_GROUP_SIZE = 6

    fun select(
        dictionary: UserDictionary,
        suppression: SonioxContextSuppression = SonioxContextSuppression(),
        learnedScoreFloor: Double = 0.0,
        skipTerms: Set<String> = emptySet(),
    ): Selection {
        val eligible = dictionary.entries.values
            .mapNotNull { entry ->
                when {
                    suppression.isSuppressed(entry.id.raw) -> null
                    entry.isEdgeTruncationQuarantinedEntry -> null
                    // Manual-tier entries bypass the score floor; with the default floor of 0.0,
                    // only learned entries with a negative score are dropped here.
                    !isManualTier(entry) && entry.score < learnedScoreFloor -> null
                    else -> sanitizedTerm(entry.canonical)?.let { term ->
                        SonioxContextRanked(
                            entry = entry,
                            term = term,
                            manualTier = isManualTier(entry),
                            normalized = DictionaryApplier.normalizedSurface(entry.canonical),
                            canonicalUtf8 = entry.canonical.toByteArray(Charsets.UTF_8),
                        )
                    }
                }
            }
            .sortedWith { a, b -> compareRanked(a, b) }

        // Insertion-ordered maps follow the ranked order, so each group's members are listed
        // best-first. An entry with an empty key is never placed in a group.
        val membersByKey = LinkedHashMap<String, MutableList<SonioxContextRanked>>()
        val keyOf = LinkedHashMap<EntryId, String>()
        for (ranked in eligible) {
            val key = phoneticKey(ranked.entry.canonical)
            keyOf[ranked.entry.id] = key
            if (key.isNotEmpty()) membersByKey.getOrPut(key) { mutableListOf() }.add(ranked)
        }
        // An oversized homophone group disables dictionary context entirely.
        if (membersByKey.values.any { it.size > MAX_HOMOPHONE_GROUP_SIZE }) return Selection.NONE

        val chosen = mutableListOf<String>()
        var chosenBytes = 0
        val decided = mutableSetOf<EntryId>()
        var truncated = false
        for (ranked in eligible) {
            if (ranked.entry.id in decided) continue
            val key = keyOf[ranked.entry.id].orEmpty()
            // A key held by only one entry yields no group, so that entry is handled on its own.
            val group = membersByKey[key]?.takeIf { key.isNotEmpty() && it.size > 1 }
            // skipTerms only applies to entries outside a group; a skipped term that has
            // homophones is still added along with its group.
            if (group == null && ranked.entry.canonical in skipTerms) {
                decided += ranked.entry.id
                continue
            }
            val members = group ?: listOf(ranked)
            val addedTerms = members.map { it.term }
            val addedBytes = addedTerms.sumOf(::serializedTermCost)
            // A unit that does not fit is rejected whole. For example, with 510 terms chosen, a
            // group of 3 fails the check but a later single term can still fit. Any rejection sets
            // truncated.
            if (
                chosen.size + addedTerms.size <= TERM_COUNT_BUDGET &&
                chosenBytes + addedBytes <= UTF8_BYTE_BUDGET
            ) {
                chosen += addedTerms
                chosenBytes += addedBytes
            } else {
                truncated = true
            }
            // Every member is marked decided, so later members of the same group are not
            // reconsidered.
            decided += members.map { it.entry.id }
        }
        if (chosen.isEmpty()) return Selection.NONE
        val identity = SonioxFirstStreamContext(
            mode = SonioxFirstStreamContextMode.DICTIONARY_TERMS_V2,
            selectorVersion = SELECTOR_VERSION,
            attachedCount = chosen.size,
            utf8Bytes = chosenBytes,
            budgetTruncated = truncated,
            fingerprint = SonioxRecoveryGate.fingerprint(chosen.joinToString("\n")),
        )
        return Selection(chosen, identity)
    }

    data class Selection(
        val terms: List<String>,
        val identity: SonioxFirstStreamContext,
    ) {
        companion object {
            /**
             * Returned when nothing fits or an oversized group disables context.
             */
            val NONE = Selection(
                emptyList(),
                SonioxFirstStreamContext(SonioxFirstStreamContextMode.NONE, SELECTOR_VERSION),
            )
        }
    }

    internal fun sanitizedTerm(raw: String): String? {
        val term = raw.trim()
        // Returns null for an empty term, a term over 120 bytes, or any control, format or
        // separator code point.
        if (term.isEmpty() || term.toByteArray(Charsets.UTF_8).size > MAX_TERM_UTF8_BYTES) return null
        var i = 0
        while (i < term.length) {
            val cp = term.codePointAt(i)
            val type = Character.getType(cp)
            if (
                cp < 0x20 || cp == 0x7F || cp in 0x80..0x9F ||
                type == Character.CONTROL.toInt() ||
                type == Character.FORMAT.toInt() ||
                type == Character.LINE_SEPARATOR.toInt() ||
                type == Character.PARAGRAPH_SEPARATOR.toInt()
            ) return null
            i += Character.charCount(cp)
        }
        return term
    }

    // Empty when the term has no words or any word has no primary code.
    internal fun phoneticKey(canonical: String): String =
        Tokenizer.words(canonical)
            .map { word -> Phonetics.doubleMetaphone(word).primary }
            .takeIf { keys -> keys.isNotEmpty() && keys.none { it.isEmpty() } }
            ?.joinToString("-")
            .orEmpty()

    // UTF-8 size of the term plus quoting overhead and escapes for '"' and '\'.
    internal fun serializedTermCost(term: String): Int {
        // For example, a"b costs 3 + 1 + 2 + 1 = 7, and é costs 3 + 2 = 5.
        var cost = 3
        var i = 0
        while (i < term.length) {
            val cp = term.codePointAt(i)
            cost += when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            if (cp == '"'.code || cp == '\\'.code) cost += 1
            i += Character.charCount(cp)
        }
        return cost
    }

    private fun isManualTier(entry: DictionaryEntry): Boolean =
        entry.provenance == EntryProvenance.manual || entry.pinnedReplacement

    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        val shared = minOf(a.size, b.size)
        for (i in 0 until shared) {
            // Masking with 0xFF treats bytes as 0..255, so multi-byte UTF-8 sorts after ASCII,
            // which matches code point order.
            val compare = (a[i].toInt() and 0xFF).compareTo(b[i].toInt() and 0xFF)
            if (compare != 0) return compare
        }
        // When one array is a prefix of the other, the shorter array sorts first.
        return a.size.compareTo(b.size)
    }

    /**
     * Manual entries come first, then higher score, more confirmations and the more recent
     * lastSeenAt. Ties fall back to the normalized surface, then the raw UTF-8 bytes, and finally
     * the id, so that no two entries compare equal.
     */
    private fun compareRanked(a: SonioxContextRanked, b: SonioxContextRanked): Int =
        when {
            a.manualTier != b.manualTier -> if (a.manualTier) -1 else 1
            a.entry.score != b.entry.score -> -a.entry.score.compareTo(b.entry.score)
            a.entry.confirmations != b.entry.confirmations -> -a.entry.confirmations.compareTo(b.entry.confirmations)
            a.entry.lastSeenAt != b.entry.lastSeenAt -> -a.entry.lastSeenAt.compareTo(b.entry.lastSeenAt)
            a.normalized != b.normalized -> a.normalized.compareTo(b.normalized)
            !a.canonicalUtf8.contentEquals(b.canonicalUtf8) -> compareUnsigned(a.canonicalUtf8, b.canonicalUtf8)
            else -> a.entry.id.compareTo(b.entry.id)
        }
}
