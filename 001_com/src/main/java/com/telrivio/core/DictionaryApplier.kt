package com.telrivio.core

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Shapes the user dictionary for two consumers: phonetic candidate hints for the
 * cleanup model, and a tight ASR bias-term list derived from those same candidates.
 *
 * The phonetic index built from the dictionary is cached and reused while the
 * dictionary's fingerprint is unchanged.
 */
class DictionaryApplier(val maxPromptTerms: Int = 12) {

    private val indexCache = AtomicReference<PhoneticIndex?>(null)

    private fun index(entries: List<DictionaryEntry>): PhoneticIndex {
        val fp = PhoneticIndex.fingerprint(entries)
        // Two callers that miss at the same time may each build an index. Each returned index
        // matches its own fingerprint, and the last set wins.
        indexCache.get()?.let { if (it.fingerprint == fp) return it }
        return PhoneticIndex.build(entries, fp).also { indexCache.set(it) }
    }

    // ─── LLM candidate hints ──────────────────────────────────────────────────

    /**
     * Phonetic candidates for the whole draft, strongest first.
     *
     * Matching runs over windowed word sequences and, when the draft contains fused
     * tokens ("TelegramApp"), also over their sub-words. Hints that compete for the
     * same heard span are collapsed into one hint with alternates, and the result is
     * capped at [maxPromptTerms].
     */
    fun candidateHints(
        draft: String,
        dict: UserDictionary,
        now: Double = nowSeconds(),
    ): List<CleanupHint> {
        // The cap is applied after collapsing, so hints absorbed as alternates do not use up
        // slots.
        return collapseHomophoneConflicts(
            rankedMatches(draft, dict, RelativeGateMode.CORRECTION_RELATIVE, true),
            dict.all,
        ).take(maxPromptTerms)
    }

    // ─── Orthographic candidates ──────────────────────────────────────────────

    /**
     * Orthographic candidates: enforced dictionary terms whose written surface
     * (canonical or a variant) appears in the draft, either exactly or approximately
     * within its token windows by normalized Levenshtein distance (at most
     * [orthoMaxDistance]). No phonetics are consulted. For CJK drafts the windows are
     * character runs instead of word runs. At most one hint per canonical.
     */
    fun orthographicCandidateHints(
        draft: String,
        dict: UserDictionary,
        cjk: Boolean,
    ): List<CleanupHint> {
        val normalizedDraft = orthoNormalize(draft)
        if (normalizedDraft.isEmpty()) return emptyList()
        val entries = dict.all.filter(DictionaryEntry::isEnforced)
        if (entries.isEmpty()) return emptyList()

        val spans = orthoSpans(draft, cjk)
        if (spans.isEmpty()) return emptyList()
        val minSurfaceChars = if (cjk) orthoMinSurfaceCharsCJK else orthoMinSurfaceChars
        val spansByLength = spans.groupBy { it.length }

        val seenCanonicals = HashSet<String>()
        val out = ArrayList<CleanupHint>()

        for (e in entries) {
            val surfaces = (listOf(e.canonical) + e.variants).filter(String::isNotEmpty)
            val matched = surfaces.any { surface ->
                val normSurface = orthoNormalize(surface)
                // Surfaces shorter than the minimum never match, not even exactly. A 2-char
                // surface is excluded unless the draft is CJK.
                normSurface.length >= minSurfaceChars && (
                    // An exact written hit counts as a match.
                    normalizedDraft.contains(normSurface) ||
                        spansByLength.any { (spanLen, bucket) ->
                            val budget = floor(
                                orthoMaxDistance * max(spanLen, normSurface.length)
                            ).toInt()
                            // Levenshtein distance is at least the length difference, so a bucket
                            // whose length differs by more than the budget cannot match. For a
                            // 6-char surface, 9-char spans get budget floor(0.34*9)=3 and are
                            // compared, while 10-char spans (difference 4, budget 3) are skipped.
                            abs(spanLen - normSurface.length) <= budget &&
                                bucket.any { orthoNormalizedDistance(it, normSurface) <= orthoMaxDistance }
                        }
                    )
            }
            // Unmatched entries do not reserve their normalized canonical. A later entry with the
            // same canonical can still contribute a hint if one of its own variants matches.
            if (!matched || !seenCanonicals.add(normalizedSurface(e.canonical))) continue

            out.add(
                CleanupHint(
                    canonical = e.canonical,
                    nearSurface = null,
                    soundsLike = e.variants.take(maxSoundsLike),
                    trust = HintTrust.high,
                    topConfusions = emptyList(),
                    alternates = null,
                    nearExact = null,
                )
            )
            // The cap is reached in dictionary order, not by match strength.
            if (out.size >= 6) break
        }
        return out
    }

    /**
     * How the gate in [rankedMatches] admits candidates:
     *  - [LEGACY_RELATIVE]: below [absoluteFloor], or within [relativeGate] of the best npd
     *    and under [absoluteCeiling].
     *  - [CORRECTION_RELATIVE]: as above, but the reference is the best npd at or above
     *    [absoluteFloor].
     *  - [CEILING_ONLY]: under [absoluteCeiling] only.
     */
    enum class RelativeGateMode {
        LEGACY_RELATIVE,
        CORRECTION_RELATIVE,
        CEILING_ONLY,
    }

    private fun rankedHints(draft: String, dict: UserDictionary, mode: RelativeGateMode): List<CleanupHint> {
        return rankedMatches(draft, dict, mode, false).map { it.first }
    }

    /**
     * [rankedHints] plus the span that won each canonical's npd — callers need the
     * concrete heard span, which [CleanupHint] doesn't always carry.
     */
    private fun rankedMatches(
        draft: String,
        dict: UserDictionary,
        mode: RelativeGateMode,
        expandFusedTokens: Boolean,
    ): List<Pair<CleanupHint, String>> {
        val words = Tokenizer.words(draft)
        if (words.isEmpty()) return emptyList()
        val entries = dict.all
        if (entries.isEmpty()) return emptyList()
        val index = index(entries)

        // Phase 1 — phonetic matching over windowed word sequences.
        val best: MutableMap<String, Match> = HashMap()
        val seenSpans = HashSet<String>()
        scan(seenSpans, index, words, best, prior = emptyMap())
        val phase1Reference = gateReference(mode, best.values.map(Match::npd))
        val kept = ArrayList<Pair<String, Match>>()
        if (best.isNotEmpty()) {
            for ((canon, m) in best) {
                if (!passesGate(mode, m.npd, phase1Reference)) continue
                kept.add(canon to m)
            }
            // Ties on npd are broken by canonical so the order is deterministic.
            kept.sortWith(compareBy({ it.second.npd }, { it.first }))
        }

        // Phase 1b — split-compound sub-words. A fused "TelegramApp" token hides
        // "Telegram" from every span above, so when fused tokens exist, each sub-word
        // is matched as its own span through the index as well. A canonical only
        // enters from this pass when it beats phase 1's score and is not already
        // kept; the gate reference is the smaller of both passes' references.
        if (expandFusedTokens) {
            val expanded = subWordExpandedTokens(words)
            if (expanded != null) {
                val subBest: MutableMap<String, Match> = HashMap()
                // The span set is shared with phase 1, so spans already scored there are skipped.
                // For "open TelegramApp", "open" is not rescored; only new spans such as
                // "Telegram" and "open Telegram" are.
                scan(seenSpans, index, expanded, subBest, prior = best)
                if (subBest.isNotEmpty()) {
                    val subReference = gateReference(mode, subBest.values.map(Match::npd))
                    // The smaller reference gives the tighter gate. With references 0.4 and 0.25,
                    // sub-word candidates pass up to 0.3 (or below 0.2). In CEILING_ONLY both
                    // references are null and are never read.
                    val combinedReference = listOfNotNull(phase1Reference, subReference).minOrNull()
                    val keptCanons = kept.map(Pair<String, *>::first).toHashSet()
                    val subKept = ArrayList<Pair<String, Match>>()
                    for ((canon, m) in subBest) {
                        // A canonical that phase 1 found but its gate rejected can still be
                        // admitted here with a better sub-word score.
                        if (canon in keptCanons) continue
                        if (!passesGate(mode, m.npd, combinedReference)) continue
                        subKept.add(canon to m)
                    }
                    subKept.sortWith(compareBy({ it.second.npd }, { it.first }))
                    // Phase 1b hits are appended after every phase-1 hit, so they rank lower
                    // regardless of their npd.
                    kept.addAll(subKept)
                }
            }
        }

        // Build a hint for every kept canonical, paired with the span that won it.
        val result = ArrayList<Pair<CleanupHint, String>>()
        for ((canon, match) in kept) {
            // With duplicate canonicals, the first entry supplies variants, trust and confusions.
            val e = index.firstIndexByCanonical[canon]?.let(entries::get) ?: continue
            val evidenced = hasDirectionalEvidence(match.span, e)
            // An enforced entry matched very closely but without directional evidence
            // is flagged as near-exact on its span.
            result.add(
                CleanupHint(
                    canonical = canon,
                    nearSurface = if (evidenced) match.span else null,
                    soundsLike = e.variants.take(maxSoundsLike),
                    trust = if (e.isEnforced) HintTrust.high else HintTrust.provisional,
                    topConfusions = e.topConfusions,
                    nearExact =
                        if (e.isEnforced && !evidenced && match.npd <= absoluteFloor) match.span
                        else null,
                ) to match.span,
            )
        }
        return result
    }

    // ─── ASR bias terms ───────────────────────────────────────────────────────

    /**
     * Conservative ASR bias terms for **streaming partial rescoring**.
     *
     * Admit only high-trust candidates that already have lexical support in the
     * partial itself: the canonical or a variant present in the partial, a confusion
     * seen often enough for its window, or a close multi-word match. The cap is
     * [maxASRBiasTerms].
     */
    fun asrBiasTermsForPartial(partial: String, dict: UserDictionary, now: Double = nowSeconds()): List<String> {
        val p = partial.trim()
        if (p.isEmpty()) return emptyList()
        val words = Tokenizer.words(p)
        val windows = biasEvidenceWindows(words)
        val entryFor = firstEntryByCanonical(dict.all)
        // Only the top maxPromptTerms ranked hints are considered. An evidenced candidate ranked
        // below them is dropped even when fewer than maxASRBiasTerms survive the filter.
        val cands = rankedHints(p, dict, RelativeGateMode.LEGACY_RELATIVE)
            .take(maxPromptTerms)
            .filter { hint ->
                if (hint.trust != HintTrust.high) return@filter false
                val e = entryFor[hint.canonical] ?: return@filter false
                hasBiasEvidence(windows, e) || hasMultiWordNearExactBiasEvidence(words, e)
            }
            .take(maxASRBiasTerms)
        // Canonicals only, reversed so the strongest candidate comes last.
        return cands.asReversed().map(CleanupHint::canonical)
    }

    /**
     * Conservative ASR prompt prefix for streaming/partial usage: every term must
     * have concrete lexical dictionary evidence in the partial.
     */
    fun asrPromptForPartial(partial: String, dict: UserDictionary, now: Double = nowSeconds()): String? =
        asrPrompt(asrBiasTermsForPartial(partial, dict, now))

    /**
     * True when every canonical already appears verbatim in the draft's words;
     * false for an empty list.
     */
    fun allBiasTermsVerbatim(canonicals: List<String>, draft: String): Boolean {
        if (canonicals.isEmpty()) return false
        val words = Tokenizer.words(draft)
        return canonicals.all { canon -> canonicalVerbatimPresent(canon, words) }
    }

    fun asrPrompt(canonicals: List<String>): String? {
        // Keeping the tail keeps the strongest terms of a list ordered weakest to strongest, as
        // the bias-term functions return it.
        val terms = canonicals.takeLast(maxPromptTerms)
        if (terms.isEmpty()) return null
        return "$ASR_PROMPT_CARRIER_PREFIX${sentenceList(terms)}."
    }

    /**
     * Conservative ASR bias terms for retranscribing a final draft — the same
     * evidence bar as [asrBiasTermsForPartial] (the canonical's spelling, a variant,
     * a count-backed confusion, or a close multi-word match in the draft), but
     * candidates are gated only by [absoluteCeiling].
     */
    fun asrBiasTermsForDraft(draft: String, dict: UserDictionary, now: Double = nowSeconds()): List<String> {
        val d = draft.trim()
        if (d.isEmpty()) return emptyList()
        val words = Tokenizer.words(d)
        val windows = biasEvidenceWindows(words)
        val entryFor = firstEntryByCanonical(dict.all)
        val cands = rankedHints(d, dict, RelativeGateMode.CEILING_ONLY)
            .filter { it.trust == HintTrust.high }
            .mapNotNull { hint ->
                val e = entryFor[hint.canonical] ?: return@mapNotNull null
                if (hasBiasEvidence(windows, e) || hasMultiWordNearExactBiasEvidence(words, e)) hint else null
            }
            .take(maxASRBiasTerms)
        // Same ordering as asrBiasTermsForPartial.
        return cands.asReversed().map(CleanupHint::canonical)
    }

    fun asrPromptForDraft(draft: String, dict: UserDictionary, now: Double = nowSeconds()): String? =
        asrPrompt(asrBiasTermsForDraft(draft, dict, now))

    /**
     * Speculative terms: high-trust, single-token canonicals that pass the
     * [absoluteCeiling] gate but have no lexical evidence in the draft — exactly the
     * candidates [asrBiasTermsForDraft] drops. One per normalized canonical, at most
     * [maxSpeculativeTerms].
     */
    fun speculativeBiasTerms(draft: String, dict: UserDictionary, now: Double = nowSeconds()): List<SpeculativeTerm> {
        val d = draft.trim()
        if (d.isEmpty()) return emptyList()
        val words = Tokenizer.words(d)
        val windows = biasEvidenceWindows(words)
        val entryFor = firstEntryByCanonical(dict.all)
        val seen = HashSet<String>()
        val out = ArrayList<SpeculativeTerm>()
        // Fused tokens are not expanded here, so every span is a plain word window.
        for ((hint, span) in rankedMatches(d, dict, RelativeGateMode.CEILING_ONLY, false)) {
            if (hint.trust != HintTrust.high) continue
            val e = entryFor[hint.canonical] ?: continue
            // Only single-token canonicals qualify.
            if (Tokenizer.words(e.canonical).size != 1) continue
            if (hasBiasEvidence(windows, e) || hasMultiWordNearExactBiasEvidence(words, e)) continue
            val key = normalizedSurface(e.canonical)
            // Canonicals that differ only in case or punctuation yield a single term.
            if (!seen.add(key)) continue
            out.add(SpeculativeTerm(e.canonical, span))
            if (out.size >= maxSpeculativeTerms) break
        }
        return out
    }

    data class SpeculativeTerm(val canonical: String, val span: String)

    // ─── Matching ─────────────────────────────────────────────────────────────

    private class Match(val npd: Double, val span: String)

    private fun scan(
        seenSpans: HashSet<String>,
        index: PhoneticIndex,
        tokens: List<String>,
        bucket: MutableMap<String, Match>,
        // Scores from an earlier pass: a canonical is recorded only when it beats
        // both its entry in [bucket] and its entry here. Never updated.
        prior: Map<String, Match>,
    ) {
        for (i in tokens.indices) {
            for (n in 1..maxSpanTokens) {
                if (i + n > tokens.size) break
                val span = tokens.subList(i, i + n).joinToString(" ")
                // Overlapping spans recur ("alarm set for", "set for seven") — each
                // distinct span is scored once.
                if (!seenSpans.add(span)) continue
                val spanKey = Phonetics.doubleMetaphone(span)
                val spanGrams = grams(span, 3)
                // Only index entries whose keys or trigrams overlap the span are scored.
                for (ci in index.candidateIndices(spanKey, spanGrams)) {
                    val surfaces = index.surfaces[ci]
                    val primaries = index.surfacePrimaries[ci]
                    // An entry with no surfaces stays at MAX_VALUE and is never recorded, because
                    // the comparison below is strict.
                    var npd = Double.MAX_VALUE
                    for (j in surfaces.indices) {
                        val d = normalizedPhoneticDistance(span, surfaces[j], spanKey.primary, primaries[j])
                        if (d < npd) npd = d
                    }
                    val canon = index.canonicals[ci]
                    // A canonical already in the bucket is compared only against its own bucket
                    // score; the prior score applies only until the first record. In a sub-word
                    // pass this means a canonical scored 0.3 in phase 1 is recorded only at an npd
                    // strictly below 0.3.
                    val floor = bucket[canon]?.npd ?: prior[canon]?.npd ?: Double.MAX_VALUE
                    if (npd < floor) bucket[canon] = Match(npd, span)
                }
            }
        }
    }

    private fun gateReference(mode: RelativeGateMode, npds: Collection<Double>): Double? =
        when (mode) {
            RelativeGateMode.CEILING_ONLY -> null
            RelativeGateMode.LEGACY_RELATIVE -> npds.minOrNull()
            // Matches under the floor are left out of the reference so that a single near-exact
            // hit does not shrink the relative window. With npds 0.0 and 0.3, the legacy reference
            // 0.0 admits only matches below 0.2, while this reference 0.3 admits matches up to
            // 0.36.
            RelativeGateMode.CORRECTION_RELATIVE -> npds.filter { it >= absoluteFloor }.minOrNull()
        }

    private fun passesGate(mode: RelativeGateMode, npd: Double, reference: Double?): Boolean =
        when (mode) {
            RelativeGateMode.CEILING_ONLY -> npd <= absoluteCeiling
            // A match below the floor passes even with a null reference. Otherwise it needs a
            // reference and must be within 1.2 times it and no more than the ceiling. The floor
            // test is strict here.
            RelativeGateMode.LEGACY_RELATIVE, RelativeGateMode.CORRECTION_RELATIVE ->
                npd < absoluteFloor ||
                    (reference != null && npd <= relativeGate * reference && npd <= absoluteCeiling)
        }

    companion object {
        /** Absolute phonetic-distance ceiling for every gate. */
        const val absoluteCeiling = 0.55

        /** Matches closer than this always pass the relative gates. */
        const val absoluteFloor = 0.2

        /** A match passes the relative gate when its npd is within this factor of
         *  the gate reference. */
        const val relativeGate = 1.2

        /** Longest word window scanned for phonetic matches. */
        const val maxSpanTokens = 3

        /** Variants carried on each hint. */
        const val maxSoundsLike = 3

        /** Cap on ASR bias terms. */
        const val maxASRBiasTerms = 6

        /** Cap on speculative terms. */
        const val maxSpeculativeTerms = 3

        const val maxSpecInUnion = 1

        /** Confusion observations needed when the heard span consists only of
         *  common words or contractions. */
        const val commonSpanConfusionMinCount = 2

        /** Longest word window used as bias evidence. */
        const val maxBiasEvidenceWindowTokens = 6

        const val orthoMaxDistance = 0.34
        const val orthoMinSurfaceChars = 3
        const val orthoMinSurfaceCharsCJK = 2
        const val orthoCJKMaxWindowChars = 8

        const val ASR_PROMPT_CARRIER_PREFIX = "The transcript may mention "

        /** NFC-normalized, lowercased, keeping only letters, digits and combining marks. */
        fun orthoNormalize(s: String): String {
            val nfc = Normalizer.normalize(s, Normalizer.Form.NFC).lowercase(Locale.ROOT)
            val sb = StringBuilder(nfc.length)
            for (c in nfc) {
                if (c.isLetterOrDigit() || isCombiningMark(c)) sb.append(c)
            }
            return sb.toString()
        }

        private fun isCombiningMark(c: Char): Boolean =
            when (Character.getType(c)) {
                Character.NON_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt(),
                Character.COMBINING_SPACING_MARK.toInt() -> true
                else -> false
            }

        fun orthoNormalizedDistance(a: String, b: String): Double {
            if (a == b) return 0.0
            val denom = max(a.length, b.length)
            if (denom == 0) return 1.0
            return Phonetics.levenshtein(a, b).toDouble() / denom
        }

        /** Normalized windows of the draft: character runs for CJK, word runs otherwise. */
        fun orthoSpans(draft: String, cjk: Boolean): List<String> {
            val spans = LinkedHashSet<String>()
            if (cjk) {
                val chars = orthoNormalize(draft)
                if (chars.isEmpty()) return emptyList()
                // CJK windows are at most 8 characters, giving up to about eight spans per
                // character.
                val maxLen = min(chars.length, orthoCJKMaxWindowChars)
                for (i in chars.indices) {
                    for (n in 1..maxLen) {
                        if (i + n > chars.length) break
                        spans.add(chars.substring(i, i + n))
                    }
                }
            } else {
                val words = Tokenizer.words(draft)
                if (words.isEmpty()) return emptyList()
                // Word windows span up to four words.
                val maxN = 4
                for (i in words.indices) {
                    for (n in 1..maxN) {
                        if (i + n > words.size) break
                        // Normalization also removes the spaces, so multi-word windows compare
                        // against surfaces that are normalized the same way.
                        val span = orthoNormalize(words.subList(i, i + n).joinToString(" "))
                        if (span.isNotEmpty()) spans.add(span)
                    }
                }
            }
            return spans.toList()
        }

        /**
         * Hints won by the same heard span compete. When a span spells one entry
         * (its owner) and other high-trust entries also claim it by directional
         * evidence or an identical phonetic key, the owner's hint absorbs the others
         * as alternates. Near-exact flags in such spans are cleared.
         */
        fun collapseHomophoneConflicts(
            ranked: List<Pair<CleanupHint, String>>,
            entries: List<DictionaryEntry>,
        ): List<CleanupHint> {
            // With fewer than two hints nothing can compete.
            if (ranked.size < 2) return ranked.map { it.first }
            val entryFor = firstEntryByCanonical(entries)
            val groups = LinkedHashMap<String, MutableList<Int>>()
            ranked.forEachIndexed { i, r ->
                groups.getOrPut(normalizedSurface(r.second)) { ArrayList() }.add(i)
            }
            val removed = HashSet<Int>()
            val mergedAt = HashMap<Int, CleanupHint>()
            val triggeredSpanKeys = HashSet<String>()
            for ((groupKey, idxs) in groups) {
                if (idxs.size < 2) continue
                val owners = ArrayList<Int>()
                val siblings = ArrayList<Int>()
                for (i in idxs) {
                    val (hint, span) = ranked[i]
                    // Provisional hints never take part in a merge and pass through unchanged.
                    if (hint.trust != HintTrust.high) continue
                    val entry = entryFor[hint.canonical] ?: continue
                    val ns = normalizedSurface(span)
                    val isOwner = ns == normalizedSurface(entry.canonical) ||
                        entry.variants.any { normalizedSurface(it) == ns }
                    if (isOwner) {
                        owners.add(i)
                        continue
                    }
                    val spanKey = Phonetics.doubleMetaphone(span).primary
                    if (hasDirectionalEvidence(span, entry) ||
                        (spanKey.isNotEmpty() && spanKey == Phonetics.doubleMetaphone(entry.canonical).primary)
                    ) {
                        siblings.add(i)
                    }
                }
                if (owners.isNotEmpty() && siblings.isNotEmpty()) {
                    // Indices follow ranked order, so the first owner is the strongest. Any other
                    // owners become alternates.
                    val first = owners[0]
                    val (ownerHint, ownerSpan) = ranked[first]
                    val alternates = ArrayList<String>()
                    // Alternates are deduplicated case-insensitively, and the owner's own
                    // canonical is never listed.
                    val seen = hashSetOf(ownerHint.canonical.lowercase(Locale.ROOT))
                    // Sorting keeps alternates in rank order.
                    for (i in (owners.drop(1) + siblings).sorted()) {
                        val canon = ranked[i].first.canonical
                        if (seen.add(canon.lowercase(Locale.ROOT))) alternates.add(canon)
                        removed.add(i)
                    }
                    mergedAt[first] = CleanupHint(
                        canonical = ownerHint.canonical,
                        nearSurface = ownerSpan,
                        soundsLike = ownerHint.soundsLike,
                        trust = HintTrust.high,
                        topConfusions = emptyList(),
                        alternates = alternates,
                        nearExact = null,
                    )
                    triggeredSpanKeys.add(groupKey)
                }
            }
            // When no group merged, the input hints are returned unchanged, including their
            // near-exact flags.
            if (mergedAt.isEmpty()) return ranked.map { it.first }

            val out = ArrayList<CleanupHint>(ranked.size - removed.size)
            for ((i, r) in ranked.withIndex()) {
                if (i in removed) continue
                val merged = mergedAt[i]
                if (merged != null) {
                    out.add(merged)
                    continue
                }
                // Near-exact flags are cleared only in spans whose group merged.
                if (r.first.nearExact != null && normalizedSurface(r.second) in triggeredSpanKeys) {
                    out.add(r.first.copy(nearExact = null))
                    continue
                }
                out.add(r.first)
            }
            return out
        }

        /** Lowercased, keeping only letters and digits. */
        fun normalizedSurface(s: String): String =
            s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

        fun canonicalVerbatimPresent(canonical: String, words: List<String>): Boolean {
            val target = normalizedSurface(canonical)
            if (target.isEmpty()) return false
            val n = Tokenizer.words(canonical).size
            // A canonical with no words or more words than the draft cannot be present.
            if (n < 1 || words.size < n) return false
            for (i in 0..words.size - n) {
                // Normalization drops spaces and punctuation, so "Post-gres" and "Postgres"
                // compare equal.
                if (normalizedSurface(words.subList(i, i + n).joinToString(" ")) == target) return true
            }
            return false
        }

        /**
         * True when the span spells the entry's canonical or one of its variants, or
         * matches a recorded confusion that was heard often enough.
         */
        fun hasDirectionalEvidence(span: String, entry: DictionaryEntry): Boolean {
            val ns = normalizedSurface(span)
            if (ns == normalizedSurface(entry.canonical)) return true
            if (entry.variants.any { normalizedSurface(it) == ns }) return true
            // Spans made only of common words need more observations.
            val requiredConfusionCount =
                if (Tokenizer.words(span).all(CommonWords::isCommonOrContraction))
                    // A span made only of common words or contractions needs two observations; any
                    // other span needs one.
                    commonSpanConfusionMinCount else 1
            return entry.confusions.orEmpty().any {
                normalizedSurface(it.heard) == ns && it.count >= requiredConfusionCount
            }
        }

        fun hasBiasEvidence(words: List<String>, entry: DictionaryEntry): Boolean =
            hasBiasEvidence(biasEvidenceWindows(words), entry)

        /**
         * True when a window spells the canonical or a variant, or a recorded
         * confusion appears in a window with at least that window's required count.
         */
        fun hasBiasEvidence(windows: Map<String, Int>, entry: DictionaryEntry): Boolean {
            // These checks test only for the key, so a canonical or variant spelled by a
            // stopword-only window still counts. The count requirement applies only to confusions.
            if (windows.containsKey(normalizedSurface(entry.canonical))) return true
            if (entry.variants.any { windows.containsKey(normalizedSurface(it)) }) return true
            // A stopword-only window requires Int.MAX_VALUE observations, so its confusions never
            // qualify.
            return entry.confusions.orEmpty().any { c ->
                windows[normalizedSurface(c.heard)]?.let { minCount -> c.count >= minCount } ?: false
            }
        }

        /** For multi-word canonicals: a window of similar length that is phonetically
         *  within [absoluteFloor] of the canonical. */
        fun hasMultiWordNearExactBiasEvidence(words: List<String>, entry: DictionaryEntry): Boolean {
            val nTok = Tokenizer.words(entry.canonical).size
            if (nTok < 2 || words.isEmpty()) return false
            // Window sizes run from nTok-1 to nTok+1, clipped to 2..maxSpanTokens. For nTok=2 that
            // is 2..3 and for nTok=4 it is 3..3. For nTok>=5 lo exceeds hi and the result is
            // false.
            val lo = max(2, nTok - 1)
            val hi = min(maxSpanTokens, nTok + 1)
            if (lo > hi) return false
            for (i in words.indices) {
                for (n in lo..hi) {
                    if (i + n > words.size) break
                    val span = words.subList(i, i + n).joinToString(" ")
                    if (normalizedPhoneticDistance(span, entry.canonical) <= absoluteFloor) return true
                }
            }
            return false
        }

        /**
         * Normalized word windows mapped to the confusion count they require:
         * [Int.MAX_VALUE] for stopword-only windows, 2 for common-word windows,
         * 1 otherwise. Repeated windows keep the smallest requirement unless any
         * occurrence is stopword-only.
         */
        fun biasEvidenceWindows(words: List<String>): Map<String, Int> {
            val windows = HashMap<String, Int>()
            for (i in words.indices) {
                for (n in 1..maxBiasEvidenceWindowTokens) {
                    if (i + n > words.size) break
                    val toks = words.subList(i, i + n)
                    val surface = normalizedSurface(toks.joinToString(" "))
                    if (surface.isEmpty()) continue
                    val floor = when {
                        toks.all(CommonWords::isStopword) -> Int.MAX_VALUE
                        toks.all(CommonWords::isCommon) -> 2
                        else -> 1
                    }
                    // A surface that is stopword-only at any occurrence stays at Int.MAX_VALUE.
                    // Other occurrences take the smaller of 2 and 1.
                    windows[surface] =
                        if (floor == Int.MAX_VALUE || windows[surface] == Int.MAX_VALUE) Int.MAX_VALUE
                        else min(windows[surface] ?: Int.MAX_VALUE, floor)
                }
            }
            return windows
        }

        fun firstEntryByCanonical(entries: List<DictionaryEntry>): Map<String, DictionaryEntry> {
            val out = HashMap<String, DictionaryEntry>(entries.size)
            // The first entry with a given canonical wins; later duplicates are ignored.
            for (e in entries) out.putIfAbsent(e.canonical, e)
            return out
        }

        /** "a", "a and b", "a, b, and c". */
        fun sentenceList(terms: List<String>): String =
            when (terms.size) {
                0 -> ""
                1 -> terms[0]
                2 -> "${terms[0]} and ${terms[1]}"
                else -> terms.dropLast(1).joinToString(", ") + ", and " + terms.last()
            }

        /**
         * Splits a token at punctuation and at lower-to-upper case boundaries
         * ("TelegramApp" → "Telegram", "App"); null when it doesn't split.
         */
        fun fusedTokenSubWords(token: String): List<String>? {
            val punctParts = Regex("[^\\p{L}\\p{N}']+").split(token).filter { it.isNotEmpty() }
            val parts = ArrayList<String>()
            for (part in punctParts) {
                val current = StringBuilder()
                var previous: Char? = null
                for (ch in part) {
                    // Only an ASCII lower-to-upper boundary splits. "iPhone" gives "i", "Phone",
                    // while "HTTPServer" stays whole. Apostrophes are kept inside parts.
                    if (previous != null && previous in 'a'..'z' && ch in 'A'..'Z' && current.isNotEmpty()) {
                        parts.add(current.toString())
                        current.setLength(0)
                    }
                    current.append(ch)
                    previous = ch
                }
                if (current.isNotEmpty()) parts.add(current.toString())
            }
            // A token that leaves a single part after removing punctuation, such as "hello,", does
            // not count as fused.
            return if (parts.size > 1) parts else null
        }

        /** The words with fused tokens replaced by their sub-words; null when none are fused. */
        fun subWordExpandedTokens(words: List<String>): List<String>? {
            var fusedAny = false
            val out = ArrayList<String>(words.size)
            for (w in words) {
                val parts = fusedTokenSubWords(w)
                if (parts != null) {
                    fusedAny = true
                    out.addAll(parts)
                } else {
                    out.add(w)
                }
            }
            return if (fusedAny) out else null
        }

        fun normalizedPhoneticDistance(a: String, b: String): Double =
            normalizedPhoneticDistance(
                a, b,
                Phonetics.doubleMetaphone(a).primary,
                Phonetics.doubleMetaphone(b).primary,
            )

        /** Half string dissimilarity, half normalized edit distance of the phonetic keys. */
        fun normalizedPhoneticDistance(a: String, b: String, aKey: String, bKey: String): Double {
            // Case-insensitive equal strings score 0 whatever their keys.
            if (a.lowercase(Locale.ROOT) == b.lowercase(Locale.ROOT)) return 0.0
            val denom = max(aKey.length, bKey.length)
            // When both keys are empty, only string dissimilarity counts, and it is not halved.
            if (denom == 0) return 1.0 - Phonetics.similarity(a, b)
            val phonetic = Phonetics.levenshtein(aKey, bKey).toDouble() / denom
            // Keys one edit apart over 5 characters give 0.2 phonetic. With a similarity of 0.8
            // the result is 0.1 + 0.1 = 0.2.
            return (1.0 - Phonetics.similarity(a, b)) * 0.5 + phonetic * 0.5
        }

        fun keysOverlap(x: DoubleMetaphone, y: DoubleMetaphone): Boolean {
            val xs = listOf(x.primary, x.alternate).filter { it.isNotEmpty() }
            val ys = listOf(y.primary, y.alternate).filter { it.isNotEmpty() }
            return xs.any { it in ys }
        }

        fun gramOverlap(span: String, surfaces: List<String>): Boolean {
            val s = grams(span, 3)
            if (s.isEmpty()) return false
            return surfaces.any { surface -> grams(surface, 3).any { g -> g in s } }
        }

        /** Character n-grams of the lowercased text without whitespace; a shorter
         *  text yields itself (or nothing when empty). */
        fun grams(text: String, n: Int): Set<String> {
            val cleaned = text.lowercase(Locale.ROOT).filter { !it.isWhitespace() }
            val chars = cleaned.toCharArray()
            // A text shorter than n yields itself as its only gram, so one- and two-letter spans
            // can still overlap index trigrams.
            if (chars.size < n) return if (chars.isEmpty()) emptySet() else setOf(String(chars))
            val out = HashSet<String>()
            for (i in 0..chars.size - n) out.add(String(chars, i, n))
            return out
        }
    }
}
