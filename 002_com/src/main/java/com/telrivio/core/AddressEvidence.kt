/*
 * Finds at most one email address dictated inside a sentence, either typed with an at-sign or
 * spoken as "local at domain", and turns a confident match against enrolled dictionary entries
 * into a cleanup hint. Control runs from promote into scanSpan, which splits the text on
 * whitespace, collects candidates and filters them by corroboration, clause, length and speech-act
 * checks. It then runs through uniqueMatch, which ranks entries via scoreAll and demands both a
 * threshold and a margin. The object holds no mutable state, and localMatches and
 * hasAddressAuthority are standalone predicates usable without a span.
 */
package com.telrivio.core

/**
 * Address evidence: locates one dictated address span, scores it against enrolled
 * address entries, and promotes a cleanup hint for a unique match.
 *
 *   1. `ScanSpan`           — `scanSpan(raw)`
 *   2. authority            — [hasAddressAuthority]
 *   3. local metric         — [localMatches]
 *   4. `Score` + margin     — [scoreAll] / [uniqueMatch]
 *   5. `PromoteHint`        — [promote]
 */
object AddressEvidence {
    /**
     * Fuzzy-local admission caps: primary metaphone keys shorter than
     * [metaphoneKeyCap], at most [maxLocalEdits] edits, and an edit ratio of at most
     * [maxLocalSurfaceDistance].
     */
    const val maxLocalSurfaceDistance: Double = 0.34
    /**
     * Example: parts of 14 characters with 5 edits pass this cap but give 5 / 14 ≈ 0.357, above
     * the 0.34 ratio, so they are still refused.
     */
    const val maxLocalEdits: Int = 5
    /**
     * Both keys must be strictly shorter than this, so a key of 8 or more characters refuses fuzzy
     * admission even when the two keys are equal.
     */
    const val metaphoneKeyCap: Int = 8

    /** Below this length (of the longer local part) matching is exact only. */
    const val minFuzzyLocalLength: Int = 12

    /** Minimum score for a unique match. */
    const val acceptThreshold: Int = 823

    /** Minimum lead of the best score over the runner-up. */
    const val selectionMargin: Int = 60

    /** Upper bound on the hint list size during promotion. */
    const val maxCleanupHints: Int = 12

    /** Most components a local part may collect. */
    const val maxLocalComponents: Int = 3

    /** Length bounds of a word that may extend a local part leftward. */
    const val minExtensionWordLength: Int = 2
    /**
     * Both bounds are inclusive: a word of 2 or 32 characters qualifies, while one of 1 or 33 does
     * not.
     */
    const val maxExtensionWordLength: Int = 32

    /** Most name-cased words a half-fused local part (`name@`) may absorb. */
    const val maxHalfFusedNameTokens: Int = 2

    /**
     * Delivery phrases that, ending right before the local part, corroborate a
     * spoken address.
     */
    val deliveryPhrases: List<List<String>> = listOf(
        listOf("email", "me", "at"), listOf("e-mail", "me", "at"),
        listOf("email", "it", "to", "me", "at"),
        listOf("email", "them", "to", "me", "at"),
        listOf("send", "it", "to", "me", "at"),
        listOf("send", "that", "to", "me", "at"),
        listOf("send", "them", "to", "me", "at"),
        listOf("send", "me", "an", "email", "at"),
        listOf("send", "me", "a", "note", "at"),
        listOf("reach", "me", "at"),
        listOf("contact", "me", "at"),
        listOf("write", "to", "me", "at"),
        listOf("get", "back", "to", "me", "at"),
    )

    // MARK: - Local-part matching

    /**
     * Whether a spoken local part matches an enrolled one: exact equality, or, when
     * [fuzzyAllowed], [fuzzyMetricAdmits].
     */
    fun localMatches(spoken: String, enrolled: String, fuzzyAllowed: Boolean): Boolean {
        // Empty input on either side never matches, even when both sides are empty.
        if (spoken.isEmpty() || enrolled.isEmpty()) return false
        // Equality is case-sensitive as written, and an exact match bypasses the length and
        // phonetic rules entirely.
        if (spoken == enrolled) return true
        // Without fuzzy permission, any difference at all means no match.
        if (!fuzzyAllowed) return false
        return fuzzyMetricAdmits(spoken, enrolled)
    }

    /**
     * Fuzzy admission for differing local parts: long enough, equal non-empty primary
     * metaphone keys under the cap, then the edit and ratio caps.
     */
    fun fuzzyMetricAdmits(spoken: String, enrolled: String): Boolean {
        // Equal strings return false here because exact equality is handled by localMatches; this
        // function judges only differing pairs.
        if (spoken.isEmpty() || enrolled.isEmpty() || spoken == enrolled) return false
        // The longer of the two must reach 12 characters, so two 11-character local parts can only
        // ever match exactly.
        if (maxOf(spoken.length, enrolled.length) < minFuzzyLocalLength) return false
        val ks = Phonetics.doubleMetaphone(spoken).primary
        val ke = Phonetics.doubleMetaphone(enrolled).primary
        // The primary keys must be non-empty and identical; a phonetic mismatch refuses before any
        // edit distance is computed.
        if (ks.isEmpty() || ks != ke) return false
        if (ks.length >= metaphoneKeyCap || ke.length >= metaphoneKeyCap) return false
        // Edit distance is taken on the surface strings, not on the phonetic keys.
        val edits = Phonetics.levenshtein(spoken, enrolled)
        if (edits > maxLocalEdits) return false
        // Worked case: lengths 13 and 12 with 4 edits give 4 / 13 ≈ 0.31, within 0.34, so the pair
        // is admitted.
        return edits.toDouble() / maxOf(spoken.length, enrolled.length) <= maxLocalSurfaceDistance
    }

    /** Manual or pinned entries may match their local part fuzzily. */
    fun allowsFuzzyLocal(entry: DictionaryEntry): Boolean =
        entry.provenance == EntryProvenance.manual || entry.pinnedReplacement

    // MARK: - ScanSpan

    /**
     * Scan a dictated sentence for exactly one address span: a fused `local@domain`
     * token or a spoken `local at domain`. Spoken spans need corroboration; spans that
     * bridge a clause, run past 24 tokens, or are refused by the speech act yield null.
     */
    fun scanSpan(raw: String): Span? {
        // Tokens are whitespace-separated runs that keep their character offsets, so the span text
        // can later be cut straight from raw.
        val tokens = tokenize(raw)
        if (tokens.isEmpty()) return null
        // Lowercased copies stay index-aligned with tokens, and the word-list checks read from
        // this list.
        val lower = tokens.map { it.text.lowercase() }
        var found: Candidate? = null
        for (i in tokens.indices) {
            // Every index is tried; only a token containing an at-sign or a bare "at" can yield a
            // candidate, and any refusal inside candidateAt just skips the index.
            val c = candidateAt(tokens, lower, i) ?: continue
            // More than one candidate is ambiguous.
            if (found != null) return null
            found = c
        }
        // No candidate at all also yields null.
        val c = found ?: return null
        // Spoken spans need corroboration; fused spans carry the `@`.
        if (!c.fusedToLocal && !qualifiesWithoutFusion(c.localTokens, lower, c.localStart) &&
            !recipientSlotIntroduces(lower, c.localStart) && c.localStart != 0
        ) {
            // A spoken span survives if it has a separator word or underscore, a cue word or
            // delivery phrase before it, a recipient slot such as "send it to", or if the local
            // part begins at the first token.
            return null
        }
        // A clause boundary between local and domain closes everything.
        if (bridgesClause(tokens, c.localStart, c.last)) return null
        // The span may hold at most 24 tokens, counted inclusively from the local start through
        // the last domain token; 25 tokens refuses.
        if (c.last - c.localStart + 1 > 24) return null
        // Refuse quoted, negated and conditional contexts on both paths.
        if (speechActRefuses(tokens, lower, c.localStart)) return null
        // makeSpan can still return null when the trimmed text is empty.
        return makeSpan(raw, tokens, c.localStart, c.last, c.components, c.labels)
    }

    // MARK: - SpeechActPolicy

    /** Delivery verbs that may open a recipient slot (`send it to NAME at`). */
    val recipientVerbs: Set<String> = setOf("send", "forward", "email", "shoot", "write")

    /** Recipient verbs that only open the slot with an object before "to". */
    val recipientVerbsRequiringObject: Set<String> = setOf("write")

    /** Objects that may sit between a recipient verb and "to". */
    val recipientObjects: Set<String> = setOf(
        "it", "this", "that", "them", "everything", "anything", "all", "these", "those",
    )

    /** Objects that stop extending the local part leftward. */
    val leftExtensionStopObjects: Set<String> =
        setOf("it", "this", "that", "them")

    /** Words that may be interposed once inside a delivery phrase. */
    val deliveryInterposerWords: Set<String> = setOf("anytime", "directly", "again", "now")

    /** Quote characters tracked by the quotation check. */
    private val quoteScalars =
        setOf('"', '\'', '“', '”', '‘', '’')

    /** Punctuation that, ending a token, ends the sentence that governs the address. */
    private val sentenceTerminators = setOf('.', '!', '?', ';')

    /**
     * Only whitespace splits, so punctuation stays attached to words; "  a  b" yields "a" at
     * offsets 2 to 3 and "b" at 5 to 6, with the end exclusive.
     */
    private fun tokenize(raw: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var idx = 0
        while (idx < raw.length) {
            // Whitespace is skipped before each token starts, so an empty token is never added.
            while (idx < raw.length && raw[idx].isWhitespace()) idx++
            if (idx >= raw.length) break
            val start = idx
            while (idx < raw.length && !raw[idx].isWhitespace()) idx++
            tokens.add(Token(raw.substring(start, idx), start, idx))
        }
        return tokens
    }

    /** Whether a word ends the leftward extension of a local part. */
    fun endsLeftExtension(lowercased: String): Boolean {
        // The word is edge-trimmed first, so a stop word carrying punctuation, such as "at,",
        // still ends the extension.
        val bare = AddressLearning.trimEdges(lowercased)
        // A bare "at" stops extension so an earlier spoken pivot is never swallowed, and recipient
        // verbs and the objects in leftExtensionStopObjects stop it so words like "send" or "it"
        // are never absorbed.
        return bare == "at" || AddressCarrier.cueWords.contains(bare) ||
            AddressCarrier.cueFillerWords.contains(bare) ||
            AddressCarrier.separatorWords[bare] != null || recipientVerbs.contains(bare) ||
            leftExtensionStopObjects.contains(bare)
    }

    /** An ASCII-letters-only word within the extension length bounds. */
    fun isExtensionWord(token: String): Boolean {
        if (token.length < minExtensionWordLength || token.length > maxExtensionWordLength) return false
        // Only characters below code 128 that are letters pass, so digits, hyphens and accented
        // letters all refuse.
        return token.all { it < '\u0080' && it.isLetter() }
    }

    /** An extension word with a capital first letter and the rest all lower or all upper case. */
    fun isNameCased(token: String): Boolean {
        // Example: "Jane" and "JANE" pass, "jane" fails on its first letter, and "McDonald" fails
        // because its remainder mixes cases.
        if (!isExtensionWord(token)) return false
        if (!token[0].isUpperCase()) return false
        val rest = token.drop(1)
        return rest.all { it.isLowerCase() } || rest.all { it.isUpperCase() }
    }

    /**
     * Collect the local part ending at [pivot]: the fused prefix or the token before
     * [pivot], then leftward through separator words and plain extension words, up to
     * [maxLocalComponents] components. A half-fused local only absorbs name-cased words.
     */
    private fun extractLocal(tokens: List<Token>, lower: List<String>, pivot: Int, fusedPrefix: String?): LocalExtent? {
        // Components are gathered right to left and prepended, so the final list reads left to
        // right.
        val components = ArrayList<String>()
        var start: Int
        // With a fused prefix such as "jane@", the prefix is the first component and start stays
        // at the at-token's own index.
        if (!fusedPrefix.isNullOrEmpty()) {
            components.add(normalizedComponent(fusedPrefix) ?: return null)
            start = pivot
        } else {
            val previous = pivot - 1
            // A spoken pivot at index 0 has nothing before it, so there is no candidate.
            if (previous < 0 || tokens[previous].text.isEmpty()) return null
            // A separator word directly before the pivot cannot stand as a local part on its own.
            if (isSeparatorWord(lower[previous])) return null
            components.add(normalizedComponent(tokens[previous].text) ?: return null)
            start = previous
        }
        // halfFused marks the `name@` case; only in that case does the name-casing limit below
        // apply.
        val halfFused = !fusedPrefix.isNullOrEmpty()
        var nameTokensAbsorbed = 0
        // The loop stops once the list holds maxLocalComponents entries, the first component
        // included.
        while (components.size < maxLocalComponents) {
            // Separator path: a separator word at start-1 joins the non-separator word at start-2,
            // and the separator itself is consumed without becoming a component; if "dot" is a
            // separator word, "john dot smith at" grows from one skeleton to two.
            if (start - 2 >= 0 && isSeparatorWord(lower[start - 1]) && !isSeparatorWord(lower[start - 2]) &&
                tokens[start - 2].text.isNotEmpty()
            ) {
                val part = normalizedComponent(tokens[start - 2].text)
                // If the word before the separator normalizes to nothing, the plain path is not
                // tried and the loop breaks.
                if (part != null) {
                    components.add(0, part)
                    start -= 2
                    continue
                }
            } else {
                // Plain path, taken only when no separator pattern sits at start-1.
                val previous = start - 1
                if (previous >= 0) {
                    val text = tokens[previous].text
                    // The word must not be a stop word and must be an ASCII-letter extension word,
                    // so a token with digits or a hyphen ends the extension.
                    if (!endsLeftExtension(lower[previous]) && isExtensionWord(text)) {
                        if (halfFused) {
                            // A half-fused local accepts at most two name-cased words and stops at
                            // the first word that is not name-cased.
                            if (nameTokensAbsorbed >= maxHalfFusedNameTokens || !isNameCased(text)) break
                            nameTokensAbsorbed++
                        }
                        val part = normalizedComponent(text)
                        if (part != null) {
                            components.add(0, part)
                            start = previous
                            continue
                        }
                    }
                }
            }
            // Every path that adds nothing falls through to here and ends the loop.
            break
        }
        // start is the leftmost token absorbed, or the at-token itself for a fused prefix with no
        // extension.
        return LocalExtent(start, components)
    }

    /** The local skeleton of a token, or null unless it is non-empty ASCII alphanumeric. */
    private fun normalizedComponent(token: String): String? {
        // An all-punctuation token trims to empty and is refused before skeletonizing.
        val bare = AddressLearning.trimEdges(token)
        if (bare.isEmpty()) return null
        val part = AddressLearning.localSkeleton(bare)
        // Whatever localSkeleton returns must be non-empty and wholly ASCII letters or digits, or
        // the token is not a component.
        if (part.isEmpty() || !part.all { isAsciiAlphanumeric(it) }) return null
        return part
    }

    private fun candidateAt(tokens: List<Token>, lower: List<String>, i: Int): Candidate? {
        // Any token holding an at-sign takes the fused route, even one with several at-signs;
        // fusedCandidate then refuses it.
        if (tokens[i].text.contains("@")) return fusedCandidate(tokens, lower, i)
        // Otherwise only a word that is exactly "at" after edge trimming can pivot a spoken
        // address.
        if (AddressLearning.trimEdges(lower[i]) != "at") return null
        // The domain is checked before the local part, so an "at" with nothing domain-like after
        // it is dropped without local extraction.
        val found = domainAfter(tokens, lower, i + 1) ?: return null
        val extent = extractLocal(tokens, lower, i, null) ?: return null
        // Local tokens run from the extent start up to, but not including, the "at" pivot.
        val localTokens = tokens.subList(extent.start, i).map { it.text }
        // last comes from the domain's last consumed token, and fusedToLocal is always false for
        // spoken spans.
        return Candidate(extent.start, found.second, localTokens, extent.components, found.first, false)
    }

    /** A token holding exactly one `@`: the domain follows fused or as the next tokens. */
    private fun fusedCandidate(tokens: List<Token>, lower: List<String>, i: Int): Candidate? {
        // The split must give exactly two parts, so "a@b@c" refuses.
        val parts = tokens[i].text.split("@")
        if (parts.size != 2) return null
        val pre = AddressLearning.trimEdges(parts[0])
        val post = AddressLearning.trimEdges(parts[1])
        var lastIndex = i
        val labels: List<String>
        if (post.isNotEmpty()) {
            labels = dottedLabels(post) ?: return null
        } else {
            val found = domainAfter(tokens, lower, i + 1) ?: return null
            labels = found.first
            lastIndex = found.second
        }
        // An empty prefix, as in a lone "@example.com", makes extractLocal use the preceding token
        // as in the spoken case.
        val extent = extractLocal(tokens, lower, i, if (pre.isEmpty()) null else pre) ?: return null
        val before = if (extent.start < i) tokens.subList(extent.start, i).map { it.text } else emptyList()
        // The trimmed prefix goes after any absorbed words, so localTokens keep reading order.
        val localTokens = before + (if (pre.isEmpty()) emptyList() else listOf(pre))
        // fusedToLocal is true only when text stood before the at-sign, which lets scanSpan skip
        // the corroboration check.
        return Candidate(extent.start, lastIndex, localTokens, extent.components, labels, pre.isNotEmpty())
    }

    /**
     * Whether the address stands in a quotation, or a negation or conditional word
     * precedes it within the same sentence.
     */
    private fun speechActRefuses(tokens: List<Token>, lower: List<String>, localStart: Int): Boolean {
        // Quotation is checked first over the whole prefix, then a backward walk looks for
        // negation or conditional words.
        if (quotationRefuses(tokens, localStart)) return true
        for (i in localStart - 1 downTo 0) {
            // The walk stops at the nearest earlier sentence end, so "Never mind. Email me at ..."
            // is not refused by "never".
            if (endsGoverningSentence(tokens[i].text)) return false
            // Trimming lets tokens such as "don't," or "(if" match the word sets.
            val bare = AddressLearning.trimEdges(lower[i])
            if (bare in negationWords || bare in conditionalWords) return true
        }
        return false
    }

    /** Whether the token's trailing punctuation, before any alphanumeric, ends a sentence. */
    private fun endsGoverningSentence(token: String): Boolean {
        // Scans backward over trailing punctuation: "done.)" skips ')' and hits '.', returning
        // true, while "e.g" stops at 'g' and returns false.
        for (end in token.length downTo 1) {
            val c = token[end - 1]
            if (c in sentenceTerminators) return true
            if (isAsciiAlphanumeric(c)) return false
        }
        // A token with no letter, digit or terminator also returns false.
        return false
    }

    /**
     * Track quote depth through the edge punctuation of the tokens before the local
     * part and the leading edge of the local token; an open quote or an unmatched
     * closer refuses.
     */
    private fun quotationRefuses(tokens: List<Token>, localStart: Int): Boolean {
        // Separate depth counters for double and single quotes; a closer with nothing open sets
        // the flag for good.
        var doubleDepth = 0
        var singleDepth = 0
        var sawUnmatchedCloser = false

        // Straight quotes take their role from position, with leading ones opening and trailing
        // ones closing; curly quotes take it from their shape, so a left curly quote opens even at
        // a token's end.
        fun mark(c: Char, opening: Boolean) {
            when (c) {
                '"' -> {
                    if (opening) {
                        doubleDepth++
                    } else if (doubleDepth > 0) {
                        doubleDepth--
                    } else {
                        sawUnmatchedCloser = true
                    }
                }
                '\'' -> {
                    if (opening) {
                        singleDepth++
                    } else if (singleDepth > 0) {
                        singleDepth--
                    } else {
                        sawUnmatchedCloser = true
                    }
                }
                '‘' -> singleDepth++
                '’' -> {
                    if (singleDepth > 0) {
                        singleDepth--
                    } else {
                        sawUnmatchedCloser = true
                    }
                }
                '“' -> doubleDepth++
                '”' -> {
                    if (doubleDepth > 0) {
                        doubleDepth--
                    } else {
                        sawUnmatchedCloser = true
                    }
                }
                else -> {}
            }
        }

        fun apply(token: String, leadingOnly: Boolean) {
            var lead = 0
            // lead counts the leading non-alphanumeric characters, and only the quote characters
            // among them are marked as openers.
            while (lead < token.length && !isAsciiAlphanumeric(token[lead])) lead++
            for (k in 0 until lead) {
                if (token[k] in quoteScalars) mark(token[k], true)
            }
            // For the local token only the leading edge is read, so quotes after the local part do
            // not affect the verdict.
            if (leadingOnly) return
            var trail = token.length
            // trail never passes lead, so an all-punctuation token is read only once, as openers;
            // apostrophes between letters, as in "don't", are never read.
            while (trail > lead && !isAsciiAlphanumeric(token[trail - 1])) trail--
            for (k in trail until token.length) {
                if (token[k] in quoteScalars) mark(token[k], false)
            }
        }

        // Example: a prefix `"hi" reach me at` ends with both depths at zero, but `He said "email
        // me at` leaves double depth 1, so the span is refused.
        for (i in 0 until localStart) apply(tokens[i].text, false)
        apply(tokens[localStart].text, true)
        return doubleDepth > 0 || singleDepth > 0 || sawUnmatchedCloser
    }

    // MARK: - Score

    /**
     * Score the span against every address entry with [hasAddressAuthority], best
     * first, ties ordered by canonical.
     */
    fun scoreAll(span: Span, entries: List<DictionaryEntry>): List<Scored> {
        val out = ArrayList<Scored>()
        for (entry in entries) {
            // Entries must look like addresses and carry address authority, and a null from
            // parseBareAddress still drops the entry.
            if (!entry.canonical.contains("@") || !hasAddressAuthority(entry)) continue
            val address = AddressLearning.parseBareAddress(entry.canonical) ?: continue
            // Prefer the enrolled address's own local components; fall back to its skeleton.
            val email = AddressCarrier.parseEnrolledEmail(entry.canonical)
            // When parseEnrolledEmail returns null, the bare skeleton serves as the only enrolled
            // component.
            val enrolledComponents = email?.localComponents ?: listOf(address.localSkeleton)
            val breakdown = AddressMatch.score(
                AddressMatch.Local(span.localComponents),
                AddressMatch.Domain(span.domainLabels),
                AddressMatch.Local(enrolledComponents),
                AddressMatch.Domain(address.domainLabels),
            )
            // Only the breakdown's total is kept.
            out.add(Scored(entry.canonical, breakdown.total))
        }
        // Highest score first, with equal scores ordered by canonical ascending, so the runner-up
        // is deterministic.
        out.sortWith(compareByDescending<Scored> { it.score }.thenBy { it.canonical })
        return out
    }

    /**
     * The entry whose score reaches [acceptThreshold] and leads the runner-up by at
     * least [selectionMargin], or null.
     */
    fun uniqueMatch(span: Span, entries: List<DictionaryEntry>): DictionaryEntry? {
        val scored = scoreAll(span, entries)
        // No scorable entry means no match.
        val winner = scored.firstOrNull() ?: return null
        if (winner.score < acceptThreshold) return null
        // Worked margin: scores 900 and 850 differ by 50, under 60, so null; 900 and 830 differ by
        // 70 and the first wins. A single scored entry needs only the threshold.
        if (scored.size > 1 && winner.score - scored[1].score < selectionMargin) return null
        // The winner is mapped back by canonical, so among entries sharing a canonical the first
        // in list order is returned.
        return entries.firstOrNull { it.canonical == winner.canonical }
    }

    // MARK: - PromoteHint

    /**
     * Promote the unique match for the span in [raw] into [hints]: upgrade an existing
     * hint for the same canonical unless it has alternates, else append while under the
     * cap (at most [maxCleanupHints]), else replace the last plain hint.
     */
    fun promote(hints: List<CleanupHint>, raw: String, entries: List<DictionaryEntry>, cap: Int): List<CleanupHint> {
        // The caller's cap is clamped to 12, so a cap of 20 acts as 12, and a zero or negative cap
        // leaves hints unchanged.
        val cap = minOf(cap, maxCleanupHints)
        if (cap <= 0) return hints
        val span = scanSpan(raw) ?: return hints
        val entry = uniqueMatch(span, entries) ?: return hints
        // Quarantined entries never add or upgrade a hint.
        if (entry.isEdgeTruncationQuarantinedEntry) return hints
        // A span already spelled like the canonical needs no hint.
        if (span.text.lowercase() == entry.canonical.lowercase()) return hints
        val existingIndex =
            hints.indexOfFirst { it.canonical.lowercase() == entry.canonical.lowercase() }
        if (existingIndex >= 0) {
            val existing = hints[existingIndex]
            // Hints with alternates stay as they are.
            if (existing.alternates != null) return hints
            // copy keeps the hint's variants, confusions and policy, rewriting only the heard-near
            // text and trust while clearing alternates and near-exact data.
            val upgraded = existing.copy(
                heardNear = span.text,
                trust = HintTrust.high,
                alternates = null,
                nearExact = null,
            )
            // The input list is left untouched; a copy with the one slot replaced is returned.
            return hints.toMutableList().also { it[existingIndex] = upgraded }
        }
        // New hints carry at most the entry's first three variants.
        val hint = CleanupHint(
            canonical = entry.canonical,
            heardNear = span.text,
            soundsLike = entry.variants.take(3),
            trust = HintTrust.high,
            knownConfusions = entry.topConfusions,
            alternates = null,
            nearExact = null,
            learningPolicy = entry.learningPolicy,
        )
        // Appending happens only while the list is below the clamped cap; the upgrade path above
        // does not consult the cap.
        if (hints.size < cap) return hints + hint
        // Full: replace the last hint without heard-near, alternates or near-exact data.
        val victim = hints.indexOfLast {
            it.heardNear == null && it.alternates == null && it.nearExact == null
        }
        // If every hint carries heard-near, alternates or near-exact data, the new hint is dropped
        // and the input returns unchanged.
        if (victim < 0) return hints
        return hints.toMutableList().also { it[victim] = hint }
    }

    // MARK: - Types

    /**
     * One scanned address span: its trimmed text, the local components joined as the
     * skeleton, the components themselves, and the lowercased domain labels.
     */
    data class Span(
        val text: String,
        val localSkeleton: String,
        val localComponents: List<String>,
        val domainLabels: List<String>,
    ) {
        /**
         * Example: labels ["example", "com"] give "example.com".
         */
        val domain: String get() = domainLabels.joinToString(".")
    }

    /**
     * A canonical with its total score, as built by scoreAll.
     */
    data class Scored(val canonical: String, val score: Int)

    // MARK: - Internals

    private data class Token(val text: String, val start: Int, val end: Int)

    /**
     * localStart and last are inclusive token indices of the whole span; components are skeletons,
     * while localTokens are the token texts used for the corroboration check.
     */
    private data class Candidate(
        val localStart: Int,
        val last: Int,
        val localTokens: List<String>,
        val components: List<String>,
        val labels: List<String>,
        val fusedToLocal: Boolean,
    )

    /**
     * start is the leftmost token index taken into the local part, and components are in reading
     * order.
     */
    private data class LocalExtent(
        val start: Int,
        val components: List<String>,
    )

    /** Words that refuse an address in the same sentence. */
    val negationWords: Set<String> = setOf(
        "not", "never", "cannot", "stop", "avoid", "unable", "without", "nor", "neither",
        "dont", "don't", "doesnt", "doesn't", "didnt", "didn't", "wont", "won't",
        "cant", "can't", "shouldnt", "shouldn't", "wouldnt", "wouldn't",
        "isnt", "isn't", "arent", "aren't",
    )

    /** Counterfactuals do not govern an address. */
    val conditionalWords: Set<String> = setOf(
        "if", "unless", "suppose", "supposing", "imagine", "assuming",
        "hypothetically", "were", "whether",
    )

    /** The span text from [from] through [through], edges trimmed; the skeleton joins [components]. */
    private fun makeSpan(
        raw: String,
        tokens: List<Token>,
        from: Int,
        through: Int,
        components: List<String>,
        labels: List<String>,
    ): Span? {
        /**
         * The slice runs from the first token's start offset to the last token's end offset, so
         * inner whitespace stays as dictated.
         */
        val spanText = raw.substring(tokens[from].start, tokens[through].end)
        /**
         * The slice's edges are trimmed with the same helper used on single tokens, and a slice
         * that trims to nothing yields no span.
         */
        val trimmed = AddressLearning.trimEdges(spanText)
        if (trimmed.isEmpty()) return null
        /**
         * The skeleton concatenates the components with no delimiter, so ["john", "smith"] becomes
         * "johnsmith".
         */
        return Span(trimmed, components.joinToString(""), components, labels)
    }

    /**
     * Corroboration for a spoken span: a separator word or `_` among the local tokens,
     * a cue before it, or a delivery phrase ending at it.
     */
    private fun qualifiesWithoutFusion(localTokens: List<String>, lower: List<String>, pivot: Int): Boolean {
        // A separator word among the local tokens, or any underscore in them, corroborates on its
        // own, as with "jane_doe at example.com".
        val hasSeparator =
            localTokens.any { isSeparatorWord(it.lowercase()) } || localTokens.any { it.contains("_") }
        if (hasSeparator) return true
        // Failing that, a cue word before the local part is tried, then a delivery phrase ending
        // at it.
        if (cueIntroduces(lower, pivot)) return true
        return deliveryPhraseIntroduces(lower, pivot)
    }

    /** A carrier cue word before the local part, with at most four filler words between. */
    private fun cueIntroduces(lower: List<String>, localStart: Int): Boolean {
        var idx = localStart - 1
        var fillers = 0
        // Up to four filler words may be skipped; a fifth filler ends the walk with false.
        while (idx >= 0 && fillers <= 4) {
            // Edge-trimmed like the recipient and speech-act checks, so "email:" still cues.
            val word = AddressLearning.trimEdges(lower[idx])
            if (AddressCarrier.cueWords.contains(word)) return true
            if (AddressCarrier.cueFillerWords.contains(word)) {
                fillers += 1
                idx -= 1
                continue
            }
            // Any word that is neither cue nor filler ends the search.
            return false
        }
        return false
    }

    /**
     * Whether `verb [object] to` directly precedes the local part. Verbs in
     * [recipientVerbsRequiringObject] need the object.
     */
    fun recipientSlotIntroduces(lower: List<String>, localStart: Int): Boolean {
        var idx = localStart - 1
        // "to" must sit directly before the local part.
        if (idx < 0 || AddressLearning.trimEdges(lower[idx]) != "to") return false
        idx -= 1
        if (idx < 0) return false
        // An optional object between the verb and "to".
        var hasObject = false
        // At most one object word is accepted between the verb and "to".
        if (AddressLearning.trimEdges(lower[idx]) in recipientObjects) {
            hasObject = true
            idx -= 1
            if (idx < 0) return false
        }
        val verb = AddressLearning.trimEdges(lower[idx])
        // Delivery verbs only.
        if (verb !in recipientVerbs) return false
        // Example: "send it to jane" and "send to jane" open the slot, "write to jane" does not,
        // and "write it to jane" does.
        return verb !in recipientVerbsRequiringObject || hasObject
    }

    /**
     * A delivery phrase ending at the local token, with at most one interposer word
     * before any of its words after the first.
     */
    private fun deliveryPhraseIntroduces(lower: List<String>, localStart: Int): Boolean {
        // Each phrase is tried plain, then with the interposer before each word after the first,
        // so "reach me directly at jane ..." matches with "directly" before "at".
        return deliveryPhrases.any { phrase ->
            matchesPhrase(phrase, lower, localStart, null) ||
                (1 until phrase.size).any { slot -> matchesPhrase(phrase, lower, localStart, slot) }
        }
    }

    /** Match `phrase` ending at the local token, with an optional interposer word. */
    private fun matchesPhrase(phrase: List<String>, lower: List<String>, localStart: Int, interposerSlot: Int?): Boolean {
        // The match needs one extra word when an interposer slot is given.
        val length = phrase.size + (if (interposerSlot != null) 1 else 0)
        // The whole phrase must fit before the local start, so a phrase longer than the words
        // available fails at once.
        if (length > localStart) return false
        val start = localStart - length
        var idx = start
        for (word in phrase.indices) {
            // The interposer is consumed just before the phrase word at that slot.
            if (interposerSlot != null && word == interposerSlot) {
                if (lower[idx] !in deliveryInterposerWords) return false
                idx += 1
            }
            // Words are compared exactly with the lowercased tokens, without edge trimming, so
            // "me," does not match "me".
            if (lower[idx] != phrase[word]) return false
            idx += 1
        }
        return true
    }

    /** Punctuation that, ending a token inside the span, marks a clause boundary. */
    private val clauseTerminators =
        setOf(
            '.', ',', ';', ':', '!', '?',
        )

    private fun bridgesClause(tokens: List<Token>, from: Int, through: Int): Boolean {
        // A single-token span, such as a fused address, has nothing to bridge.
        if (from >= through) return false
        // The last span token is excluded, so a domain ending in a period does not count; "jane,
        // at example.com" ends "jane," with a comma and is refused.
        return (from until through).any { clauseTerminators.contains(tokens[it].text.lastOrNull()) }
    }

    // MARK: - Primitives

    private fun isSeparatorWord(lowercased: String): Boolean =
        AddressCarrier.separatorWords[AddressLearning.trimEdges(lowercased)] != null

    /**
     * The domain starting at [from]: a dotted token (`example.com`) or spaced
     * `label dot label ...` ending in a valid TLD. Returns the lowercased labels and
     * the last consumed token index.
     */
    private fun domainAfter(tokens: List<Token>, lower: List<String>, from: Int): Pair<List<String>, Int>? {
        // No token after the pivot means no domain.
        if (from >= tokens.size) return null
        val bareDotted = AddressLearning.trimEdges(tokens[from].text)
        // A single dotted token is tried first and consumes only that token.
        dottedLabels(bareDotted)?.let { return it to from }
        val head = AddressLearning.trimEdges(tokens[from].text)
        // Otherwise the first token must itself be a strict label to begin the spaced form.
        if (!isStrictLabel(head)) return null
        val labels = arrayListOf(head.lowercase())
        var idx = from
        // Each "dot" followed by a strict label extends the domain by two tokens; "example dot
        // com" gives ["example", "com"] with idx at the "com" token.
        while (idx + 2 < tokens.size && AddressLearning.trimEdges(lower[idx + 1]) == "dot" && isStrictLabel(AddressLearning.trimEdges(tokens[idx + 2].text))) {
            labels.add(AddressLearning.trimEdges(tokens[idx + 2].text).lowercase())
            idx += 2
        }
        // A bare host without a second label never qualifies.
        if (labels.size < 2 || !AddressCarrier.isValidTLD(labels.last())) return null
        return labels to idx
    }

    /**
     * A dotted domain token as lowercased labels, or null: at least two strict labels,
     * the last a valid top-level domain.
     */
    private fun dottedLabels(token: String): List<String>? {
        // A token without a dot is left to the spaced form.
        if (!token.contains(".")) return null
        val labels = token.split(".")
        // Empty labels, as in "a..com", fail the strict-label test.
        if (labels.size < 2 || !labels.all { isStrictLabel(it) }) return null
        if (!AddressCarrier.isValidTLD(labels.last())) return null
        // Labels are lowercased only after validation.
        return labels.map { it.lowercase() }
    }

    private fun isStrictLabel(label: String): Boolean {
        // A label holds 1 to 63 characters, the DNS label length limit.
        if (label.isEmpty() || label.length > 63) return false
        if (!label.all { isAsciiAlphanumeric(it) || it == '-' }) return false
        // Hyphens may appear only inside a label: "-ab" and "ab-" fail, while "a-b" passes.
        return isAsciiAlphanumeric(label.first()) && isAsciiAlphanumeric(label.last())
    }

    /**
     * The code test below 128 excludes non-ASCII letters and digits.
     */
    private fun isAsciiAlphanumeric(c: Char): Boolean =
        c.code < 128 && c.isLetterOrDigit()

    // MARK: - Address authority

    /**
     * Whether an entry may take part in address scoring: declared (manual or pinned)
     * or earned through `addr:` authority events net of reverts (at most 6 counted),
     * and never for a risky versioned automatic entry.
     */
    fun hasAddressAuthority(entry: DictionaryEntry): Boolean {
        // Declared authority uses the same test as allowsFuzzyLocal.
        val declared = entry.provenance == EntryProvenance.manual || entry.pinnedReplacement
        // Reverts are capped at 6 before subtracting: 3 addr events and 2 reverts net 1 and earn
        // authority, and 10 reverts count as 6, so 7 events still earn it.
        val earned = addressAuthorityEvents(entry) - minOf(entry.reverts, 6) >= 1
        // Even a declared entry is excluded when isRiskyVersionedAutomaticEntry holds.
        return (declared || earned) && !entry.isRiskyVersionedAutomaticEntry
    }

    /**
     * A null event list counts as zero, and only events whose text begins with "addr:" are
     * counted.
     */
    private fun addressAuthorityEvents(entry: DictionaryEntry): Int =
        (entry.authorityEvents ?: emptyList()).count { it.startsWith("addr:") }
}
