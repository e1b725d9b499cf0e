/*
 * Matches a draft transcript against user dictionary entries and turns the matches into bounded
 * cleanup hints, ASR bias term lists and ASR prompt text. Each path tokenizes the draft, scores
 * every span of up to three tokens against the indexed surface forms by a blend of spelling and
 * double-metaphone distance, keeps the best distance per canonical, and gates it either absolutely
 * or relative to a reference distance. Optional passes then add spans over fused-token sub-words
 * and alias forms. Cleanup hints go on through homophone grouping, a merge with recorded
 * mishearings and a delivery-order fill, while the bias paths keep only high-trust hints that have
 * evidence windows in the draft. The phonetic index is cached and reused while the entries'
 * fingerprint stays the same, and a separate orthographic path compares enforced entries against
 * normalized windows by normalized Levenshtein distance.
 */
package com.telrivio.core

import java.text.Normalizer
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Scoring core for dictionary terms: bounded phonetic and orthographic
 * candidate hints for cleanup, ASR bias terms and prompts, and the verbatim
 * check over bias terms.
 *
 * The gate scan, shared by all paths: an entry is a candidate for a span when
 * its phonetic distance is under [absoluteFloor] OR within [relativeGate] of
 * the reference distance (and under the ceiling); scoring against every
 * surface form and keeping the best distance caps each canonical at one hint.
 */
class DictionaryApplier(
    val maxPromptTerms: Int = 12,
    val maxCleanupHints: Int = legacyCleanupHintBudget,
    /** Distance ceiling for the correction-relative gate. */
    val cleanupCeiling: Double = absoluteCeiling,
    /** Adds alias-form retrieval (joined, constituent and camel-case forms). */
    val enableAliasRetrieval: Boolean = true,
    val maxOrthographicCleanupHints: Int = defaultOrthographicHintBudget,
    /** Which alias prefilter the alias scan runs. */
    val aliasPrefilter: AliasPrefilter = AliasPrefilter.BUCKETS,
) {
    /**
     * BUCKETS asks the index for its own candidate set. BLOCK_PREDICATE_SCAN walks every alias
     * ref, keeps those whose metaphone keys overlap the span's, then those sharing any 3-gram, and
     * truncates the union to maxAliasScanPerSpan. FULL_SCAN scores every alias ref against every
     * span, so its cost grows with alias count times span count.
     */
    enum class AliasPrefilter { BUCKETS, BLOCK_PREDICATE_SCAN, FULL_SCAN }

    /**
     * How the reference for the relative gate is chosen. CEILING_ONLY has no reference and keeps
     * anything at or under the ceiling. LEGACY_RELATIVE uses the smallest distance found.
     * CORRECTION_RELATIVE uses the smallest distance at or above absoluteFloor, so near-exact hits
     * do not tighten the gate for the rest. Example with distances 0.05, 0.3, 0.34 and 0.5: legacy
     * gives reference 0.05 and a bound of 0.06, so only 0.05 passes, and it passes by the floor.
     * Correction gives reference 0.3 and a bound of 0.36, so 0.05, 0.3 and 0.34 pass and 0.5
     * fails.
     */
    enum class RelativeGateMode { LEGACY_RELATIVE, CORRECTION_RELATIVE, CEILING_ONLY }

    /**
     * Only the last built index is held. Get and set are each atomic but not combined, so two
     * callers with different entry lists can overwrite each other's index. Each caller still
     * returns an index whose fingerprint matches its own entries.
     */
    private val indexCache = AtomicReference<PhoneticIndex?>(null)

    /** Phonetic index for the entries, rebuilt only when their fingerprint changes. */
    private fun index(entries: List<DictionaryEntry>): PhoneticIndex {
        val fp = PhoneticIndex.fingerprint(entries)
        // A cached index is returned only on an exact fingerprint match. Any mismatch builds a
        // fresh index and replaces the cache, so alternating between two dictionaries rebuilds the
        // index on every switch.
        indexCache.get()?.let { if (it.fingerprint == fp) return it }
        return PhoneticIndex.build(entries, fp).also { indexCache.set(it) }
    }

    /**
     * Bounded cleanup hints for a draft: the legacy head (homophones collapsed,
     * merged with observed mishearings, address-promoted), then overflow and
     * alias extras in delivery order up to [maxCleanupHints].
     */
    fun candidateHints(draft: String, dict: UserDictionary, now: Double = nowSeconds()): List<CleanupHint> {
        // Cleanup always uses the correction-relative gate and the fused sub-word pass. The alias
        // scan runs only when enableAliasRetrieval is set.
        val ranked = rankedMatches(draft, dict, RelativeGateMode.CORRECTION_RELATIVE, true, enableAliasRetrieval)
        // Each legacy hint is paired with its matched span, because homophone grouping works on
        // the heard surface rather than on the hint.
        val collapsed = collapseHomophoneConflicts(
            ranked.legacy.map { it.hint to it.span }, dict.all)
        // Observed mishearing hints are placed ahead of the collapsed list, and the order of this
        // merged list decides which hints form the head.
        val merged = mergeObservedHints(observedMishearingHints(draft, dict.all), collapsed, dict.all)
        // The head is capped at the legacy budget before address-evidence promotion.
        val legacyCap = minOf(maxCleanupHints, legacyCleanupHintBudget)
        // Example: with maxCleanupHints 20, legacyCap is 12, so at most 12 merged hints are
        // promoted as the head and the remaining 8 slots are filled from overflow and alias extras
        // below. With maxCleanupHints 5, the head is capped at 5 and no extras are added.
        val promoted = AddressEvidence.promote(merged.take(legacyCap), draft,
            dict.all, legacyCap)
        // When the promoted head already fills the budget, nothing else is considered.
        if (maxCleanupHints <= promoted.size) return promoted
        val metaByCanonical = HashMap<String, RankedMatch>()
        // Ranked metadata keyed by lowercase canonical, first match kept. It lets overflow hints
        // carry their real span, provenance, distance and coverage into the delivery sort.
        for (m in ranked.legacy) metaByCanonical.putIfAbsent(m.hint.canonical.lowercase(), m)
        val used = HashSet<String>()
        // The head's canonicals are reserved, so no extra can repeat a canonical that is already
        // delivered, whatever its case.
        for (h in promoted) used.add(h.canonical.lowercase())
        val pool = ArrayList<RankedMatch>()
        // A hint without a ranked span ranks as a whole-term match.
        for (hint in merged.drop(legacyCap)) {
            val meta = metaByCanonical[hint.canonical.lowercase()]
            // Overflow hints with no ranked match, such as observed mishearings, get distance 0.0
            // and coverage 1.0 with their heard span (or canonical) as span. They therefore sort
            // ahead of same-class matches that have any nonzero distance.
            if (meta == null) {
                pool.add(RankedMatch(hint,
                    hint.heardNear ?: hint.canonical, HintProvenance.whole, 0.0, 1.0))
            } else {
                pool.add(RankedMatch(hint, meta.span, meta.provenance, meta.npd, meta.coverage))
            }
        }
        // Alias matches already exclude canonicals kept by the legacy scan, but they can still
        // collide with observed hints, which the used set resolves below.
        pool.addAll(ranked.aliases)
        // Canonicals already in the head and canonicals containing '@' are dropped before sorting,
        // so they never appear among the extras.
        val extras = pool
            .filter { it.hint.canonical.lowercase() !in used && !it.hint.canonical.contains("@") }
            .sortedWith(deliveryOrder)
        val out = ArrayList<CleanupHint>(promoted)
        for (extra in extras) {
            if (out.size >= maxCleanupHints) break
            // used.add returns false for a repeat, so among extras sharing a canonical (ignoring
            // case) only the first in delivery order is kept.
            if (used.add(extra.hint.canonical.lowercase())) out.add(extra.hint)
        }
        return out
    }

    /**
     * Enforced entries whose surface spelling is contained in the draft or
     * sits within [orthoMaxDistance] of some draft span by normalized
     * Levenshtein; sorted and capped to [maxOrthographicCleanupHints].
     */
    fun orthographicCandidateHints(draft: String, dict: UserDictionary, cjk: Boolean): List<CleanupHint> {
        // The whole draft is normalized once for substring containment. An empty result means the
        // draft has no letters or digits, so no entry can match.
        val hay = orthoNormalize(draft)
        if (hay.isEmpty()) return emptyList()
        // Only enforced entries take part, and every hint produced here is marked high trust.
        val enforced = dict.all.filter { it.isEnforced }
        if (enforced.isEmpty()) return emptyList()
        val spans = orthoSpans(draft, cjk)
        if (spans.isEmpty()) return emptyList()
        // Surfaces shorter than this normalized length (3, or 2 for CJK) are skipped for both
        // containment and distance.
        val minSurfaceChars = if (cjk) orthoMinSurfaceCharsCJK else orthoMinSurfaceChars
        // Bucketed scan: only near-equal-length buckets can fall within the bound.
        val spansByLength = HashMap<Int, MutableList<String>>()
        // Spans are grouped by length so whole buckets can be skipped when their length alone
        // rules out a match within the bound.
        for (span in spans) spansByLength.getOrPut(span.length) { ArrayList() }.add(span)
        val seenCanonicals = HashSet<String>()
        val matches = ArrayList<OrthoMatch>()
        for (e in enforced) {
            // Coerced to at least 1 so a canonical that normalizes to nothing cannot cause a
            // division by zero in the coverage ratio.
            val canonLen = orthoNormalize(e.canonical).length.coerceAtLeast(1)
            // The canonical is tried first, then the variants, so a full-coverage canonical hit
            // stops the loop before any variant is checked.
            val surfaces = listOf(e.canonical) + e.variants
            var matched = false
            var distance = Double.MAX_VALUE
            var coverage = 0.0
            for (raw in surfaces.filter { it.isNotEmpty() }) {
                val term = orthoNormalize(raw)
                val surfaceChars = term.length
                if (surfaceChars < minSurfaceChars) continue
                // Coverage is the share of the canonical's normalized length that this surface
                // spans, capped at 1. Example: canonical "Kubernetes" (10 chars) and variant
                // "kube" (4 chars) give 0.4.
                val cov = kotlin.math.min(1.0, surfaceChars.toDouble() / canonLen)
                // Containment is a plain substring test on the normalized draft, so a surface also
                // counts when it sits inside a longer word or runs across a word gap.
                if (term in hay) {
                    // Among contained surfaces the widest coverage is kept, even when an earlier
                    // contained surface had lower coverage.
                    if (!matched || cov > coverage) coverage = cov
                    matched = true
                    distance = 0.0
                    // A contained surface with full coverage cannot be beaten, so the remaining
                    // surfaces are not examined.
                    if (cov >= 1.0) break
                    continue
                }
                // Once any surface is contained, fuzzy comparison is skipped for later surfaces.
                // They can still raise coverage through containment.
                if (matched) continue
                for ((spanLen, bucket) in spansByLength) {
                    // Levenshtein distance is at least the length difference, and d ≤ 0.34 needs
                    // an edit count ≤ floor(0.34·longer length). Example: for a surface of 9
                    // chars, the bound is floor(3.06) = 3, so a 6-char bucket is scanned and a
                    // 5-char bucket (difference 4) is skipped.
                    val bound = floor(orthoMaxDistance * max(spanLen, surfaceChars)).toInt()
                    if (abs(spanLen - surfaceChars) > bound) continue
                    for (span in bucket) {
                        val d = orthoNormalizedDistance(span, term)
                        if (d > orthoMaxDistance) continue
                        // Best per entry: nearest spelling, widest coverage on ties.
                        if (d < distance || (d == distance && cov > coverage)) {
                            distance = d
                            coverage = kotlin.math.max(coverage, cov)
                        }
                    }
                }
            }
            // Not-contained entries are accepted only if some span came within the bound.
            // Otherwise distance is still MAX_VALUE and the entry is dropped.
            val accepted = matched || distance <= orthoMaxDistance
            if (accepted) {
                // Entries whose canonicals differ only in case or punctuation yield one hint, and
                // the first such entry in dictionary order wins.
                val key = normalizedSurface(e.canonical)
                if (seenCanonicals.add(key)) {
                    matches.add(OrthoMatch(
                        CleanupHint(e.canonical, heardNear = null,
                            soundsLike = e.variants.take(maxSoundsLike),
                            trust = HintTrust.high,
                            knownConfusions = emptyList(),
                            alternates = null,
                            nearExact = null),
                        exact = matched, distance = if (matched) 0.0 else distance,
                        coverage = coverage, canonical = e.canonical))
                }
            }
        }
        // Exact containment ranks first, then lower distance, then wider coverage, then the
        // canonical alphabetically, which gives a stable order under the cap.
        val ordered = matches.sortedWith(
            compareByDescending<OrthoMatch> { it.exact }
                .thenBy { it.distance }
                .thenByDescending { it.coverage }
                .thenBy { it.canonical })
        return ordered.take(maxOrthographicCleanupHints).map { it.hint }
    }

    /** Whether the alias-index scan cap binds for any span of this draft. */
    fun aliasScanCapBinds(draft: String, dict: UserDictionary): Boolean {
        // Enumerates the same spans as the scoring scan: up to maxSpanTokens tokens over the words
        // and, when any token splits, over the sub-word stream too. Spans are not deduplicated
        // here.
        val words = Tokenizer.words(draft)
        if (words.isEmpty() || dict.all.isEmpty()) return false
        val index = index(dict.all)
        val streams = mutableListOf(words)
        subWordExpandedTokens(words)?.let { streams.add(it) }
        for (tokens in streams) {
            for (i in tokens.indices) {
                for (n in 1..minOf(maxSpanTokens, tokens.size - i)) {
                    val span = tokens.subList(i, i + n).joinToString(" ")
                    // Returns at the first span for which the index reports that its scan cap
                    // binds.
                    if (index.aliasScanCapBinds(Phonetics.doubleMetaphone(span), grams(span, 3))) return true
                }
            }
        }
        return false
    }

    /**
     * Legacy hints only: no fused sub-word pass and no alias scan, used by the ASR bias paths.
     */
    private fun rankedHints(draft: String, dict: UserDictionary, mode: RelativeGateMode): List<CleanupHint> =
        rankedMatches(draft, dict, mode, expandFusedTokens = false,
            includeAliases = false).legacy.map { it.hint }

    /**
     * The ranking core shared by the hint and bias paths: the legacy scan over
     * word spans (optionally a second pass over fused-token sub-words),
     * optionally followed by an alias-form scan.
     */
    internal fun rankedMatches(draft: String, dict: UserDictionary, mode: RelativeGateMode,
                               expandFusedTokens: Boolean, includeAliases: Boolean): RankedResult {
        val words = Tokenizer.words(draft)
        // No words or no entries yields two empty lists, with no index build.
        if (words.isEmpty()) return RankedResult(emptyList(), emptyList())
        val entries = dict.all
        if (entries.isEmpty()) return RankedResult(emptyList(), emptyList())

        val index = index(entries)
        // best holds the lowest-distance match per canonical from the word scan. seenSpans is
        // shared with the sub-word pass, so a span string is scored once across both passes.
        val best = HashMap<String, Match>()
        val seenSpans = HashSet<String>()
        scan(seenSpans, index, words, best, existing = emptyMap())
        // Only CORRECTION_RELATIVE uses the configurable cleanupCeiling; the other modes use
        // absoluteCeiling (0.55).
        val ceiling = if (mode == RelativeGateMode.CORRECTION_RELATIVE) cleanupCeiling else absoluteCeiling
        // The reference is taken over every best distance before any gating, so entries that fail
        // the gate still shape the reference.
        val phase1Reference = gateReference(mode, best.values.map { it.npd })
        val kept = ArrayList<Pair<String, Match>>()
        if (best.isNotEmpty()) {
            for ((canon, m) in best) {
                if (passesGate(mode, ceiling, m.npd, phase1Reference)) kept.add(canon to m)
            }
            // Sorted by distance, ties by canonical, which makes hint order independent of
            // hash-map iteration.
            kept.sortWith(compareBy({ it.second.npd }, { it.first }))
        }
        // Second pass over fused-token sub-words ("az360"); the relative gate
        // uses the lower reference of both passes, and phase-1 hints stay kept.
        var legacyReference = phase1Reference
        if (expandFusedTokens) {
            val expanded = subWordExpandedTokens(words)
            if (expanded != null) {
                val subBest = HashMap<String, Match>()
                // Passing best as existing means a sub-word match is recorded only when it is
                // strictly closer than the word scan's match for that canonical.
                scan(seenSpans, index, expanded, subBest, existing = best)
                if (subBest.isNotEmpty()) {
                    val subReference = gateReference(mode, subBest.values.map { it.npd })
                    // The lower of the two references wins. Both are null under CEILING_ONLY, and
                    // the combined value is then null too.
                    val combinedReference = listOfNotNull(phase1Reference, subReference).minOrNull()
                    // legacyReference changes only when the sub-word pass found something, and the
                    // alias gate below reuses it.
                    legacyReference = combinedReference
                    val keptCanons = kept.map { it.first }.toHashSet()
                    val subKept = ArrayList<Pair<String, Match>>()
                    for ((canon, m) in subBest) {
                        // Canonicals already kept from the word scan are never replaced. A
                        // canonical that failed the first gate can still enter here if its
                        // sub-word match passes the combined reference.
                        if (canon in keptCanons) continue
                        if (passesGate(mode, ceiling, m.npd, combinedReference)) subKept.add(canon to m)
                    }
                    subKept.sortWith(compareBy({ it.second.npd }, { it.first }))
                    // Sub-word hints are appended after all word-scan hints, so word-scan hints
                    // lead regardless of distance.
                    kept.addAll(subKept)
                }
            }
        }
        val legacy = kept.mapNotNull { (canon, match) ->
            val idx = index.firstIndexByCanonical[canon] ?: return@mapNotNull null
            val e = entries[idx]
            // Directional evidence: the span equals the canonical or a variant, or matches a
            // recorded confusion whose count meets its floor.
            val hasEvidence = hasDirectionalEvidence(match.span, e)
            val quarantined = e.isEdgeTruncationQuarantinedEntry
            // Provisional entries matched on a span made only of common words do not show a heard
            // span.
            val commonPromptSpan = !e.isEnforced && isAllCommonSpan(match.span)
            // Trust is high only for enforced entries that are not quarantined. nearExact records
            // the span for enforced entries with no directional evidence and distance ≤
            // absoluteFloor; for example a 0.15 match with no recorded confusion gives heardNear
            // null and nearExact set to the span.
            RankedMatch(
                CleanupHint(canon,
                    heardNear = if (quarantined || commonPromptSpan || !hasEvidence) null else match.span,
                    soundsLike = if (quarantined) emptyList() else e.variants.take(maxSoundsLike),
                    trust = if (e.isEnforced && !quarantined) HintTrust.high else HintTrust.provisional,
                    knownConfusions = if (quarantined) emptyList() else e.topConfusions,
                    nearExact = if (e.isEnforced && !quarantined && !hasEvidence && match.npd <= absoluteFloor)
                        match.span else null,
                    learningPolicy = e.learningPolicy),
                span = match.span, provenance = HintProvenance.whole, npd = match.npd,
                coverage = 1.0)
        }
        // Without the alias request, or when the index holds no alias forms, aliases stay empty.
        if (!includeAliases || !index.hasAliases) return RankedResult(legacy, emptyList())

        // Canonicals kept by the word or sub-word scans are skipped by the alias scan, so a
        // canonical never appears in both lists.
        val keptCanons = kept.map { it.first }.toHashSet()
        val aliasBest = HashMap<String, AliasMatch>()
        // Per canonical, the distinct normalized alias surfaces other than the joined form that
        // passed the gate. Their count becomes the alias coverage.
        val evidencedComponents = HashMap<String, HashSet<String>>()
        // Kept separate from seenSpans so the alias scan sees every span once, including spans the
        // legacy scan already scored.
        val aliasSeenSpans = HashSet<String>()
        fun scanAliases(tokens: List<String>) {
            for (i in tokens.indices) {
                for (n in 1..minOf(maxSpanTokens, tokens.size - i)) {
                    val span = tokens.subList(i, i + n).joinToString(" ")
                    if (!aliasSeenSpans.add(span)) continue
                    val spanKey = Phonetics.doubleMetaphone(span)
                    val spanGrams = grams(span, 3)
                    val candidates = when (aliasPrefilter) {
                        AliasPrefilter.BUCKETS -> index.aliasCandidates(spanKey, spanGrams)
                        AliasPrefilter.BLOCK_PREDICATE_SCAN -> {
                            val keyed = index.allAliasRefs.filter {
                                keysOverlap(spanKey, DoubleMetaphone(it.primary, it.alternate))
                            }
                            val keyedSet = keyed.toHashSet()
                            val grammed = index.allAliasRefs.filter { ref ->
                                ref !in keyedSet && ref.grams.any { g -> g in spanGrams }
                            }
                            (keyed + grammed).take(maxAliasScanPerSpan)
                        }
                        AliasPrefilter.FULL_SCAN -> index.allAliasRefs
                    }
                    for (ref in candidates) {
                        val canon = index.canonicals[ref.entry]
                        if (canon in keptCanons) continue
                        // The distance is measured to the alias surface, not to the canonical.
                        val d = normalizedPhoneticDistance(span, ref.surface, spanKey.primary, ref.primary)
                        // The gate uses the reference from the legacy passes, so an alias must be
                        // as close as legacy matches are. With no legacy distances the reference
                        // is null, and under the relative modes only sub-floor aliases pass.
                        if (!passesGate(mode, ceiling, d, legacyReference)) continue
                        // Components are recorded for every ref that passes the gate, even when it
                        // does not become the best match. Joined forms are left out because their
                        // coverage is fixed at 1.0.
                        if (ref.provenance != HintProvenance.joinedWhole) {
                            evidencedComponents.getOrPut(canon) { HashSet() }.add(
                                normalizedSurface(ref.surface))
                        }
                        // Keep the nearest match; on equal distance the lower provenance wins.
                        val current = aliasBest[canon]
                        // On equal distance and equal provenance the earlier match stays, so the
                        // first span in scan order is kept.
                        if (current != null && !(d < current.npd) &&
                            (d != current.npd || ref.provenance >= current.provenance)) continue
                        aliasBest[canon] = AliasMatch(d, span, ref.provenance)
                    }
                }
            }
        }
        scanAliases(words)
        // With expansion on, alias forms are also matched against sub-word spans, which
        // aliasSeenSpans skips when a sub-word span repeats a word span.
        if (expandFusedTokens) subWordExpandedTokens(words)?.let { scanAliases(it) }

        // Sorted by distance, then canonical, matching the legacy ordering.
        val aliases = aliasBest.entries
            .sortedWith(compareBy({ it.value.npd }, { it.key }))
            .mapNotNull { (canon, match) ->
                val idx = index.firstIndexByCanonical[canon] ?: return@mapNotNull null
                val e = entries[idx]
                // Risky versioned automatic entries are removed from alias results, while the
                // legacy list keeps them.
                if (e.isRiskyVersionedAutomaticEntry) return@mapNotNull null
                // Example: an entry with 3 indexed component forms, 2 of which were evidenced,
                // gets coverage 2/3 ≈ 0.67. The count is floored at 1 so an entry without
                // components cannot divide by zero.
                val denom = index.aliasComponentCounts[idx].coerceAtLeast(1)
                val coverage = if (match.provenance == HintProvenance.joinedWhole) 1.0
                    else (evidencedComponents[canon]?.size ?: 0).toDouble() / denom
                // Joined-whole alias hints carry heardNear/nearExact like legacy
                // whole hints; component matches never display a heard span.
                val hint = if (match.provenance == HintProvenance.joinedWhole) {
                    val hasEvidence = hasDirectionalEvidence(match.span, e)
                    CleanupHint(canon, heardNear = if (hasEvidence) match.span else null,
                        soundsLike = e.variants.take(maxSoundsLike),
                        trust = if (e.isEnforced) HintTrust.high else HintTrust.provisional,
                        knownConfusions = e.topConfusions,
                        nearExact = if (e.isEnforced && !hasEvidence && match.npd <= absoluteFloor)
                            match.span else null,
                        learningPolicy = e.learningPolicy)
                } else {
                    CleanupHint(canon, heardNear = null,
                        soundsLike = e.variants.take(maxSoundsLike),
                        trust = if (e.isEnforced) HintTrust.high else HintTrust.provisional,
                        knownConfusions = e.topConfusions,
                        alternates = null,
                        nearExact = null,
                        learningPolicy = e.learningPolicy)
                }
                RankedMatch(hint, span = match.span, provenance = match.provenance,
                    npd = match.npd, coverage = coverage)
            }
        return RankedResult(legacy, aliases)
    }

    // ── ASR prompt ───────────────────────────────────────────────────────────

    /**
     * The last [maxPromptTerms] canonicals rendered as an ASR context prompt,
     * or null when there are none.
     */
    fun asrPrompt(canonicals: List<String>): String? {
        // takeLast keeps the final terms, so lists ordered best-last lose their weakest entries
        // first. Example: ["A", "B", "C"] gives "The transcript may mention A, B, and C."
        val terms = canonicals.takeLast(maxPromptTerms)
        if (terms.isEmpty()) return null
        return ASR_PROMPT_CARRIER_PREFIX + sentenceList(terms) + "."
    }

    /**
     * Bias canonicals for one live partial transcript: high-trust, evidenced,
     * non-risky hints, at most [maxASRBiasTerms], best match last.
     */
    fun asrBiasTermsForPartial(partial: String, dict: UserDictionary,
                               now: Double = nowSeconds()): List<String> {
        // A blank partial yields no terms, and the trimmed text is used for both tokenizing and
        // ranking.
        val p = partial.trim()
        if (p.isEmpty()) return emptyList()
        val words = Tokenizer.words(p)
        // Evidence windows are built once and shared by every candidate's evidence check.
        val windows = biasEvidenceWindows(words)
        val entryFor = firstEntryByCanonical(dict.all)
        // Partial text uses the legacy-relative gate. A hint whose canonical has no matching entry
        // survives this filter but fails the evidence filter below.
        val hints = rankedHints(p, dict, RelativeGateMode.LEGACY_RELATIVE).filter { hint ->
            val e = entryFor[hint.canonical]
            e == null || !e.isRiskyVersionedAutomaticEntry
        }
        // Only the first maxPromptTerms ranked hints are looked at before filtering to high trust,
        // so a high-trust hint ranked 13th or lower is never considered.
        val highs = hints.take(maxPromptTerms).filter { it.trust == HintTrust.high }
        val cands = highs
            .filter { hint ->
                val e = entryFor[hint.canonical]
                // Evidence is the canonical, a variant or a counted confusion appearing in a draft
                // window, or a close 2–3 token window for multi-word canonicals.
                e != null && (hasBiasEvidence(windows, e) ||
                    hasMultiWordNearExactBiasEvidence(words, e))
            }
            .take(maxASRBiasTerms)
        // Reversed so the strongest term comes last, where takeLast in asrPrompt keeps it.
        return cands.asReversed().map { it.canonical } // best match last
    }

    /** The partial-time ASR prompt: [asrBiasTermsForPartial] through
     * [asrPrompt]; null when no term qualifies. */
    fun asrPromptForPartial(partial: String, dict: UserDictionary,
                            now: Double = nowSeconds()): String? =
        asrPrompt(asrBiasTermsForPartial(partial, dict, now))

    // ── ASR biasing ──────────────────────────────────────────────────────────

    /**
     * The dictionary terms handed to biasing-capable ASR alongside one draft:
     * high-trust hints under the ceiling gate whose entry is not risky and has
     * bias evidence in the draft, at most [maxASRBiasTerms], best match last.
     */
    fun asrBiasTermsForDraft(draft: String, dict: UserDictionary, now: Double = nowSeconds()): List<String> {
        val d = draft.trim()
        if (d.isEmpty()) return emptyList()
        val words = Tokenizer.words(d)
        val windows = biasEvidenceWindows(words)
        val entryFor = firstEntryByCanonical(dict.all)
        // Drafts use the ceiling-only gate and no maxPromptTerms pre-cut, so every high-trust hint
        // with distance ≤ 0.55 is considered. Unlike the partial path, a hint without an entry is
        // rejected.
        return rankedHints(d, dict, RelativeGateMode.CEILING_ONLY)
            .filter { it.trust == HintTrust.high }
            .filter { hint ->
                val e = entryFor[hint.canonical] ?: return@filter false
                !e.isRiskyVersionedAutomaticEntry && (hasBiasEvidence(windows, e) ||
                    hasMultiWordNearExactBiasEvidence(words, e))
            }
            .take(maxASRBiasTerms)
            .asReversed().map { it.canonical } // best match last
    }

    /** asrBiasTermsForDraft through asrPrompt. */
    fun asrPromptForDraft(draft: String, dict: UserDictionary, now: Double = nowSeconds()): String? =
        asrPrompt(asrBiasTermsForDraft(draft, dict, now))

    /**
     * Speculative bias terms: high-trust single-token canonicals near the
     * draft that have NO bias evidence in it, in ranking order, duplicates
     * collapsed by normalized canonical, at most [maxSpeculativeTerms].
     */
    fun speculativeBiasTerms(draft: String, dict: UserDictionary, now: Double = nowSeconds()): List<SpeculativeTerm> {
        val d = draft.trim()
        if (d.isEmpty()) return emptyList()
        val words = Tokenizer.words(d)
        val windows = biasEvidenceWindows(words)
        val entryFor = firstEntryByCanonical(dict.all)
        val out = ArrayList<SpeculativeTerm>()
        val seen = HashSet<String>()
        // Speculative terms come from the same ceiling-only legacy ranking as the draft bias path,
        // in its order.
        for (match in rankedMatches(d, dict, RelativeGateMode.CEILING_ONLY,
            expandFusedTokens = false, includeAliases = false).legacy) {
            val hint = match.hint
            if (hint.trust != HintTrust.high) continue
            val e = entryFor[hint.canonical] ?: continue
            // Only single-token canonicals qualify.
            if (Tokenizer.words(e.canonical).size != 1) continue
            // A term that already has evidence belongs to the bias path, so it is excluded here.
            if (hasBiasEvidence(windows, e) || hasMultiWordNearExactBiasEvidence(words, e)) continue
            // Canonicals equal after normalizedSurface count once, the first in ranking order.
            if (!seen.add(normalizedSurface(e.canonical))) continue
            out.add(SpeculativeTerm(e.canonical, match.span))
            if (out.size >= maxSpeculativeTerms) break
        }
        return out
    }

    /**
     * True when every canonical appears verbatim among the draft's tokens;
     * false for an empty list.
     */
    fun allBiasTermsVerbatim(canonicals: List<String>, draft: String): Boolean {
        // An empty list returns false rather than the vacuous true from all.
        if (canonicals.isEmpty()) return false
        val words = Tokenizer.words(draft)
        return canonicals.all { canonicalVerbatimPresent(it, words) }
    }

    // ── Scoring core ─────────────────────────────────────────────────────────

    /**
     * Whole-span scan over adjacency spans; fills [bucket] with the best
     * match per canonical that beats both [existing] and the bucket's own
     * accumulation.
     */
    private fun scan(seenSpans: HashSet<String>, index: PhoneticIndex, tokens: List<String>,
                     bucket: HashMap<String, Match>, existing: Map<String, Match>) {
        // Enumerates every span of 1 to maxSpanTokens adjacent tokens. Example: tokens a b c d
        // give a, a b, a b c, b, b c, b c d, c, c d, d.
        for (i in tokens.indices) {
            for (n in 1..minOf(maxSpanTokens, tokens.size - i)) {
                val span = tokens.subList(i, i + n).joinToString(" ")
                // A span string already scored, in this pass or the other one, is skipped.
                if (!seenSpans.add(span)) continue
                val spanKey = Phonetics.doubleMetaphone(span)
                val spanGrams = grams(span, 3)
                // Only prefiltered entries are scored. The index supplies candidates from the
                // span's metaphone key and 3-grams.
                for (ci in index.candidateIndices(spanKey, spanGrams)) {
                    val surfaces = index.surfaces[ci]
                    val primaries = index.surfacePrimaries[ci]
                    var npd = Double.MAX_VALUE
                    // Each candidate's distance is its closest surface form, canonical or variant,
                    // so a single variant hit is enough.
                    for (j in surfaces.indices) {
                        val d = normalizedPhoneticDistance(span, surfaces[j], spanKey.primary, primaries[j])
                        if (d < npd) npd = d
                    }
                    val canon = index.canonicals[ci]
                    // The bucket's own value is checked before existing, so within a pass the
                    // running best decides; existing only blocks a first insertion that is not
                    // closer.
                    val prev = bucket[canon]?.npd ?: existing[canon]?.npd ?: Double.MAX_VALUE
                    // Several index slots can share a canonical, and keying by canonical merges
                    // them into one match.
                    if (npd < prev) bucket[canon] = Match(npd, span) // one hint per canonical
                }
            }
        }
    }

    /**
     * Returns null when there are no distances, or under CORRECTION_RELATIVE when every distance
     * is below absoluteFloor. Then only sub-floor matches pass.
     */
    private fun gateReference(mode: RelativeGateMode, distances: Iterable<Double>): Double? = when (mode) {
        RelativeGateMode.CEILING_ONLY -> null
        RelativeGateMode.LEGACY_RELATIVE -> distances.minOrNull()
        RelativeGateMode.CORRECTION_RELATIVE -> distances.filter { it >= absoluteFloor }.minOrNull()
    }

    private fun passesGate(
        mode: RelativeGateMode,
        ceiling: Double,
        npd: Double,
        reference: Double?,
    ): Boolean = when (mode) {
        // Under the relative modes a distance below absoluteFloor passes outright, even above the
        // ceiling. Otherwise it needs a reference and must be within 1.2 times it and at or under
        // the ceiling. Example: reference 0.3 gives a bound of 0.36.
        RelativeGateMode.CEILING_ONLY -> npd <= ceiling
        RelativeGateMode.LEGACY_RELATIVE, RelativeGateMode.CORRECTION_RELATIVE ->
            npd < absoluteFloor ||
                (reference != null && npd <= relativeGate * reference && npd <= ceiling)
    }

    private class Match(val npd: Double, val span: String)
    private class AliasMatch(val npd: Double, val span: String, val provenance: HintProvenance)

    private class OrthoMatch(val hint: CleanupHint, val exact: Boolean,
        val distance: Double, val coverage: Double, val canonical: String)

    /**
     * A ranked hint with the span it matched, the form it matched through, its distance and
     * coverage, where whole-term matches have coverage 1.0.
     */
    class RankedMatch(val hint: CleanupHint, val span: String,
        val provenance: HintProvenance, val npd: Double, val coverage: Double)

    class RankedResult(val legacy: List<RankedMatch>,
        val aliases: List<RankedMatch>)

    data class SpeculativeTerm(val canonical: String, val span: String)

    companion object {
        /**
         * Multiplier on the reference distance for the relative gate.
         */
        const val relativeGate = 1.2
        /**
         * Below this distance a match passes any relative gate, and at or under it an enforced
         * match without evidence gets a near-exact span.
         */
        const val absoluteFloor = 0.2
        const val absoluteCeiling = 0.55
        /**
         * The longest token span scored phonetically. Orthographic word windows use one more
         * token.
         */
        const val maxSpanTokens = 3
        const val maxSoundsLike = 3
        const val maxASRBiasTerms = 6
        const val maxSpeculativeTerms = 3
        const val maxSpecInUnion = 1
        /** Recorded confusions an all-common span needs before it counts as evidence. */
        const val commonSpanConfusionMinCount = 2
        /**
         * The longest window for bias evidence and observed mishearing spans.
         */
        const val maxBiasEvidenceWindowTokens = 6

        /**
         * Caps the hint head in candidateHints, whatever maxCleanupHints is.
         */
        const val legacyCleanupHintBudget = 12
        const val defaultCleanupHintBudget = legacyCleanupHintBudget
        /**
         * The shortest normalized length for a constituent or camel-case component to become an
         * alias form.
         */
        const val aliasMinComponentChars = 4
        /** Cap on alias candidates evaluated for one span in the block-predicate scan. */
        const val maxAliasScanPerSpan = 256

        /** Default orthographic candidate budget. */
        const val defaultOrthographicHintBudget = 12
        /** Normalized-Levenshtein ceiling for orthographic candidates. */
        const val orthoMaxDistance = 0.34
        /** Minimum normalized surface length for an orthographic comparison. */
        const val orthoMinSurfaceChars = 3
        const val orthoMinSurfaceCharsCJK = 2
        /** Max span characters of one CJK draft window. */
        const val orthoCJKMaxWindowChars = 8

        const val ASR_PROMPT_CARRIER_PREFIX = "The transcript may mention "

        /**
         * Delivery order for extra hints: delivery class, then ascending
         * distance, descending coverage, and canonical.
         */
        internal val deliveryOrder: Comparator<RankedMatch> = Comparator { a, b ->
            val ca = deliveryClass(a.hint, a.provenance)
            val cb = deliveryClass(b.hint, b.provenance)
            when {
                ca != cb -> ca.compareTo(cb)
                a.npd != b.npd -> a.npd.compareTo(b.npd)
                a.coverage != b.coverage -> b.coverage.compareTo(a.coverage)
                else -> a.hint.canonical.compareTo(b.hint.canonical)
            }
        }

        /**
         * Alias surface forms indexed for a canonical, labeled by provenance:
         * the joined form and long constituents of multi-word terms, and long
         * camel-case components. Duplicates and forms equal to the whole
         * canonical (other than the joined form) are dropped.
         */
        fun aliasForms(canonical: String): List<Pair<String, HintProvenance>> {
            // Canonicals containing '@' get no alias forms, the same exclusion as in cleanup
            // extras.
            if (canonical.contains("@")) return emptyList()
            val tokens = Tokenizer.words(canonical)
            if (tokens.isEmpty()) return emptyList()
            val forms = ArrayList<Pair<String, HintProvenance>>()
            // Joined and constituent forms exist only for multi-word canonicals. Example: for
            // tokens "New" and "York", "NewYork" is the joined form, "York" (4 chars) is a
            // constituent, and "New" (3 chars) is too short.
            if (tokens.size >= 2) {
                val joined = tokens.joinToString("")
                if (normalizedSurface(joined).isNotEmpty()) forms.add(joined to HintProvenance.joinedWhole)
                for (t in tokens) {
                    if (normalizedSurface(t).length >= aliasMinComponentChars) {
                        forms.add(t to HintProvenance.constituent)
                    }
                }
            }
            // Camel components come from every token, single-word canonicals included. Example:
            // "PostgreSQL" splits at "e"→"S" into "Postgre" and "SQL", and only "Postgre" reaches
            // 4 chars.
            for (t in tokens) {
                val parts = fusedTokenSubWords(t) ?: continue
                if (parts.size > 1) {
                    for (part in parts) {
                        if (normalizedSurface(part).length >= aliasMinComponentChars) {
                            forms.add(part to HintProvenance.camelComponent)
                        }
                    }
                }
            }
            // The joined form always normalizes to the whole canonical, since normalizedSurface
            // drops spaces, which is why it is exempt from the equal-to-whole check. Duplicate
            // normalized keys keep the first form's label.
            val wholeKey = normalizedSurface(canonical)
            val seen = HashSet<String>()
            return forms.filter { (s, p) ->
                val k = normalizedSurface(s)
                k.isNotEmpty() && (p == HintProvenance.joinedWhole || k != wholeKey) && seen.add(k)
            }
        }

        /**
         * Delivery class: 1 for grouped hints and high-trust hints heard as a
         * different surface, 2/3 for whole-authority matches without/with a
         * near-exact span, 4 otherwise.
         */
        fun deliveryClass(hint: CleanupHint, provenance: HintProvenance): Int {
            // Lower classes deliver first, so grouped hints and high-trust hints heard as a
            // different surface lead the extras.
            val near = hint.heardNear
            return when {
                // Any non-empty alternates list puts a hint in class 1, whatever its trust.
                hint.alternates?.isNotEmpty() == true -> 1
                !near.isNullOrEmpty() && hint.trust == HintTrust.high &&
                    normalizedSurface(near) != normalizedSurface(hint.canonical) -> 1
                // A whole-authority hint without a near-exact span (class 2) delivers before one
                // with it (class 3).
                provenance.isWholeAuthority -> if (hint.nearExact == null) 2 else 3
                else -> 4
            }
        }

        /** NFC, lowercased, keeping letters, digits and combining marks. */
        fun orthoNormalize(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFC).lowercase()
                .filter { it.isLetterOrDigit() || isCombiningMark(it) }

        private fun isCombiningMark(c: Char): Boolean = when (Character.getType(c)) {
            // Covers the Mn, Me and Mc general categories.
            Character.NON_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt() -> true
            else -> false
        }

        fun orthoNormalizedDistance(a: String, b: String): Double {
            // Levenshtein edits divided by the longer length, in 0..1. Example: "kubernetis"
            // against "kubernetes" gives 1/10 = 0.1.
            if (a == b) return 0.0
            val denom = max(a.length, b.length)
            if (denom == 0) return 1.0
            return Phonetics.levenshtein(a, b).toDouble() / denom
        }

        /**
         * Normalized draft spans for orthographic matching: character windows
         * of up to [orthoCJKMaxWindowChars] for CJK, windows of up to four
         * words otherwise; empty when nothing qualifies.
         */
        fun orthoSpans(draft: String, cjk: Boolean): List<String> {
            // LinkedHashSet removes duplicate windows and keeps first-seen order, so the output
            // order follows the draft.
            val spans = LinkedHashSet<String>()
            if (cjk) {
                // CJK windows are taken from the normalized draft, where spaces and punctuation
                // are already removed, so windows can cross word gaps.
                val chars = orthoNormalize(draft)
                if (chars.isEmpty()) return emptyList()
                for (i in chars.indices) {
                    // Every substring of 1 to 8 characters from every start is a span, at most 8
                    // per start.
                    val maxLen = minOf(chars.length, orthoCJKMaxWindowChars)
                    for (n in 1..maxLen) {
                        if (i + n > chars.length) break
                        spans.add(chars.substring(i, i + n))
                    }
                }
            } else {
                val words = Tokenizer.words(draft)
                if (words.isEmpty()) return emptyList()
                // Word windows go up to maxSpanTokens + 1 tokens. Normalizing drops the spaces, so
                // "New York" becomes "newyork" and compares against canonicals normalized the same
                // way.
                val maxN = maxSpanTokens + 1
                for (i in words.indices) {
                    for (n in 1..maxN) {
                        if (i + n > words.size) break
                        val span = orthoNormalize(words.subList(i, i + n).joinToString(" "))
                        if (span.isNotEmpty()) spans.add(span)
                    }
                }
            }
            return spans.toList()
        }

        // ── Cleanup hint shaping (pure, Tokenizer-adjacent) ─────────────────

        /**
         * Hints matched on the same heard surface are grouped: when a group has
         * a high-trust owner (the span is its canonical or a variant) and
         * high-trust siblings (evidenced, or sharing the canonical's primary
         * key), the first owner absorbs the others as alternates. Other hints
         * on a merged surface lose their near-exact span.
         */
        fun collapseHomophoneConflicts(ranked: List<Pair<CleanupHint, String>>,
            entries: List<DictionaryEntry>): List<CleanupHint> {
            // With fewer than two hints nothing can share a surface.
            if (ranked.size < 2) return ranked.map { it.first }
            val entryFor = firstEntryByCanonical(entries)
            val groups = LinkedHashMap<String, MutableList<Int>>()
            for ((i, r) in ranked.withIndex()) {
                // Hints are grouped by normalized heard span, and group order follows first
                // appearance in the ranked list.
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
                    // Only high-trust hints with a known entry can be owners or siblings. Other
                    // hints in the group stay unchanged except for the near-exact rule below.
                    if (hint.trust != HintTrust.high) continue
                    val entry = entryFor[hint.canonical] ?: continue
                    val ns = normalizedSurface(span)
                    // An owner is a hint heard exactly as its own canonical or a variant.
                    val isOwner = ns == normalizedSurface(entry.canonical) ||
                        entry.variants.any { normalizedSurface(it) == ns }
                    if (isOwner) {
                        owners.add(i)
                        continue
                    }
                    val spanKey = Phonetics.doubleMetaphone(span).primary
                    // A sibling is heard on a span it has evidence for, or on a span whose primary
                    // metaphone key equals its canonical's.
                    if (hasDirectionalEvidence(span, entry) ||
                        (spanKey.isNotEmpty() && spanKey == Phonetics.doubleMetaphone(entry.canonical).primary)) {
                        siblings.add(i)
                    }
                }
                // Grouping needs both an owner and a sibling. Extra owners alone never merge.
                if (owners.isEmpty() || siblings.isEmpty()) continue
                val first = owners[0]
                val (ownerHint, ownerSpan) = ranked[first]
                val alternates = ArrayList<String>()
                val seen = hashSetOf(ownerHint.canonical.lowercase())
                // Other owners and siblings are absorbed in list order. Case-insensitive repeats
                // of a canonical are removed without being listed twice.
                for (i in (owners.drop(1) + siblings).sorted()) {
                    val canon = ranked[i].first.canonical
                    if (seen.add(canon.lowercase())) alternates.add(canon)
                    removed.add(i)
                }
                // The merged hint takes the first owner's span as heardNear and clears
                // topConfusions and nearExact.
                mergedAt[first] = CleanupHint(ownerHint.canonical, heardNear = ownerSpan,
                    soundsLike = ownerHint.soundsLike,
                    trust = HintTrust.high,
                    knownConfusions = emptyList(),
                    alternates = alternates,
                    nearExact = null)
                triggeredSpanKeys.add(groupKey)
            }
            if (mergedAt.isEmpty()) return ranked.map { it.first }
            val out = ArrayList<CleanupHint>(ranked.size - removed.size)
            for ((i, r) in ranked.withIndex()) {
                if (i in removed) continue
                val merged = mergedAt[i]
                if (merged != null) {
                    out.add(merged)
                    continue
                }
                // Example: if hints 0 (owner A), 2 (sibling B) and 4 (provisional C with a
                // near-exact span) share a surface, the output holds A with alternates [B], and C
                // without its near-exact span.
                if (r.first.nearExact != null && normalizedSurface(r.second) in triggeredSpanKeys) {
                    out.add(r.first.copy(nearExact = null))
                    continue
                }
                out.add(r.first)
            }
            return out
        }

        /** Punctuation/whitespace-insensitive display form for surface comparison. */
        fun normalizedSurface(s: String): String {
            // Unlike orthoNormalize, there is no NFC step and combining marks are dropped.
            // Example: "Wi-Fi" becomes "wifi".
            return s.lowercase().filter { it.isLetterOrDigit() }
        }

        /**
         * Strict verbatim-presence test for one canonical term: some run of
         * the canonical's token count among the draft's tokens has the same
         * normalized surface.
         */
        fun canonicalVerbatimPresent(canonical: String, words: List<String>): Boolean {
            // An empty normalized target is never present, so canonicals made only of punctuation
            // fail.
            val target = normalizedSurface(canonical)
            if (target.isEmpty()) return false
            val n = Tokenizer.words(canonical).size
            if (n < 1 || words.size < n) return false
            // Example: for canonical "New York" (2 tokens), the words "in new york" hold the
            // window "new york", which normalizes to "newyork" and matches.
            for (i in 0..(words.size - n)) {
                if (normalizedSurface(words.subList(i, i + n).joinToString(" ")) == target) return true
            }
            return false
        }

        /**
         * The best recorded confusion of one entry heard in the draft, with the draft span it was
         * heard as and its count.
         */
        private class ObservedCandidate(val entry: DictionaryEntry, val surface: String,
                                        val span: String, val count: Int)

        /**
         * Recorded mishearings that occur in this draft become hints anchored
         * on the heard span, when the confusion count meets the span's
         * evidence floor and exactly one entry claims that heard surface.
         */
        fun observedMishearingHints(draft: String, entries: List<DictionaryEntry>): List<CleanupHint> {
            val words = Tokenizer.words(draft)
            if (words.isEmpty()) return emptyList()
            /**
             * floors maps each window surface to the count its confusion needs.
             */
            val floors = biasEvidenceWindows(words)
            // First span per normalized surface, over the evidence windows.
            val spanBySurface = HashMap<String, String>()
            /**
             * The first draft span per normalized surface, so a repeated surface anchors on its
             * earliest occurrence.
             */
            for (i in words.indices) {
                for (n in 1..maxBiasEvidenceWindowTokens) {
                    if (i + n > words.size) break
                    val span = words.subList(i, i + n).joinToString(" ")
                    val surface = normalizedSurface(span)
                    if (surface.isNotEmpty()) spanBySurface.putIfAbsent(surface, span)
                }
            }
            val candidates = ArrayList<ObservedCandidate>()
            /**
             * A heard surface that equals any entry's canonical is never treated as a mishearing.
             */
            val canonicalSurfaces = entries.mapTo(HashSet()) { normalizedSurface(it.canonical) }
            // Heard surface -> canonicals claiming it in this draft.
            val hasCollision = HashMap<String, HashSet<String>>()
            // Only the first entry per canonical (case-insensitive) is considered.
            val seen = HashSet<String>()
            for (e in entries) {
                // Only the first entry per canonical, ignoring case, is considered, which matches
                // the lowercase collision keys.
                if (!seen.add(e.canonical.lowercase())) continue
                val confusions = e.confusions
                if (confusions.isNullOrEmpty()) continue
                if (e.isEdgeTruncationQuarantinedEntry || e.isRiskyVersionedAutomaticEntry ||
                    e.canonical.contains("@")) continue
                val canonSurface = normalizedSurface(e.canonical)
                // The canonical itself already appears in this draft.
                if (spanBySurface.containsKey(canonSurface)) continue
                var best: ObservedCandidate? = null
                for (c in confusions) {
                    val surface = normalizedSurface(c.heard)
                    if (surface == canonSurface || surface in canonicalSurfaces) continue
                    val span = spanBySurface[surface] ?: continue
                    // The claim is recorded before the count checks, so an entry whose confusion
                    // fails its floor still blocks another entry from claiming the same surface.
                    hasCollision.getOrPut(surface) { HashSet() }
                        .add(e.canonical.lowercase())
                    // Highest count wins; ties resolve on the surface.
                    val floor = floors[surface] ?: continue
                    // An all-stopword window (MAX_VALUE floor) can never qualify. Otherwise the
                    // count must reach 1, or 2 for all-common windows.
                    if (floor == Int.MAX_VALUE || c.count < floor) continue
                    // Provisional entries never claim an all-common span.
                    if (!e.isEnforced && isAllCommonSpan(span)) continue
                    val b = best
                    // Highest count wins, and on equal counts the alphabetically smaller surface
                    // wins.
                    if (b == null || c.count > b.count ||
                            (c.count == b.count && surface < b.surface)) {
                        best = ObservedCandidate(e, surface, span, c.count)
                    }
                }
                val b = best
                if (b != null) candidates.add(b)
            }
            /**
             * Only surfaces claimed by exactly one canonical survive. Results order by count,
             * highest first, then by lowercase canonical.
             */
            return candidates
                .filter { hasCollision[it.surface]?.size == 1 }
                .sortedWith(compareByDescending<ObservedCandidate> { it.count }
                    .thenBy { it.entry.canonical.lowercase() })
                .map { c ->
                    CleanupHint(
                        canonical = c.entry.canonical,
                        heardNear = c.span,
                        soundsLike = c.entry.variants.take(maxSoundsLike),
                        trust = if (c.entry.isEnforced) HintTrust.high else HintTrust.provisional,
                        knownConfusions = c.entry.topConfusions,
                        nearExact = null,
                        learningPolicy = c.entry.learningPolicy)
                }
        }

        /**
         * Observed hints lead the list. A legacy twin without alternates moves
         * to the front, kept as-is when its heard span is high-trust or
         * recorded as a confusion, and otherwise replaced by the observed
         * hint. Group members and grouped twins are left alone.
         */
        fun mergeObservedHints(observed: List<CleanupHint>, legacy: List<CleanupHint>,
            entries: List<DictionaryEntry>): List<CleanupHint> {
            // Example: with legacy [X, Y] and observed [Y'] where Y has no alternates, a
            // provisional trust level and no confusion for its heard span, the result is [Y', X].
            // If Y is high trust, it is [Y, X].
            if (observed.isEmpty()) return legacy
            val byCanonical = firstEntryByCanonical(entries)
            val groupMembers = legacy.flatMap { it.alternates ?: emptyList() }
                .map { it.lowercase() }.toHashSet()
            val out = legacy.toMutableList()
            val lead = ArrayList<CleanupHint>()
            for (o in observed) {
                val key = o.canonical.lowercase()
                // A canonical already absorbed as some legacy hint's alternate adds nothing.
                if (key in groupMembers) continue
                val i = out.indexOfFirst { it.canonical.lowercase() == key }
                if (i >= 0) {
                    val twin = out[i]
                    val near = twin.heardNear
                    val twinEntry = byCanonical[twin.canonical]
                    // A twin renders when it has a heard span and either high trust or a recorded
                    // confusion on that span.
                    val twinRenders = near != null && (twin.trust == HintTrust.high ||
                        (twinEntry != null && twinEntry.confusions.orEmpty()
                            .any { normalizedSurface(it.heard) == normalizedSurface(near) }))
                    // A twin that owns a group stays where it is and the observed hint is dropped.
                    // Otherwise the twin leaves its slot for the lead.
                    if (twin.alternates.isNullOrEmpty()) {
                        out.removeAt(i)
                        lead.add(if (twinRenders) twin else o)
                    }
                } else {
                    lead.add(o)
                }
            }
            // Lead hints keep observed order, and the remaining legacy hints follow in their
            // original order.
            return lead + out
        }

        /** True when the span has tokens and every one is a common word or contraction. */
        fun isAllCommonSpan(span: String): Boolean {
            val toks = Tokenizer.words(span)
            // An empty token list is never all-common.
            return toks.isNotEmpty() && toks.all { CommonWords.isCommonOrContraction(it) }
        }

        /**
         * Whether the span is evidence for the entry: its canonical or a
         * variant always counts; a recorded confusion counts once observed,
         * or twice for an all-common span.
         */
        fun hasDirectionalEvidence(span: String, entry: DictionaryEntry): Boolean {
            val ns = normalizedSurface(span)
            // An exact canonical or variant surface counts however common its words are.
            if (ns == normalizedSurface(entry.canonical)) return true
            if (entry.variants.any { normalizedSurface(it) == ns }) return true
            // The floor rises to 2 when every token is common. A span with no tokens also needs 2,
            // since all over an empty list is true.
            val required = if (Tokenizer.words(span).all { CommonWords.isCommonOrContraction(it) }) 2 else 1
            return entry.confusions.orEmpty().any { c ->
                normalizedSurface(c.heard) == ns && c.count >= required
            }
        }

        /**
         * Is any strong form of the entry present in these evidence windows?
         * The canonical and variants count on presence; recorded mishearings
         * need a count meeting the window's floor.
         */
        fun hasBiasEvidence(words: List<String>, entry: DictionaryEntry): Boolean =
            hasBiasEvidence(biasEvidenceWindows(words), entry)

        fun hasBiasEvidence(windows: Map<String, Int>, entry: DictionaryEntry): Boolean {
            // The canonical and variants count on any window with that surface, even an
            // all-stopword one, because only membership is checked.
            if (normalizedSurface(entry.canonical) in windows) return true
            if (entry.variants.any { normalizedSurface(it) in windows }) return true
            return entry.confusions.orEmpty().any { c ->
                val floor = windows[normalizedSurface(c.heard)]
                // A confusion's count must reach its window's floor, so a confusion heard only on
                // an all-stopword window never counts.
                floor != null && c.count >= floor
            }
        }

        /**
         * Multi-word canonicals also qualify through a 2–3 token window within
         * one token of the entry's length whose phonetic distance to the
         * canonical is within [absoluteFloor].
         */
        fun hasMultiWordNearExactBiasEvidence(words: List<String>, entry: DictionaryEntry): Boolean {
            val nTok = Tokenizer.words(entry.canonical).size
            if (nTok < 2 || words.isEmpty()) return false
            // Window sizes run from max(2, nTok − 1) to min(3, nTok + 1). A 2- or 3-token
            // canonical scans 2–3 token windows, a 4-token one only 3-token windows, and 5 or more
            // tokens give an empty range.
            val lo = maxOf(2, nTok - 1); val hi = minOf(3, nTok + 1)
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
         * Surface → required evidence count over windows of up to
         * [maxBiasEvidenceWindowTokens] tokens: 1 for a span holding an
         * uncommon token, 2 for an all-common span, Int.MAX_VALUE (never
         * eligible) for all-stopword spans.
         */
        fun biasEvidenceWindows(words: List<String>): Map<String, Int> {
            val windows = HashMap<String, Int>()
            for (i in words.indices) {
                for (n in 1..maxBiasEvidenceWindowTokens) {
                    if (i + n > words.size) break
                    val toks = words.subList(i, i + n)
                    val surface = normalizedSurface(toks.joinToString(" "))
                    if (surface.isEmpty()) continue
                    // Stopword-only windows are never eligible, common-only windows need
                    // commonSpanConfusionMinCount, and any uncommon token lowers the floor to 1.
                    val floor = when {
                        toks.all { CommonWords.isStopword(it) } -> Int.MAX_VALUE
                        toks.all { CommonWords.isCommon(it) } -> commonSpanConfusionMinCount
                        else -> 1
                    }
                    // A never-eligible surface stays so; otherwise colliding
                    // windows keep the lower floor.
                    val existing = windows[surface]
                    // Example: if windows "a b" and "ab" both normalize to "ab" with floors 2 and
                    // 1, the map holds 1. If either floor is MAX_VALUE, MAX_VALUE is kept.
                    windows[surface] = if (floor == Int.MAX_VALUE || existing == Int.MAX_VALUE)
                        Int.MAX_VALUE else minOf(existing ?: Int.MAX_VALUE, floor)
                }
            }
            return windows
        }

        /** First entry wins per canonical. */
        fun firstEntryByCanonical(entries: List<DictionaryEntry>): Map<String, DictionaryEntry> {
            // Keys are exact canonical strings, so entries differing only in case map separately,
            // unlike the lowercase dedup used elsewhere.
            val out = HashMap<String, DictionaryEntry>(entries.size)
            for (e in entries) out.putIfAbsent(e.canonical, e)
            return out
        }

        fun sentenceList(terms: List<String>): String = when (terms.size) {
            // Example: ["A", "B"] gives "A and B", and ["A", "B", "C"] gives "A, B, and C".
            0 -> ""
            1 -> terms[0]
            2 -> "${terms[0]} and ${terms[1]}"
            else -> terms.dropLast(1).joinToString(", ") + ", and " + terms.last()
        }

        // ── Fused-token expansion ──

        /**
         * Sub-words of a fused token, split at punctuation and at internal
         * lower→Upper boundaries; null when the token does not split.
         */
        fun fusedTokenSubWords(token: String): List<String>? {
            // Splits on runs of anything that is not a letter, digit or apostrophe. Example:
            // "foo-bar" gives "foo" and "bar".
            val parts = token.split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }
            val out = ArrayList<String>()
            for (part in parts) {
                val current = StringBuilder()
                var prev: Char? = null
                for (ch in part) {
                    // Internal lower→Upper boundary ("SubWord"); apostrophes
                    // are kept and never start a sub-word, so possessives never split.
                    if (prev != null && prev in 'a'..'z' && ch in 'A'..'Z' && current.isNotEmpty()) {
                        out.add(current.toString())
                        current.setLength(0)
                    }
                    current.append(ch)
                    prev = ch
                }
                if (current.isNotEmpty()) out.add(current.toString())
            }
            // A token that yields a single piece returns null, so callers treat it as
            // unsplittable.
            return if (out.size > 1) out else null
        }

        /**
         * Each splittable token is replaced in place by its pieces. The result is null when
         * nothing split, which lets callers skip the second pass.
         */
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

        // ── Math helpers ────────────────────────────────────────────────────

        /**
         * Surface-form distance: the mean of the spelling distance and the
         * double-metaphone edit distance.
         */
        fun normalizedPhoneticDistance(a: String, b: String): Double =
            normalizedPhoneticDistance(a, b, Phonetics.doubleMetaphone(a).primary,
                Phonetics.doubleMetaphone(b).primary)

        /** Precomputed-key form for the scan hot path. */
        fun normalizedPhoneticDistance(a: String, b: String, aKey: String, bKey: String): Double {
            // Case-insensitive equality short-circuits to 0 before any key is compared.
            if (a.lowercase() == b.lowercase()) return 0.0
            val denom = maxOf(aKey.length, bKey.length)
            // When both metaphone keys are empty only spelling similarity counts, so keyless
            // strings are still compared.
            if (denom == 0) return 1.0 - Phonetics.similarity(a, b)
            val phoneticAbsolute = Phonetics.levenshtein(aKey, bKey).toDouble() / denom
            val orthoDistance = 1.0 - Phonetics.similarity(a, b)
            // Example: a similarity of 0.8 with keys one edit apart over 4 characters gives
            // 0.5·0.2 + 0.5·0.25 = 0.225.
            return 0.5 * orthoDistance + 0.5 * phoneticAbsolute
        }

        /** True if the two keys share a non-empty primary or alternate. */
        fun keysOverlap(a: DoubleMetaphone, b: DoubleMetaphone): Boolean {
            // Empty keys are removed so two strings with no encodable sounds never overlap.
            val ka = listOf(a.primary, a.alternate).filter { it.isNotEmpty() }
            val kb = listOf(b.primary, b.alternate).filter { it.isNotEmpty() }
            return ka.any { it in kb }
        }

        /** Shared 3-grams between a span and any of the entry's surfaces. */
        fun gramOverlap(span: String, surfaces: List<String>): Boolean {
            // A span yielding no grams matches no surface.
            val s = grams(span, 3)
            if (s.isEmpty()) return false
            return surfaces.any { surface -> grams(surface, 3).any { it in s } }
        }

        /** Character n-gram set over the lowercased, whitespace-stripped text. */
        fun grams(text: String, n: Int): Set<String> {
            // Example: "New York" becomes "newyork", giving new, ewy, wyo, yor and ork. Text
            // shorter than n gives a single gram of the whole text, and empty text gives none.
            val s = text.lowercase().filterNot { it.isWhitespace() }
            if (s.length < n) return if (s.isEmpty()) emptySet() else setOf(s)
            val out = HashSet<String>()
            for (i in 0..(s.length - n)) out.add(s.substring(i, i + n))
            return out
        }
    }
}
