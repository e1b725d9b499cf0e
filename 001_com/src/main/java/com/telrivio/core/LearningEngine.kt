package com.telrivio.core

import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Pure decision logic for continuous learning. Given what was inserted and what the user left
 * behind, it edits a [UserDictionary].
 */
class LearningEngine {

    private val classifier = EditClassifier()

    /**
     * learned can list the same term more than once within one call.
     */
    data class Outcome(
        val learned: MutableList<String> = mutableListOf(),
        val created: MutableList<String> = mutableListOf(),
        val demoted: MutableList<String> = mutableListOf(),
        var ignored: Int = 0,
    )

    /** Compare the inserted text with the user's final text. With [quarantine], entries that were
     *  not yet enforced keep their score below the enforcement level. */
    fun learn(
        inserted: String,
        final: String,
        dict: UserDictionary,
        now: Double = nowSeconds(),
        quarantine: Boolean = false,
    ): Outcome {
        val runs = EditDiffer.runs(inserted, final)
        val outcome = Outcome()
        // Known canonicals, lowercased, for the classifier.
        val knownLowercased = dict.all.map { it.canonical.lowercase() }.toSet()

        for (run in runs) {
            // A run taken as a phrase confusion is consumed whole, and its word-level edits are
            // never classified.
            if (learnPhraseConfusion(run, quarantine, dict, now, outcome)) continue
            for (edit in EditDiffer.diff(run.from, run.to)) {
                val c = classifier.classify(edit, knownLowercased)
                when (c.verdict) {
                    EditClassifier.Classification.Verdict.correction,
                    EditClassifier.Classification.Verdict.capitalizationOnly -> {
                        // Fresh entry: stays pending when quarantined.
                        val wasEnforced = dict.get(EntryId.forTerm(c.to))?.isEnforced ?: false
                        applyCorrection(c.from, c.to, c.confidence, dict, now, outcome)
                        if (quarantine && !wasEnforced) {
                            dict.update(EntryId.forTerm(c.to)) {
                                if (it.provenance != EntryProvenance.manual && !it.pinnedReplacement)
                                    // 0.59 keeps a quarantined entry just under the 0.6 step that
                                    // reinforceConfirmed uses. Manual and pinned entries are
                                    // exempt.
                                    it.copy(score = minOf(it.score, 0.59))
                                else it
                            }
                        }
                    }
                    EditClassifier.Classification.Verdict.contentEdit,
                    EditClassifier.Classification.Verdict.ignore -> outcome.ignored++
                }
            }
        }

        // Direct full-term revert: any learned term present in the inserted text but dropped from
        // the final text is demoted.
        for (canon in dict.all.filter {
            // Only learned, unpinned entries can be demoted by a revert. The entries are
            // snapshotted before any removals.
            it.provenance == EntryProvenance.learned && !it.pinnedReplacement
        }.map { it.canonical }) {
            if (containsWholeWord(inserted, canon) && !containsWholeWord(final, canon)) {
                registerRevert(canon, dict, now)
                outcome.demoted.add(canon)
            }
        }
        return outcome
    }

    /** Applies an explicit heard-this-means-that proposal. */
    fun applyProposal(
        misheard: String,
        correct: String,
        confidence: Double,
        dict: UserDictionary,
        now: Double = nowSeconds(),
    ): Outcome {
        val outcome = Outcome()
        val correctTrimmed = correct.trim()
        if (correctTrimmed.isEmpty()) return outcome
        // Proposals never create or raise with more than 0.5 confidence, so a new entry starts at
        // 0.35 + 0.2 × 0.5 = 0.45 and sits under 0.6 until it is confirmed.
        val cappedConfidence = minOf(confidence, 0.5)
        applyCorrection(misheard.trim(), correctTrimmed, cappedConfidence, dict, now, outcome)
        // Only very sure proposals lift the entry to at least 0.65, past the 0.6 step in
        // reinforceConfirmed. Manual and pinned entries keep their score.
        if (confidence >= 0.85) {
            dict.update(EntryId.forTerm(correctTrimmed)) {
                if (it.provenance != EntryProvenance.manual && !it.pinnedReplacement)
                    it.copy(score = maxOf(it.score, 0.65))
                else it
            }
        }
        return outcome
    }

    /** Whole-word terms present in [text], excluding those in [excluding]. */
    fun confirmedTerms(
        text: String,
        dict: UserDictionary,
        excluding: List<String> = emptyList(),
    ): List<String> {
        if (text.isEmpty()) return emptyList()
        val excludedLower = excluding.map { it.lowercase() }.toSet()
        return dict.all.mapNotNull { e ->
            val s = e.canonical.lowercase()
            if (s in excludedLower) null
            else if (containsWholeWord(text, e.canonical)) e.canonical
            else null
        }
    }

    /** Confirmed terms of [inserted] that do not appear whole-word in [raw]. */
    fun unobservedConfirmedTerms(
        inserted: String,
        raw: String,
        dict: UserDictionary,
        excluding: List<String> = emptyList(),
    ): List<String> {
        return confirmedTerms(inserted, dict, excluding).filter {
            !containsWholeWord(raw, it)
        }
    }

    /** Variant acquisition is disabled; always returns an empty list. */
    fun acquireVariants(
        raw: String,
        final: String,
        dict: UserDictionary,
        now: Double = nowSeconds(),
    ): List<String> {
        return emptyList()
    }

    /** Raises the score and confirmation count of each of [terms]; entries below the visible
     *  score stay capped under it. */
    fun reinforceConfirmed(terms: List<String>, dict: UserDictionary, now: Double = nowSeconds()) {
        for (term in terms) {
            dict.update(EntryId.forTerm(term)) {
                // Below 0.6 the score is capped at 0.59, so reinforcement alone never crosses 0.6.
                // For example, 0.57 becomes 0.59, not 0.62. At 0.6 or above it grows by 0.05 per
                // confirmation, up to 1.5.
                val gained = it.score + 0.05
                val i = it.confirmations + 1
                it.copy(
                    score = if (it.score >= 0.6) minOf(1.5, gained)
                            else minOf(0.59, gained),
                    confirmations = i,
                    lastConfirmedAt = now,
                )
            }
        }
    }

    /** Mine confusions from cleanup: enforced terms the cleanup produced but the raw text lacks. */
    fun mineCleanupConfusions(
        raw: String,
        cleaned: String,
        dict: UserDictionary,
        excluding: List<String> = emptyList(),
        confirmedIn: String? = null,
        now: Double = nowSeconds(),
    ): List<String> {
        val rawTokens = Tokenizer.words(raw)
        val cleanedLower = Tokenizer.words(cleaned).map { it.lowercase() }
        if (rawTokens.isEmpty() || cleanedLower.isEmpty()) return emptyList()
        val rawLower = rawTokens.map { it.lowercase() }
        val excludedLower = excluding.map { it.lowercase() }.toSet()
        val mined = mutableListOf<String>()

        // Sorting makes the order deterministic. With at most maxMinedPerDictation terms mined per
        // call, this order decides which terms win.
        for (entry in dict.all.sortedBy { it.canonical.lowercase() }) {
            if (mined.size >= maxMinedPerDictation) break
            // Only enforced terms of three or more characters are mined.
            if (!entry.isEnforced || entry.canonical.length < 3) continue
            val canonLower = entry.canonical.lowercase()
            if (canonLower in excludedLower) continue
            val canonTokens = Tokenizer.words(canonLower)
            if (canonTokens.size !in 1..4) continue
            // When given, the term must be present in the confirming text.
            if (confirmedIn != null && !containsWholeWord(confirmedIn, entry.canonical)) continue
            // The recognizer already produced the term itself.
            if (firstOccurrence(canonTokens, rawLower) != null) continue

            var minedHeard: String? = null
            // Up to miningOccurrenceAttempts occurrences are tried. The first one that yields an
            // acceptable heard span wins.
            for (cleanedIdx in occurrences(canonTokens, cleanedLower, miningOccurrenceAttempts)) {
                val span = alignedHeardSpan(
                    cleanedIdx, canonTokens.size, cleanedLower, rawLower, rawTokens)
                    ?: continue
                // Common words are trimmed from each edge, but never below the canonical's token
                // count.
                var heardTokens = span
                while (heardTokens.size > canonTokens.size &&
                    CommonWords.isCommonOrContraction(heardTokens.first().lowercase())) {
                    heardTokens = heardTokens.drop(1)
                }
                while (heardTokens.size > canonTokens.size &&
                    CommonWords.isCommonOrContraction(heardTokens.last().lowercase())) {
                    heardTokens = heardTokens.dropLast(1)
                }
                val heard = heardTokens.joinToString(" ")
                val heardLower = heard.lowercase()
                if (heard.length < 3 || heardTokens.size !in 1..4) continue
                if (heardLower == canonLower) continue
                if (heardTokens.all { CommonWords.isCommonOrContraction(it.lowercase()) }) continue
                if (entry.variants.any { it.lowercase() == heardLower }) continue
                // A heard phrase that is itself a dictionary term is never recorded as a
                // confusion.
                if (dict.get(EntryId.forTerm(heard)) != null) continue
                // Spans that sound too unlike the canonical are rejected, such as an unrelated
                // word caught between the anchors.
                if (DictionaryApplier.normalizedPhoneticDistance(heard, entry.canonical) >
                    minedConfusionCeiling) continue
                minedHeard = heard
                break
            }
            val heard = minedHeard ?: continue

            dict.update(entry.id) {
                // The confusion is recorded first, so promotion sees the updated count.
                promoteFarConfusionIfWarranted(it.recordConfusion(heard, now), heard)
            }
            mined += entry.canonical
        }
        return mined
    }

    /** Accept vetted reconciler recoveries as confusion evidence. */
    fun recordRecoveredConfusions(
        pairs: List<ASRReconciler.Replacement>,
        dict: UserDictionary,
        now: Double = nowSeconds(),
    ): List<String> {
        val recorded = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (pair in pairs) {
            // Each heard→canonical pair counts once per call, case-insensitively.
            val key = pair.heard.lowercase() + "→" + pair.canonical.lowercase()
            if (!seen.add(key)) continue
            val id = EntryId.forTerm(pair.canonical)
            // Recovered pairs only add evidence to existing entries. They never create them.
            if (dict.get(id) == null) continue
            dict.update(id) { promoteFarConfusionIfWarranted(it.recordConfusion(pair.heard, now), pair.heard) }
            recorded += pair.canonical
        }
        return recorded
    }

    /** Register a revert of a term. Manual and pinned entries are left untouched; others lose
     *  score or are removed once it gets too low. */
    fun registerRevert(canonical: String, dict: UserDictionary, now: Double = nowSeconds()) {
        val id = EntryId.forTerm(canonical)
        val entry = dict.get(id) ?: return
        if (entry.provenance == EntryProvenance.manual || entry.pinnedReplacement) return
        // Example: a score of 0.45 drops below 0.05 and the entry is removed. A score of 1.0
        // becomes 0.2 and the entry is kept, with one more revert.
        val newScore = entry.score - 0.8
        if (newScore < 0.05) {
            dict.remove(id)
        } else {
            dict.update(id) { it.copy(score = newScore, reverts = it.reverts + 1, lastConfirmedAt = now) }
        }
    }

    private fun learnPhraseConfusion(
        run: EditDiffer.Run,
        quarantine: Boolean,
        dict: UserDictionary,
        now: Double,
        outcome: Outcome,
    ): Boolean {
        // Both sides need 1–4 tokens, and at least one side needs two or more. One-word swaps go
        // to the word-level path instead.
        if (run.from.isEmpty() || run.to.isEmpty()) return false
        if (run.from.size < 2 && run.to.size < 2) return false
        if (run.from.size > 4 || run.to.size > 4) return false

        val fromPhrase = run.from.joinToString(" ")
        val toPhrase = run.to.joinToString(" ")
        if (fromPhrase.lowercase() == toPhrase.lowercase()) return false

        val id = EntryId.forTerm(toPhrase)
        // Phrase learning only strengthens an existing entry for the corrected phrase. It never
        // creates one.
        val existing = dict.get(id) ?: return false
        val npd = DictionaryApplier.normalizedPhoneticDistance(fromPhrase, toPhrase)
        if (npd >= 0.55) return false

        val wasEnforced = existing.isEnforced
        // Example: npd 0.11 gives similarity 0.8 and confidence min(0.9, 0.9) = 0.9, so the score
        // gains 0.18. npd 0.275 gives 0.5, then 0.75, so it gains 0.15.
        val similarity = 1.0 - (npd / 0.55)
        val confidence = minOf(0.9, 0.5 + 0.5 * similarity)
        var updated = existing.recordConfusion(fromPhrase, now)
            .copy(
                canonical = if (existing.provenance == EntryProvenance.learned) toPhrase else existing.canonical,
                score = minOf(1.5, existing.score + 0.2 * confidence),
                confirmations = existing.confirmations + 1,
                lastConfirmedAt = now,
            )
        updated = promoteFarConfusionIfWarranted(updated, fromPhrase)
        if (quarantine && !wasEnforced &&
            updated.provenance != EntryProvenance.manual && !updated.pinnedReplacement) {
            updated = updated.copy(score = minOf(updated.score, 0.59))
        }
        dict.update(existing.id) { updated }
        outcome.learned.add(toPhrase)
        return true
    }

    private fun applyCorrection(
        misheard: String,
        correct: String,
        confidence: Double,
        dict: UserDictionary,
        now: Double,
        outcome: Outcome,
    ) {
        val mLower = misheard.trim().lowercase()
        val cLower = correct.trim().lowercase()
        // Ignore a common word cut down by one leading or trailing letter to an uncommon one.
        if (cLower.isNotEmpty() && cLower != mLower &&
            CommonWords.isCommon(mLower) && !CommonWords.isCommon(cLower) &&
            (cLower == mLower.drop(1) || cLower == mLower.dropLast(1))) {
            return
        }
        val id = EntryId.forTerm(correct)
        val existing = dict.get(id)
        if (existing != null) {
            val updated = existing.recordConfusion(misheard, now).copy(
                canonical = if (existing.provenance == EntryProvenance.learned) correct else existing.canonical,
                score = minOf(1.5, existing.score + 0.2 * confidence),
                confirmations = existing.confirmations + 1,
                lastConfirmedAt = now,
            )
            dict.update(existing.id) { promoteFarConfusionIfWarranted(updated, misheard) }
            outcome.learned.add(correct)
        } else {
            // The worth-learning filter applies only when creating an entry. Existing entries are
            // reinforced regardless.
            if (!isWorthLearning(correct)) return
            // Example: confidence 1.0 starts at 0.55 and confidence 0.5 at 0.45.
            val start = 0.35 + 0.2 * confidence
            val entry = DictionaryEntry(
                canonical = correct,
                variants = emptyList(),
                provenance = EntryProvenance.learned,
                score = minOf(1.5, start),
                confirmations = 1,
                createdAt = now,
                lastConfirmedAt = now,
            ).recordConfusion(misheard, now)
            dict.upsert(entry)
            outcome.learned.add(correct)
            outcome.created.add(correct)
        }
    }

    companion object {
        /** Bound on stored variants; newest wins. */
        const val maxStoredVariants = 16

        /**
         * When over the limit, the last maxStoredVariants entries are kept, so the oldest are
         * dropped first.
         */
        fun capVariants(variants: List<String>): List<String> =
            if (variants.size <= maxStoredVariants) variants
            else variants.takeLast(maxStoredVariants)

        /** Where [needle] first starts in [haystack] as a contiguous token run. */
        fun firstOccurrence(needle: List<String>, haystack: List<String>): Int? =
            occurrences(needle, haystack, 1).firstOrNull()

        /** Up to [limit] start positions of [needle] as a contiguous token run in [haystack]. */
        fun occurrences(needle: List<String>, haystack: List<String>, limit: Int): List<Int> {
            // An empty needle, a needle longer than the haystack, or a non-positive limit yields
            // no positions.
            if (needle.isEmpty() || needle.size > haystack.size || limit <= 0) return emptyList()
            val out = mutableListOf<Int>()
            for (start in 0..(haystack.size - needle.size)) {
                if (haystack.subList(start, start + needle.size) == needle) {
                    out += start
                    if (out.size >= limit) break
                }
            }
            return out
        }

        private fun bestMatch(
            rawLower: List<String>,
            targetRatio: Double,
            anchor: List<String>,
            lowBound: Int,
        ): Int? {
            if (anchor.isEmpty() || lowBound + anchor.size > rawLower.size) return null
            var best: Pair<Int, Double>? = null
            for (start in lowBound..(rawLower.size - anchor.size)) {
                if (rawLower.subList(start, start + anchor.size) != anchor) continue
                // On a tie the earlier start is kept, because only strictly smaller distances
                // replace the best.
                val d = abs(start.toDouble() / maxOf(1, rawLower.size) - targetRatio)
                if (best == null || d < best.second) best = Pair(start, d)
            }
            return best?.first
        }

        private fun firstAnchor(
            rawLower: List<String>,
            targetRatio: Double,
            candidates: List<List<String>>,
            lowBound: Int,
        ): Pair<Int, Int>? {
            // Candidates are tried longest first. The first length that matches anywhere wins,
            // even if a shorter anchor would land nearer.
            for (anchor in candidates) {
                val pos = bestMatch(rawLower, targetRatio, anchor, lowBound)
                if (pos != null) return Pair(pos, anchor.size)
            }
            return null
        }

        /** Maps a canonical span in [cleaned] back to the raw tokens between its nearest matching
         *  context anchors, longest anchors first. */
        fun alignedHeardSpan(
            canonicalAt: Int,
            length: Int,
            cleaned: List<String>,
            rawLower: List<String>,
            rawTokens: List<String>,
        ): List<String>? {
            // Up to miningAnchorTokens tokens on each side of the span act as context anchors.
            val pre = cleaned.subList(maxOf(0, canonicalAt - miningAnchorTokens), canonicalAt)
            val postStart = canonicalAt + length
            val post = cleaned.subList(postStart, minOf(cleaned.size, postStart + miningAnchorTokens))
            // Example: canonical at index 5 of 20 cleaned tokens gives 0.25, so raw matches near
            // 25% of the raw text are preferred.
            val targetRatio = canonicalAt.toDouble() / maxOf(1, cleaned.size)

            val start: Int
            if (pre.isNotEmpty()) {
                val candidates = (pre.size downTo 1).map { k -> pre.takeLast(k) }
                val pair = firstAnchor(rawLower, targetRatio, candidates, 0) ?: return null
                // The heard span begins right after the matched pre-anchor.
                start = pair.first + pair.second
            } else if (canonicalAt == 0) {
                start = 0
            } else return null

            val end: Int
            if (post.isNotEmpty()) {
                val candidates = (post.size downTo 1).map { k -> post.take(k) }
                // The post-anchor is searched from start onward, so end is never before start.
                val pair = firstAnchor(rawLower, targetRatio, candidates, start) ?: return null
                end = pair.first
            } else if (postStart >= cleaned.size) {
                end = rawLower.size
            } else return null

            // Empty spans and spans longer than 7 raw tokens are rejected.
            if (end <= start || end - start > 7) return null
            // The sublist is copied so the result does not stay a view of rawTokens.
            return rawTokens.subList(start, end).toList()
        }

        /**
         * Add a heard→canonical confusion to a learned entry's variants once it repeats.
         */
        fun promoteFarConfusionIfWarranted(e: DictionaryEntry, heard: String): DictionaryEntry {
            val h = heard.trim()
            // Only learned entries with a heard text of three or more characters can gain
            // variants.
            if (e.provenance != EntryProvenance.learned || h.length < 3) return e
            val confusion = e.confusions?.firstOrNull { it.heard.lowercase() == h.lowercase() }
                ?: return e
            // The confusion must have been seen at least twice.
            if (confusion.count < 2) return e
            if (Tokenizer.words(h).all { CommonWords.isCommonOrContraction(it) }) return e
            // Heard text that sounds nearly identical to the canonical is not added as a variant.
            if (DictionaryApplier.normalizedPhoneticDistance(h, e.canonical) < 0.2) return e
            if (e.variants.any { it.lowercase() == h.lowercase() }) return e
            return e.copy(variants = capVariants(e.variants + h))
        }

        const val miningAnchorTokens = 3
        const val miningOccurrenceAttempts = 3
        const val minedConfusionCeiling = 0.65
        const val maxMinedPerDictation = 2
        const val confusionPromotionThreshold = 2

        /** A term is worth learning when it has at least two characters and is not made up only
         *  of common words. */
        fun isWorthLearning(term: String): Boolean {
            val t = term.trim()
            if (t.length < 2) return false
            // Words are split on single spaces only.
            val words = t.split(" ").filter { it.isNotEmpty() }
            return if (words.size > 1) !words.all { CommonWords.isCommon(it) } else !CommonWords.isCommon(t)
        }

        /** Whether the longest common token subsequence covers at least 60% of [inserted]'s words. */
        fun sharesAnchor(inserted: String, final: String): Boolean {
            val a = Tokenizer.words(inserted).map { it.lowercase() }
            val b = Tokenizer.words(final).map { it.lowercase() }
            if (a.isEmpty() || b.isEmpty()) return false
            // This is a longest-common-subsequence table. Example: 5 inserted words need a common
            // subsequence of at least 3.
            val dp = Array(a.size + 1) { IntArray(b.size + 1) }
            for (i in 1..a.size) for (j in 1..b.size) {
                dp[i][j] = if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1] + 1
                           else maxOf(dp[i - 1][j], dp[i][j - 1])
            }
            return dp[a.size][b.size].toDouble() >= 0.6 * a.size
        }

        /** Both texts non-empty, differing beyond case, and close enough in length. */
        fun isLikelyCorrection(inserted: String, final: String): Boolean {
            val a = inserted.trim()
            val b = final.trim()
            if (a.isEmpty() || b.isEmpty() || a.lowercase() == b.lowercase()) return false
            // Example: a 100-character insert accepts a final text of 40 to 160 characters, and
            // never more than 600.
            return b.length <= 600 && abs(a.length - b.length) <= 60
        }

        /** The text to compare against: [inserted] when there is no field value, otherwise the
         *  last inserted.length + 40 characters of the field value. */
        fun reinforcementSource(inserted: String, finalFieldValue: String?): String {
            if (finalFieldValue.isNullOrEmpty()) return inserted
            // Example: a 50-character insert compares against the last 90 characters of the field.
            return finalFieldValue.takeLast(inserted.length + 40)
        }

        /** Reinforcement requires learning from edits to be on and the user to be signed in. */
        fun reinforcementEligible(learnFromEdits: Boolean, signedIn: Boolean): Boolean =
            learnFromEdits && signedIn

        /** A teach displaces a pending reinforcement only when both recorded the same inserted text. */
        fun teachSupersedesPendingReinforcement(pendingInsertedText: String, taughtInsertedText: String): Boolean =
            pendingInsertedText == taughtInsertedText

        /** Whole-word ("bug" must not reinforce inside "debug"), case-insensitive. */
        fun containsWholeWord(text: String, term: String): Boolean {
            // Terms shorter than two characters never match.
            if (term.length < 2) return false
            val pattern = Pattern.compile("\\b" + Pattern.quote(term) + "\\b",
                                          Pattern.CASE_INSENSITIVE)
            return pattern.matcher(text).find()
        }

        /** whole-word occurrence counts in [text], case-insensitive. */
        internal fun wholeWordCount(text: String, term: String): Int {
            if (term.length < 2) return 0
            val pattern = Pattern.compile("\\b" + Pattern.quote(term) + "\\b",
                                          Pattern.CASE_INSENSITIVE)
            val m = pattern.matcher(text)
            var n = 0
            while (m.find()) n++
            return n
        }

        /** Keep pairs whose canonical occurs whole-word in [text] at least as often as it occurs
         *  among [pairs]. */
        fun confirmedRecoveredPairs(
            pairs: List<ASRReconciler.Replacement>,
            text: String,
        ): List<ASRReconciler.Replacement> {
            if (pairs.isEmpty()) return emptyList()
            val need = HashMap<String, Int>()
            // Example: two pairs with canonical "Foo" need "foo" whole-word at least twice in the
            // text, otherwise both pairs are dropped.
            for (p in pairs) need.merge(p.canonical.lowercase(), 1) { a, b -> a + b }
            return pairs.filter { wholeWordCount(text, it.canonical) >= (need[it.canonical.lowercase()] ?: 1) }
        }
    }
}
