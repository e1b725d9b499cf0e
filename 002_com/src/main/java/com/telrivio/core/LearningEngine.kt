/*
 * Learns dictionary entries from the gap between the text dictation inserted and the text the user
 * finally kept, and also from proposals, address wins, cleanup output and recovered pairs. `learn`
 * diffs the inserted and final tokens into runs. Each run goes to an address correction, a
 * whole-phrase swap, or per-token edits judged by the classifier, and each path ends in
 * `applyCorrection` and `settleAuthority`; afterwards learned terms the user removed are demoted.
 * Every path changes the caller's `UserDictionary` in place, clamping scores around the fixed bars
 * 0.59, 0.65 and 1.5. Companion helpers hold newly created entries back for a verdict-driven
 * release and supply the token alignment and trimming used to mine heard forms.
 */
package com.telrivio.core

import java.util.UUID
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state besides the classifier; each method reads and writes only the `UserDictionary` it
 * is given, plus any ledger it is handed.
 */
class LearningEngine {

    /**
     * Filled during one call. `learned` gets a term each time a correction touches it, so it can
     * repeat. `created` holds only newly upserted terms, and `demoted` holds terms passed to
     * `registerRevert`. `holdCreated` later empties `created` and prunes `learned`.
     */
    data class Outcome(
        val learned: MutableList<String> = mutableListOf(),
        val created: MutableList<String> = mutableListOf(),
        val demoted: MutableList<String> = mutableListOf(),
        var ignored: Int = 0,
    )

    private val classifier = EditClassifier()

    fun learn(
        inserted: String,
        final: String,
        dict: UserDictionary,
        now: Double = nowSeconds(),
        quarantine: Boolean = false,
        observationId: String? = null,
        takeId: String? = null,
    ): Outcome {
        /**
         * Each indexed run carries `toStart`, the index of its first token in the final text; the
         * cursor below uses it to place token edits for the mid-sentence casing check.
         */
        val indexedRuns = EditDiffer.indexedRuns(Tokenizer.words(inserted), Tokenizer.words(final))
        val runs = indexedRuns.map { it.run }
        val out = Outcome()
        /**
         * Without an observation id a fresh random id is used, so authority events from separate
         * calls never coincide.
         */
        val eventId = observationId ?: UUID.randomUUID().toString()
        // Per-call (correct→misheard) keys. Only the first occurrence of a pair
        // in one `learn` call counts as a confusion; repeats get casing-only
        // treatment. Casing is not part of the key.
        val appliedInThisCall = mutableSetOf<String>()
        /**
         * Snapshot taken before any learning, so entries created later in this same call are not
         * seen as known by the classifier.
         */
        val knownLowercased = dict.all.map { it.canonical.lowercase() }.toSet()
        /**
         * Answers whether a final-token index sits mid-sentence; both the run-level and the
         * edit-level casing reasons read it.
         */
        val finalPositions = CanonicalCasing.FinalPositions(final)
        // An address correction, if any, is bound to one run and uses the
        // take-scoped event id when a take id is available.
        val addressCorrection = AddressLearning.correction(runs)

        /**
         * `runIndex` matches the index `AddressLearning.correction` reported, because both come
         * from the same `runs` order.
         */
        for ((runIndex, indexedRun) in indexedRuns.withIndex()) {
            val run = indexedRun.run
            val firstFinalTokenIndex = indexedRun.toStart
            // Used by the address and phrase paths, which treat the whole run as one replacement
            // starting at its first final token.
            val runCasingReason = CanonicalCasing.MutationReason.ObservedCorrection(
                midSentence =
                    finalPositions.isMidSentence(firstFinalTokenIndex),
            )
            if (addressCorrection != null && addressCorrection.runIndex == runIndex) {
                // Falls back to the call's own event id when there is no take id, so the address
                // path always records some event.
                val allowAuthority = addressEventId(takeId) ?: eventId
                learnAddressCorrection(
                    addressCorrection,
                    quarantine,
                    allowAuthority,
                    appliedInThisCall,
                    dict,
                    now,
                    out,
                    runCasingReason,
                )
                // An address run is fully handled here; neither the phrase swap nor the token diff
                // sees it.
                continue
            }
            // Whole-run-first: try the intact run as a phrase swap before
            // diffing it into token edits.
            if (learnPhraseConfusion(
                    run, quarantine, eventId, appliedInThisCall, dict, now, out,
                    runCasingReason,
                )
            ) continue

            // Walks final-token indices within the run. A deletion has no final token, so it
            // reuses the current index without advancing; any other edit advances by one. For
            // example, a run at final index 5 with edits [deletion, substitution] gives both edits
            // index 5, then the cursor moves to 6.
            var tokenCursor = firstFinalTokenIndex
            for (edit in EditDiffer.diff(run.from, run.to)) {
                val finalIndex = tokenCursor
                if (edit.kind != AtomicEdit.Kind.deletion) tokenCursor += 1
                // `knownLowercased` lets the classifier recognise terms already in the dictionary
                // regardless of case.
                val c = classifier.classify(edit, knownLowercased)
                when (c.verdict) {
                    EditClassifier.Classification.Verdict.correction,
                    EditClassifier.Classification.Verdict.capitalizationOnly,
                    -> {
                        // Read before `applyCorrection` runs, so `settleAuthority` receives the
                        // enforcement state from before this observation.
                        val existingBeforeObservation = dict.get(EntryId.forTerm(c.to))
                        val existedEnforced = existingBeforeObservation?.isEnforced == true
                        // One observation must not become many confusion samples.
                        val pairKey = "${c.to.lowercase()}→${c.from.lowercase()}"
                        // Unlike the run-level reason, this one uses the edit's own final index.
                        val casingReason = CanonicalCasing.MutationReason.ObservedCorrection(
                            midSentence =
                                finalPositions.isMidSentence(finalIndex),
                        )
                        // A repeated pair may only change the learned display form; score,
                        // confirmations and authority are left alone.
                        if (pairKey in appliedInThisCall) {
                            applyCanonicalCasing(c.from, c.to, casingReason, dict)
                        } else {
                            appliedInThisCall += pairKey
                            // `c.confidence` scales the score bump, adding 0.2 × confidence to an
                            // existing entry.
                            applyCorrection(c.from, c.to, c.confidence, dict, now, out, casingReason)
                            settleAuthority(
                                EntryId.forTerm(c.to),
                                eventId,
                                quarantine,
                                existedEnforced,
                                dict,
                            )
                        }
                    }
                    // Counted only; nothing is written for these verdicts.
                    EditClassifier.Classification.Verdict.contentEdit,
                    EditClassifier.Classification.Verdict.ignore,
                    -> out.ignored += 1
                }
            }
        }

        // A learned, unpinned term that was present in the inserted text and
        // is gone from the final text counts as a revert.
        dict.all
            .filter { it.provenance == EntryProvenance.learned && !it.pinnedReplacement }
            .map { it.canonical }
            .forEach { canon ->
                if (containsWholeWord(inserted, canon) && !containsWholeWord(final, canon)) {
                    // The check runs over the dictionary after this call's learning, so entries
                    // updated just above are included. `registerRevert` may remove the entry
                    // outright.
                    registerRevert(canon, dict, now); out.demoted += canon
                }
            }
        return out
    }

    /**
     * Teaches one misheard→correct pair from a proposal. The stored bump never uses more than 0.5
     * confidence, while the full confidence decides the capping and enforcement steps below.
     */
    fun applyProposal(
        misheard: String,
        correct: String,
        confidence: Double,
        dict: UserDictionary,
        now: Double = nowSeconds(),
        learningPolicy: String? = null,
        observationId: String? = null,
        takeId: String? = null,
    ): Outcome {
        val out = Outcome()
        val term = correct.trim()
        // A blank or whitespace-only correction teaches nothing and returns an empty outcome.
        if (term.isEmpty()) return out
        // For example, a term `ab|cd` with heard `ab cd` is rejected, because the pipe sits
        // between two letters and was not heard.
        if (hasStrayInWordSymbol(misheard, term)) return out
        // Address proposals use the take-scoped event id when a take id is available.
        val eventId = if (AddressLearning.parseBareAddress(term) != null) {
            addressEventId(takeId) ?: observationId
        } else {
            observationId
        }
        // Snapshot taken before any write; `existedEnforced` later decides whether a
        // low-confidence proposal gets capped.
        val entryBefore = dict.get(EntryId.forTerm(term))
        val existedEnforced = entryBefore?.isEnforced == true
        // Edge-truncation pairs are only taught to a manual, pinned or
        // authority-earning canonical.
        if (DictionaryEntry.edgeTruncationPair(term, misheard.trim())) {
            val earnedCanonical =
                entryBefore?.provenance == EntryProvenance.manual ||
                    entryBefore?.pinnedReplacement == true ||
                    entryBefore?.hasEarnedAuthority == true
            if (!earnedCanonical) return out
        }

        // An event already recorded on the entry is not learned again.
        val repeatsObservedEvent = eventId != null &&
            entryBefore?.authorityEvents?.contains(eventId) == true
        // A repeat still lists the term as learned but skips the score and confirmation bump; the
        // event is then recorded again below.
        if (repeatsObservedEvent) {
            out.learned += term
        } else {
            // With confidence capped at 0.5, an existing entry gains at most 0.1 and a new one
            // starts at no more than 0.45.
            applyCorrection(
                misheard.trim(),
                term,
                min(confidence, 0.5),
                dict,
                now,
                out,
                CanonicalCasing.MutationReason.Derived,
            )
        }
        // Manual and pinned entries keep their score; for others the event is recorded before the
        // score rules apply.
        dict.update(EntryId.forTerm(term)) { e ->
            if (e.provenance == EntryProvenance.manual || e.pinnedReplacement) return@update e
            // With no event id the entry passes through unrecorded and only the score rules apply.
            val eventRecorded =
                eventId?.let(e::recordingAuthorityEvent) ?: e
            // Earned authority lifts the score; a low-confidence proposal for a
            // previously unenforced entry stays just below enforcement.
            if (eventRecorded.hasEarnedAuthority) {
                // For example, an entry at 0.4 that now has earned authority is raised to 0.65,
                // while one at 0.9 stays at 0.9.
                eventRecorded.copy(score = max(eventRecorded.score, 0.65))
            } else if (!existedEnforced && confidence < 0.85) {
                // For example, a confidence of 0.7 on an entry that was not enforced at 0.62 drops
                // it to 0.59; an entry at 0.45 stays at 0.45.
                eventRecorded.copy(score = min(eventRecorded.score, 0.59))
            } else {
                eventRecorded
            }
        }
        // The policy is only set when the caller supplies one and the entry has none yet.
        if (learningPolicy != null) {
            dict.update(EntryId.forTerm(term)) { e ->
                // An existing policy is kept.
                if (e.learningPolicy != null) return@update e
                e.copy(learningPolicy = learningPolicy)
                    .clampedForContextualVersionedLearning()
            }
        }
        // High-confidence proposals may enforce.
        if (confidence >= 0.85) {
            // Runs after the capping step. Since the cap branch requires confidence below 0.85,
            // the two never both apply; here the score rises to at least 0.65.
            dict.update(EntryId.forTerm(term)) { e ->
                if (e.provenance == EntryProvenance.manual || e.pinnedReplacement) e else {
                    e.copy(score = max(e.score, 0.65))
                        .clampedForContextualVersionedLearning()
                }
            }
        }
        return out
    }

    /**
     * The per-call result of `recordAddressWins`, split by what happened to each canonical
     * address.
     */
    data class AddressWinOutcome(
        val reinforced: List<String> = emptyList(),
        val created: List<String> = emptyList(),
        val pending: List<String> = emptyList(),
    ) {
        /**
         * True when no address was reinforced, created or left pending.
         */
        val isEmpty: Boolean get() = reinforced.isEmpty() && created.isEmpty() && pending.isEmpty()
    }

    /**
     * Count one win for each bare address present in [acceptedText] and spoken
     * in [raw]. An existing entry is reinforced directly and its pending wins
     * are dropped; a previously unseen address is created as a learned entry
     * once it has two recorded events. The returned ledger is the caller's to
     * persist.
     */
    fun recordAddressWins(
        acceptedText: String,
        raw: String,
        takeId: String,
        dict: UserDictionary,
        ledger: AddressWinLedger,
        now: Double = nowSeconds(),
    ): Pair<AddressWinLedger, AddressWinOutcome> {
        // Without a take id no event id can be formed, so the ledger comes back unchanged.
        if (takeId.isEmpty()) return ledger to AddressWinOutcome()
        // One event id per take; every address found in this call records the same event.
        val eventId = AddressWinLedger.eventId(takeId)
        var updated = ledger
        val reinforced = ArrayList<String>()
        val created = ArrayList<String>()
        val pending = ArrayList<String>()
        for (address in AddressLearning.bareAddresses(acceptedText)) {
            // An address present only in the accepted text, and not spoken in the raw transcript,
            // earns no win.
            if (!AddressLearning.spokenEquivalentInRaw(raw, address.canonical)) continue
            val id = EntryId.forTerm(address.canonical)
            val existing = dict.get(id)
            if (existing != null) {
                // Once an entry exists, ledger wins for that address are no longer needed and are
                // dropped.
                updated = updated.forget(address.canonical)
                dict.update(id) { entry ->
                    if (entry.provenance == EntryProvenance.manual || entry.pinnedReplacement) entry
                    else {
                        // Manual and pinned entries are skipped above; other entries gain the
                        // take's event and, if that earns authority, a score of at least 0.65.
                        val recorded = entry.recordingAuthorityEvent(eventId)
                        if (recorded.hasEarnedAuthority) {
                            recorded.copy(score = max(recorded.score, 0.65))
                        } else {
                            recorded
                        }
                    }
                }
                reinforced += address.canonical
                continue
            }
            // `record` returns the new ledger and the events stored so far. The first take leaves
            // one event, so the address stays pending; a second take with its own id brings two,
            // and the entry is created.
            val (afterRecord, events) = updated.record(address.canonical, eventId, now)
            updated = afterRecord
            // Fewer than two events keeps the address pending in the ledger only; nothing is
            // written to the dictionary.
            if (events.size < 2) {
                pending += address.canonical
                continue
            }
            // The address graduates to an entry, so its ledger record is forgotten.
            updated = updated.forget(address.canonical)
            // The entry is created already at 0.65, unlike the path through `applyCorrection`,
            // which starts new entries lower.
            dict.upsert(
                DictionaryEntry(
                    canonical = address.canonical,
                    provenance = EntryProvenance.learned,
                    score = 0.65,
                    confirmations = 1,
                    createdAt = now,
                    lastSeenAt = now,
                    // Reuse the entry's trim-and-cap policy for authority events.
                    authorityEvents = DictionaryEntry.cappedAuthorityEvents(events),
                ),
            )
            created += address.canonical
        }
        // The dictionary was changed in place; the returned ledger must be stored by the caller,
        // or the pending wins are lost.
        return updated to AddressWinOutcome(reinforced, created, pending)
    }

    /** Canonical forms of dictionary entries present (whole-word) in `text`,
     *  except those listed in `excluding`. */
    fun confirmedTerms(
        text: String,
        dict: UserDictionary,
        excluding: List<String> = emptyList(),
    ): List<String> {
        // Empty text matches nothing, so no dictionary scan is done.
        if (text.isEmpty()) return emptyList()
        // De-dupe against `excluding` so a term handled elsewhere is not
        // reinforced twice.
        val excl = excluding.map { it.lowercase() }.toSet()
        // Canonicals shorter than two characters never match, because `containsWholeWord` rejects
        // them.
        return dict.all.mapNotNull { e ->
            if (e.canonical.lowercase() in excl) null
            else e.canonical.takeIf { containsWholeWord(text, it) }
        }
    }

    /** Confirmed canonicals present (whole-word) in the inserted text that
     *  were not spoken in the raw transcript. */
    fun unobservedConfirmedTerms(
        inserted: String,
        raw: String,
        dict: UserDictionary,
        excluding: List<String> = emptyList(),
    ): List<String> =
        confirmedTerms(inserted, dict, excluding).filter { !containsWholeWord(raw, it) }

    /** Variant acquisition is disabled; nothing is written or returned. */
    fun acquireVariants(
        raw: String,
        final: String,
        dict: UserDictionary,
        now: Double = nowSeconds(),
    ): List<String> {
        return emptyList()
    }

    /**
     * Reinforce a set of canonical terms the user kept in the accepted text.
     * score → min(1.5, score+0.05); sub-threshold entries are CAPPED just below
     * the promotion bar (0.59) so accumulation alone never promotes.
     */
    fun reinforceConfirmed(terms: List<String>, dict: UserDictionary, now: Double = nowSeconds()) {
        // The cap tests the old score. An entry at 0.57 goes to 0.59 and then stays there on every
        // later call, while 0.6 becomes 0.65 and 1.48 becomes 1.5. Confirmations and `lastSeen`
        // change either way.
        terms.forEach { term ->
            val id = EntryId.forTerm(term)
            dict.update(id) { e ->
                val s = e.score + 0.05
                e.copy(
                    score = if (e.score >= 0.6) min(1.5, s) else min(0.59, s),
                    confirmations = e.confirmations + 1,
                    lastSeenAt = now,
                )
            }
        }
    }

    /**
     * Mine a heard→canonical confusion for enforced entries whose canonical
     * appears in the cleaned text but not in the raw transcript. At most
     * [maxMinedPerDictation] entries receive a confusion per call; returns
     * their canonicals.
     */
    fun mineCleanupConfusions(
        raw: String,
        cleaned: String,
        dict: UserDictionary,
        excluding: List<String> = emptyList(),
        confirmedIn: String? = null,
        now: Double = nowSeconds(),
    ): List<String> {
        // Raw tokens keep their original case so the mined heard form keeps its casing; matching
        // uses the lowercased copies.
        val rawTokens = Tokenizer.words(raw)
        val cleanedTokens = Tokenizer.words(cleaned).map { it.lowercase() }
        if (rawTokens.isEmpty() || cleanedTokens.isEmpty()) return emptyList()
        val rawLower = rawTokens.map { it.lowercase() }
        val excl = excluding.map { it.lowercase() }.toSet()
        val mined = ArrayList<String>()
        // Sorted by lowercase canonical, so when more than `maxMinedPerDictation` (2) entries
        // qualify, the alphabetically first ones win.
        for (e in dict.all.sortedBy { it.canonical.lowercase() }) {
            if (mined.size >= maxMinedPerDictation) break
            // Only enforced entries with a canonical of at least three characters are candidates.
            if (!e.isEnforced || e.canonical.length < 3) continue
            val canonLower = e.canonical.lowercase()
            if (canonLower in excl) continue
            val canonTokens = Tokenizer.words(canonLower)
            // Canonicals of one to four tokens; longer ones are skipped.
            if (canonTokens.size !in 1..4) continue
            // When `confirmedIn` is given, the canonical must also occur there as a whole word.
            if (confirmedIn != null && !containsWholeWord(confirmedIn, e.canonical)) continue
            // Only a canonical the raw transcript missed can yield a heard form.
            if (firstOccurrence(canonTokens, rawLower) != null) continue
            var minedHeard: String? = null
            // At most three occurrences in the cleaned text are tried; the first that yields an
            // admissible, new heard form is used.
            for (anchor in occurrences(canonTokens, cleanedTokens, miningOccurrenceAttempts)) {
                // Null when the anchors around this occurrence cannot be placed in the raw tokens.
                val span = alignedHeardSpan(
                    anchor,
                    canonTokens.size,
                    cleanedTokens,
                    rawLower,
                    rawTokens,
                ) ?: continue
                // Null when trimming is ambiguous; otherwise the span is narrowed toward the
                // canonical's sound.
                val heardTokens = minedGrain(span, e.canonical, canonTokens.size) ?: continue
                val heard = heardTokens.joinToString(" ")
                val heardLower = heard.lowercase()
                // Requires 3 to 40 scalars, 1 to 4 tokens and text that differs from the canonical
                // beyond case.
                if (!minedHeardAdmissible(heard, heardTokens.size) ||
                    heardLower == canonLower
                ) continue
                // A span made only of common words or contractions is not a
                // mishearing of the canonical.
                if (heardTokens.all { CommonWords.isCommonOrContraction(it.lowercase()) }) continue
                // The heard form must be new and stay within the mined-confusion
                // ceiling of the canonical.
                if (!e.variants.any { it.lowercase() == heardLower } &&
                    dict.get(EntryId.forTerm(heard)) == null &&
                    !(DictionaryApplier.normalizedPhoneticDistance(heard, e.canonical) > minedConfusionCeiling)
                ) {
                    // The heard form must not be a variant already, must not be its own entry, and
                    // may sit at exactly 0.65 distance, since only distances above the ceiling are
                    // rejected.
                    minedHeard = heard
                    break
                }
            }
            val heard = minedHeard ?: continue
            // The confusion is recorded first, so promotion sees the updated count and adds a
            // variant once the count reaches 2.
            dict.update(e.id) { cur ->
                promoteFarConfusionIfWarranted(cur.recordConfusion(heard, now), heard)
            }
            // Counts toward the per-call cap whether or not promotion added a variant.
            mined += e.canonical
        }
        return mined
    }

    /**
     * Record each recovered `heard → canonical` pair as a confusion on its
     * ENFORCED entry. Returns the canonicals that received a confusion.
     */
    fun recordRecoveredConfusions(
        pairs: List<ASRReconciler.Replacement>,
        dict: UserDictionary,
        now: Double = nowSeconds(),
    ): List<String> {
        // A canonical can appear more than once here when it recovers different heard forms.
        val recorded = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        pairs.forEach { p ->
            if (!seen.add("${p.heard.lowercase()}→${p.canonical.lowercase()}")) return@forEach
            val id = EntryId.forTerm(p.canonical)
            // Absent or unenforced entries get no confusion.
            if (dict.get(id)?.isEnforced != true) return@forEach
            dict.update(id) { cur ->
                promoteFarConfusionIfWarranted(cur.recordConfusion(p.heard, now), p.heard)
            }
            recorded += p.canonical
        }
        return recorded
    }

    fun registerRevert(canonical: String, dict: UserDictionary, now: Double = nowSeconds()) {
        val id = EntryId.forTerm(canonical)
        // Nothing to revert when the term has no entry.
        val cur = dict.get(id) ?: return
        if (cur.provenance == EntryProvenance.manual || cur.pinnedReplacement) return  // manual is sticky
        // The revert penalty is 0.8 off the current score.
        val reverted = cur.score - 0.8
        // An enforced entry with at least two authority events is kept: its
        // score is clamped into 0.35..0.59 instead of removing it.
        if (cur.isEnforced && (cur.authorityEvents?.size ?: 0) >= 2) {
            // For example, with two or more events a score of 1.2 becomes 0.4, 0.9 becomes 0.35
            // and 1.5 becomes 0.59; the entry is never removed on this path.
            dict.update(id) { e ->
                e.copy(
                    score = max(0.35, min(reverted, 0.59)),
                    reverts = e.reverts + 1,
                    lastSeenAt = now,
                )
            }
            return
        }
        // For example, 0.84 drops to about 0.04 and the entry is removed, while 1.0 drops to 0.2
        // and is kept with one more revert.
        if (reverted < 0.05) {
            dict.remove(id)
        } else {
            dict.update(id) { e ->
                e.copy(score = reverted, reverts = e.reverts + 1, lastSeenAt = now)
            }
        }
    }

    /**
     * Whole-run swap: learn `run.from → run.to` as a phrase confusion. Returns
     * true when it consumed the run (the caller skips the token diff for it).
     *
     * Gates, all required:
     *  - shape: both sides non-empty, at least one at least two words, at most
     *    four words each;
     *  - not identity: the phrases differ case-insensitively;
     *  - the target phrase already has an entry and the normalized phonetic
     *    distance is below 0.55.
     */
    private fun learnPhraseConfusion(
        run: EditDiffer.Run,
        quarantine: Boolean,
        eventId: String,
        appliedInThisCall: MutableSet<String>,
        dict: UserDictionary,
        now: Double,
        out: Outcome,
        casingReason: CanonicalCasing.MutationReason,
    ): Boolean {
        // Pure insertions and pure deletions are not phrase swaps.
        if (run.from.isEmpty() || run.to.isEmpty()) return false
        // A one-word→one-word run returns false here and is left to the token diff.
        if (run.from.size < 2 && run.to.size < 2) return false
        if (run.from.size > 4 ||
            run.to.size > 4
        ) return false
        val fromPhrase = run.from.joinToString(" ")
        val toPhrase = run.to.joinToString(" ")
        // A case-only change is not a confusion; the token path handles capitalization.
        if (fromPhrase.lowercase() == toPhrase.lowercase()) return false

        val id = EntryId.forTerm(toPhrase)
        // Phrase swaps only strengthen an existing entry; they never create one.
        val existing = dict.get(id) ?: return false
        val distance = DictionaryApplier.normalizedPhoneticDistance(fromPhrase, toPhrase)
        if (distance >= 0.55) return false
        // Read before the update so authority settling sees the state from before this
        // observation.
        val wasEnforced = existing.isEnforced

        // Re-observing the same phrase correction in one utterance is casing at
        // most; it must not inflate confirmations or score.
        val pairKey = "${toPhrase.lowercase()}→${fromPhrase.lowercase()}"
        // Returning true still consumes the run, so the token diff does not learn its parts
        // either.
        if (pairKey in appliedInThisCall) {
            applyCanonicalCasing(fromPhrase, toPhrase, casingReason, dict)
            return true
        }
        appliedInThisCall += pairKey

        // Confidence falls from 1.0 (capped to 0.9) at distance 0 to about 0.5 near 0.55. Distance
        // 0.275 gives 0.75, which adds 0.15 to the score.
        val confidence = min(0.9, 0.5 + 0.5 * (1.0 - distance / 0.55))
        // Only learned entries may have their display form re-cased; manual and other entries keep
        // their canonical.
        val updated = existing.recordConfusion(fromPhrase, now).copy(
            canonical = if (existing.provenance == EntryProvenance.learned) {
                CanonicalCasing.resolvedCanonical(
                    existing.canonical,
                    fromPhrase,
                    toPhrase,
                    casingReason,
                )
            } else {
                existing.canonical
            },
            score = min(1.5, existing.score + 0.2 * confidence),
            confirmations = existing.confirmations + 1,
            lastSeenAt = now,
        )
        // Promotion sees the freshly recorded confusion count for the same heard phrase.
        val promoted = promoteFarConfusionIfWarranted(updated, fromPhrase)
        // The whole precomputed entry replaces whatever is stored under that id.
        dict.update(existing.id) { promoted }
        // Settled after the write so the event lands on the updated entry.
        settleAuthority(existing.id, eventId, quarantine, wasEnforced, dict)
        out.learned += toPhrase
        return true
    }

    /** Take-scoped address event id, or null without a take id. */
    private fun addressEventId(takeId: String?): String? =
        if (takeId.isNullOrEmpty()) null else AddressLearning.eventId(takeId)

    private fun learnAddressCorrection(
        address: AddressLearning.Correction,
        quarantine: Boolean,
        eventId: String,
        appliedInThisCall: MutableSet<String>,
        dict: UserDictionary,
        now: Double,
        out: Outcome,
        casingReason: CanonicalCasing.MutationReason,
    ) {
        val id = EntryId.forTerm(address.canonical)
        val existing = dict.get(id)
        // Enforcement is captured before `applyCorrection` changes the score.
        val wasEnforced = existing?.isEnforced == true
        val pairKey = "${address.canonical.lowercase()}→${address.heard.lowercase()}"
        // A repeated address pair is skipped outright; unlike the token and phrase paths, it gets
        // no casing update.
        if (!appliedInThisCall.add(pairKey)) return
        // For example, domain distance 0 gives 0.9 (capped from 1.0), 0.2 gives 0.75, and 0.4
        // gives 0.5.
        val confidence = min(0.9, 0.5 + 0.5 * (1.0 - address.domainDistance / 0.4))
        applyCorrection(
            address.heard,
            address.canonical,
            confidence,
            dict,
            now,
            out,
            casingReason,
        )
        // Settled after the correction, so a newly created entry also receives the event.
        settleAuthority(id, eventId, quarantine, wasEnforced, dict)
    }

    /**
     * Records the event on the entry. Earned authority lifts the score to at
     * least 0.65; a quarantined observation of a previously unenforced entry
     * is capped just below enforcement. Manual and pinned entries are untouched.
     */
    private fun settleAuthority(
        id: EntryId,
        eventId: String,
        quarantine: Boolean,
        wasEnforced: Boolean,
        dict: UserDictionary,
    ) {
        dict.update(id) { entry ->
            if (entry.provenance == EntryProvenance.manual || entry.pinnedReplacement) return@update entry
            // The event is recorded before any branch, so it is stored even when the score is
            // unchanged.
            val recorded = entry.recordingAuthorityEvent(eventId)
            // Earned authority is checked first, so it overrides quarantine: a quarantined
            // observation that earns authority still lifts the score to 0.65.
            when {
                recorded.hasEarnedAuthority -> recorded.copy(score = max(recorded.score, 0.65))
                quarantine && !wasEnforced -> recorded.copy(score = min(recorded.score, 0.59))
                else -> recorded
            }
        }
    }

    /** Updates only the display form of a learned entry from an observed correction. */
    private fun applyCanonicalCasing(
        misheard: String,
        correct: String,
        reason: CanonicalCasing.MutationReason,
        dict: UserDictionary,
    ) {
        val id = EntryId.forTerm(correct)
        val cur = dict.get(id) ?: return
        if (cur.provenance != EntryProvenance.learned) return // manual/pinned display forms are sticky
        val resolved = CanonicalCasing.resolvedCanonical(cur.canonical, misheard, correct, reason)
        // No write when re-casing yields the same display form.
        if (resolved == cur.canonical) return
        dict.update(id) { it.copy(canonical = resolved) }
    }

    private fun applyCorrection(
        misheard: String,
        correct: String,
        confidence: Double,
        dict: UserDictionary,
        now: Double,
        out: Outcome,
        casingReason: CanonicalCasing.MutationReason,
    ) {
        val id = EntryId.forTerm(correct)
        val cur = dict.get(id)
        // Checked before the existing/new split, so an edge-truncation pair can never create a
        // fresh entry.
        if (DictionaryEntry.edgeTruncationPair(correct, misheard)) {
            // Edge-truncation pairs only update a manual, pinned or
            // authority-earning entry; nothing new is created.
            val hasStanding = cur != null && (
                cur.provenance == EntryProvenance.manual ||
                    cur.pinnedReplacement ||
                    cur.hasEarnedAuthority
            )
            if (!hasStanding) return
        }
        if (cur != null) {
            // For example, a score of 0.5 with confidence 0.75 becomes 0.65; the total never
            // exceeds 1.5.
            val updated = cur.recordConfusion(misheard, now).copy(
                canonical = if (cur.provenance == EntryProvenance.learned) {
                    CanonicalCasing.resolvedCanonical(
                        cur.canonical,
                        misheard,
                        correct,
                        casingReason,
                    )
                } else {
                    cur.canonical
                },
                score = min(1.5, cur.score + 0.2 * confidence),
                confirmations = cur.confirmations + 1,
                lastSeenAt = now,
            )
            // Promotion sees the confusion count that includes this observation.
            val promoted = promoteFarConfusionIfWarranted(updated, misheard)
            dict.update(cur.id) { promoted }
            out.learned += correct
        } else if (isWorthLearning(correct)) {
            // The starting score is 0.35 + 0.2 × confidence, so 0.5 gives 0.45 and 0.9 gives 0.53.
            val fresh = DictionaryEntry(
                canonical = correct, variants = emptyList(), provenance = EntryProvenance.learned,
                score = min(1.5, 0.35 + 0.2 * confidence),
                confirmations = 1, createdAt = now, lastSeenAt = now,
            ).recordConfusion(misheard, now)
            dict.upsert(fresh)
            out.learned += correct; out.created += correct
        }
    }

    companion object {
        /** Limits for arbiter candidates per take. */
        const val ARBITER_CANDIDATE_LIMIT = 4
        const val ARBITER_CANDIDATE_MAX_LENGTH = 60
        /**
         * Used by `capVariants`, which drops the oldest variants past this count.
         */
        const val maxStoredVariants = 16
        /**
         * Caps how many entries one `mineCleanupConfusions` call may change.
         */
        const val maxMinedPerDictation = 2
        /**
         * Maximum context tokens taken on each side of a canonical when aligning cleaned text to
         * raw tokens.
         */
        const val miningAnchorTokens = 3
        /**
         * Upper bound on scalars in a mined heard form; the lower bound, 3, is fixed in
         * `minedHeardAdmissible`.
         */
        const val maxMinedHeardCharacters = 40
        /**
         * Caps how many cleaned-text occurrences of a canonical are tried per entry.
         */
        const val miningOccurrenceAttempts = 3
        /**
         * A stored confusion must have been seen at least this many times before it becomes a
         * variant.
         */
        const val confusionPromotionThreshold = 2

        /**
         * A set of single-byte ASCII symbols, compared byte by byte in `hasStrayInWordSymbol`.
         */
        private val STRAY_IN_WORD: Set<Byte> = "[]{};|\\^~`".toByteArray(Charsets.UTF_8).toSet()

        /**
         * True when [term] has a bracket-, brace- or pipe-like symbol between
         * two ASCII letters that [heard] does not contain.
         */
        fun hasStrayInWordSymbol(heard: String, term: String): Boolean {
            // Only ASCII A–Z and a–z count; bytes of non-ASCII UTF-8 characters are negative as
            // Kotlin `Byte` and never match.
            fun isLetter(b: Byte): Boolean = b in 65..90 || b in 97..122
            val bytes = term.toByteArray(Charsets.UTF_8)
            // Fewer than three bytes cannot place a symbol between two letters.
            if (bytes.size < 3) return false
            val heardBytes = heard.toByteArray(Charsets.UTF_8).toSet()
            for (i in 1 until bytes.size - 1) {
                val b = bytes[i]
                // For example, `ab|cd` with heard `ab cd` returns true, but with heard `ab|cd` it
                // returns false because the pipe was heard.
                if (b in STRAY_IN_WORD && isLetter(bytes[i - 1]) && isLetter(bytes[i + 1]) && b !in heardBytes) {
                    return true
                }
            }
            return false
        }

        /**
         * Remove every entry newly created by [outcome] from the dictionary and
         * from the outcome, and hand them back for a later release.
         */
        fun holdCreated(outcome: Outcome, dict: UserDictionary): List<DictionaryEntry> {
            val heldIds = outcome.created.map { EntryId.forTerm(it) }.toSet()
            // When nothing was created there is nothing to hold, and the outcome is left
            // untouched.
            if (heldIds.isEmpty()) return emptyList()
            // Ids no longer in the dictionary are dropped; the rest are returned sorted by
            // lowercase canonical.
            val held = heldIds.mapNotNull { dict.get(it) }.sortedBy { it.canonical.lowercase() }
            heldIds.forEach { dict.remove(it) }
            // Removes every `learned` entry whose id matches a held one, including repeats.
            outcome.learned.removeAll { EntryId.forTerm(it) in heldIds }
            outcome.created.clear()
            return held
        }

        /**
         * Decide which held learnings may land back in the dictionary. Nothing
         * is released on a DENY verdict; an entry rejected by its candidate
         * verdict stays out, and an entry subsumed by a longer applied term is
         * released only when its candidate was explicitly accepted.
         */
        fun releaseHeld(
            held: List<DictionaryEntry>,
            verdict: ProposerVerdict?,
            appliedTerms: List<String>,
            dict: UserDictionary,
            candidateVerdicts: Map<String, Boolean> = emptyMap(),
        ): List<DictionaryEntry> {
            // A DENY verdict releases nothing, and the held entries stay out of the dictionary.
            if (verdict == ProposerVerdict.DENY) return emptyList()
            return held.mapNotNull { entry ->
                // Key-based: an entry already present under the held term's id
                // is not overwritten.
                if (dict.get(entry.id) != null) return@mapNotNull null
                // Per-candidate verdict, only when the step was accepted.
                val approved = if (verdict == ProposerVerdict.ACCEPTED) {
                    // Per-candidate verdicts are keyed by lowercase canonical; a missing key
                    // yields null, meaning no explicit verdict.
                    candidateVerdicts[entry.canonical.lowercase()]
                } else null
                if (approved == false) return@mapNotNull null
                // For example, held `quinoa` with applied `quinoa salad` is subsumed; the exact
                // same term, ignoring case, is not.
                val subsumed = appliedTerms.any { applied ->
                    !applied.equals(entry.canonical, ignoreCase = true) &&
                        containsWholeWord(applied, entry.canonical)
                }
                // A subsumed entry needs an explicit true verdict, which only exists under
                // ACCEPTED.
                if (approved != true && subsumed) return@mapNotNull null
                dict.upsert(entry)
            }
        }

        /**
         * Up to [ARBITER_CANDIDATE_LIMIT] held canonicals that occur as a whole
         * span in [final], de-duplicated case-insensitively.
         */
        fun arbiterCandidates(held: List<DictionaryEntry>, final: String): List<String> {
            val out = mutableListOf<String>()
            val seen = mutableSetOf<String>()
            for (entry in held) {
                // Stops after `ARBITER_CANDIDATE_LIMIT` (4) terms, in the order `held` is given.
                if (out.size >= ARBITER_CANDIDATE_LIMIT) break
                val term = entry.canonical.trim()
                // The trimmed term must be between 1 and 60 characters.
                if (term.isEmpty() || term.length > ARBITER_CANDIDATE_MAX_LENGTH) continue
                // Whitespace is legitimate; C0/C1 control characters are not.
                if (term.any { it.code < 0x20 || it.code in 0x7F until 0xA0 }) continue
                if (!occursAsWholeSpan(term, final)) continue
                // The first casing seen is kept; later case-variants of the same term are skipped.
                if (seen.add(term.lowercase())) out += term
            }
            return out
        }

        /** Case-insensitive occurrence of [term] in [text] that is not directly
         *  preceded or followed by a letter or number. */
        internal fun occursAsWholeSpan(term: String, text: String): Boolean {
            if (term.isEmpty()) return false
            var from = 0
            // After a rejected match the search resumes one character later, so overlapping
            // occurrences are also tried. For example, `ab` in `cab ab` fails at index 1 (preceded
            // by `c`) and succeeds at index 4.
            while (from <= text.length) {
                val at = text.indexOf(term, from, ignoreCase = true)
                if (at < 0) return false
                val end = at + term.length
                // The code-point accessors let a surrogate-pair letter next to the match count as
                // a word character.
                val preceded = at > 0 && isWordChar(Character.codePointBefore(text, at))
                val followed = end < text.length &&
                    isWordChar(Character.codePointAt(text, end))
                if (!preceded && !followed) return true
                from = at + 1
            }
            return false
        }

        /**
         * Counts letters and number categories only. Underscore and combining marks are not word
         * characters here, unlike regex `\b` in `containsWholeWord`.
         */
        private fun isWordChar(codePoint: Int): Boolean {
            if (Character.isLetter(codePoint)) return true
            return when (Character.getType(codePoint)) {
                Character.DECIMAL_DIGIT_NUMBER.toInt(),
                Character.LETTER_NUMBER.toInt(),
                Character.OTHER_NUMBER.toInt(),
                -> true
                else -> false
            }
        }

        /** Keeps the most recent [maxStoredVariants] variants. */
        fun capVariants(variants: List<String>): List<String> =
            if (variants.size <= maxStoredVariants) variants else variants.takeLast(maxStoredVariants)

        /**
         * Mined heard forms whose normalized phonetic distance to the canonical exceeds this are
         * not stored.
         */
        const val minedConfusionCeiling: Double = 0.65

        fun firstOccurrence(needle: List<String>, haystack: List<String>): Int? =
            occurrences(needle, haystack, limit = 1).firstOrNull()

        /**
         * Returns the start indices of exact, case-sensitive matches from left to right, up to
         * `limit`; callers lowercase both lists first. For example, needle [b, c] in [a, b, c, b,
         * c] with limit 3 gives [1, 3].
         */
        fun occurrences(needle: List<String>, haystack: List<String>, limit: Int): List<Int> {
            // An empty needle, a needle longer than the haystack, or a non-positive limit finds
            // nothing.
            if (needle.isEmpty() || needle.size > haystack.size || limit <= 0) return emptyList()
            val out = mutableListOf<Int>()
            for (start in 0..haystack.size - needle.size) {
                if (haystack.subList(start, start + needle.size) == needle) {
                    out += start
                    if (out.size >= limit) break
                }
            }
            return out
        }

        /**
         * Trim one token at a time from either edge of [span] while that lowers
         * the phonetic distance to [canonical], down to [floor] tokens (at least
         * one). Returns null when trimming either edge improves and the two
         * trims differ, since the span is then ambiguous.
         */
        fun minedGrain(
            span: List<String>,
            canonical: String,
            floor: Int,
        ): List<String>? {
            var heard = span
            // A floor below one is raised to one, so at least one token always remains.
            val limit = max(1, floor)
            var steps = 0
            // Each pass drops one token, and `steps` bounds the loop by the original span length.
            while (heard.size > limit && steps < span.size) {
                steps++
                val current = DictionaryApplier.normalizedPhoneticDistance(heard.joinToString(" "), canonical)
                val leadingTrim = heard.drop(1)
                val trailingTrim = heard.dropLast(1)
                val leadingImproves = trimImproves(leadingTrim, canonical, current)
                val trailingImproves = trimImproves(trailingTrim, canonical, current)
                // When both trims improve but leave different tokens, neither can be preferred, so
                // the span is rejected.
                if (leadingImproves && trailingImproves &&
                    leadingTrim.map(String::lowercase) != trailingTrim.map(String::lowercase)
                ) {
                    return null
                }
                // When only one edge improves, that edge is trimmed. With span [so, keen, wa] and
                // floor 1, if dropping `so` lowers the distance the result becomes [keen, wa]; if
                // neither edge improves, the current span is returned.
                heard = when {
                    leadingImproves -> leadingTrim
                    trailingImproves -> trailingTrim
                    else -> return heard
                }
            }
            return heard
        }

        private fun trimImproves(candidate: List<String>, canonical: String, current: Double): Boolean {
            if (candidate.isEmpty()) return false
            val joined = candidate.joinToString(" ")
            // A trim leaving fewer than three scalars never counts as an improvement.
            if (CanonicalCasing.scalarCount(joined) < 3) return false
            // A trim leaving only common words or contractions never counts as an improvement.
            if (candidate.all { CommonWords.isCommonOrContraction(it.lowercase()) }) return false
            return DictionaryApplier.normalizedPhoneticDistance(joined, canonical) < current
        }

        fun minedHeardAdmissible(heard: String, tokens: Int): Boolean {
            val scalars = CanonicalCasing.scalarCount(heard)
            // For example, `ab` (2 scalars) and any 41-scalar form are rejected, as are forms over
            // four tokens.
            return scalars >= 3 && scalars <= maxMinedHeardCharacters && tokens in 1..4
        }

        /**
         * Locate the raw tokens corresponding to the canonical occurrence at
         * [canonicalAt] in [cleaned], anchored on up to [miningAnchorTokens]
         * neighbouring tokens on each side. Returns null when an anchor cannot
         * be found or the span is empty or longer than seven tokens.
         */
        fun alignedHeardSpan(
            canonicalAt: Int,
            length: Int,
            cleaned: List<String>,
            rawLower: List<String>,
            rawTokens: List<String>,
        ): List<String>? {
            // Up to three cleaned tokens directly before the canonical, fewer at the start of the
            // text.
            val before = cleaned.subList(
                maxOf(0, canonicalAt - miningAnchorTokens),
                canonicalAt,
            )
            val afterStart = canonicalAt + length
            // Up to three cleaned tokens directly after the canonical.
            val after = cleaned.subList(
                afterStart,
                minOf(cleaned.size, afterStart + miningAnchorTokens),
            )
            // The canonical's relative position, from 0 to 1, is used to choose among repeated
            // anchor matches in the raw tokens.
            val canonicalRatio = canonicalAt.toDouble() / maxOf(1, cleaned.size)
            fun bestMatch(anchor: List<String>, lowBound: Int): Int? {
                // `lowBound` keeps the after-anchor from matching before the span start.
                if (anchor.isEmpty() || lowBound + anchor.size > rawLower.size) return null
                val matches = ArrayList<Pair<Int, Double>>()
                (lowBound..rawLower.size - anchor.size).forEach { start ->
                    if (rawLower.subList(start, start + anchor.size) == anchor) {
                        val ratio = start.toDouble() / maxOf(1, rawLower.size)
                        // Each match is scored by how far its relative raw position is from the
                        // canonical's relative position.
                        matches += start to abs(ratio - canonicalRatio)
                    }
                }
                // On a tie `minByOrNull` keeps the first, earliest match.
                return matches.minByOrNull { it.second }?.first
            }

            // Anchors are tried longest first; each is matched at the position
            // closest to the canonical's relative position in the cleaned text.
            fun firstAnchor(chain: List<List<String>>, lowBound: Int): Pair<Int, Int>? =
                chain.firstNotNullOfOrNull { anchor ->
                    bestMatch(anchor, lowBound)?.let { it to anchor.size }
                }

            // For example, before [i, ate] gives the chain [[i, ate], [ate]], tried longest first,
            // each ending next to the canonical.
            val preChain = (before.size downTo 1).map(before::takeLast)
            val start = if (before.isNotEmpty()) {
                // The span starts right after the matched before-anchor.
                val (beforeStart, beforeSize) = firstAnchor(preChain, 0) ?: return null
                beforeStart + beforeSize
            } else {
                // Without before-tokens the canonical must open the cleaned text, and the span
                // then starts at raw index 0.
                if (canonicalAt != 0) return null
                0
            }
            // For example, after [today, we] gives [[today, we], [today]], each starting next to
            // the canonical.
            val postChain = (after.size downTo 1).map(after::take)
            val end = if (after.isNotEmpty()) {
                // The end is the raw index where the after-anchor begins.
                firstAnchor(postChain, start)?.first ?: return null
            } else {
                // Without after-tokens the canonical must close the cleaned text, and the span
                // then runs to the end of the raw tokens.
                if (afterStart < cleaned.size) return null
                rawLower.size
            }
            // Cleaned [i, ate, quinoa, today] against raw [i, ate, keen, wa, today] gives start 2
            // and end 4, so the span is [keen, wa]. Spans of zero tokens or more than seven are
            // rejected, and tokens keep their raw casing.
            return if (end > start && end - start <= 7) rawTokens.subList(start, end).toList() else null
        }

        fun promoteFarConfusionIfWarranted(
            e: DictionaryEntry,
            heard: String,
        ): DictionaryEntry {
            val trimmed = heard.trim()
            // Only learned entries, with a heard form of at least three characters after trimming,
            // can gain a variant.
            if (e.provenance != EntryProvenance.learned || trimmed.length < 3) return e
            // Entries with a learning policy, versioned pairs and edge
            // truncations never gain a variant here.
            if (e.learningPolicy != null) return e
            if (DictionaryEntry.riskyVersionedPair(e.canonical, trimmed)) return e
            if (DictionaryEntry.edgeTruncationPair(e.canonical, trimmed)) return e
            // Without stored confusions there is no count to check.
            val confusions = e.confusions ?: return e
            // The heard form is matched case-insensitively against stored confusions.
            val stored = confusions.firstOrNull { it.heard.lowercase() == trimmed.lowercase() }
                ?: return e
            // For example, a stored count of 1 leaves the entry unchanged, while 2 lets the checks
            // below proceed.
            if (stored.count < confusionPromotionThreshold) return e
            // A heard form made only of common words, or one that sounds almost
            // like the canonical, is not stored as a variant.
            if (Tokenizer.words(trimmed).all { CommonWords.isCommonOrContraction(it) }) return e
            // Forms closer than 0.2 in normalized phonetic distance are not stored as variants.
            if (DictionaryApplier.normalizedPhoneticDistance(trimmed, e.canonical) < 0.2) {
                return e
            }
            val lowered = trimmed.lowercase()
            if (e.variants.any { it.lowercase() == lowered }) return e
            // When the list is full, `capVariants` keeps the newest 16, so the new form stays and
            // the oldest is dropped.
            return e.copy(variants = capVariants(e.variants + trimmed))
        }

        fun isWorthLearning(term: String): Boolean {
            val t = term.trim()
            // Terms under two characters after trimming are never learned.
            if (t.length < 2) return false
            // Splits on single spaces only; runs of spaces leave empty pieces, which are filtered
            // out.
            val words = t.split(" ").filter { it.isNotEmpty() }
            // A multi-word term is rejected only when every word is common.
            return if (words.size > 1) {
                !words.all { CommonWords.isCommon(it) }
            } else {
                !CommonWords.isCommon(t)
            }
        }

        /**
         * True when the lowercase token sequences share a longest common
         * subsequence of at least 60% of the inserted tokens, or when the edit
         * is a structural address replacement.
         */
        fun sharesAnchor(inserted: String, final: String): Boolean {
            val a = Tokenizer.words(inserted).map { it.lowercase() }
            val b = Tokenizer.words(final).map { it.lowercase() }
            if (a.isEmpty() || b.isEmpty()) return false
            // A standard longest-common-subsequence table of size (a+1)×(b+1) over the lowercase
            // tokens.
            val dp = Array(a.size + 1) { IntArray(b.size + 1) }
            for (i in 1..a.size) {
                for (j in 1..b.size) {
                    dp[i][j] = if (a[i - 1] == b[j - 1]) {
                        dp[i - 1][j - 1] + 1
                    } else {
                        max(dp[i - 1][j], dp[i][j - 1])
                    }
                }
            }
            // The bar depends on the inserted length only. For example, five inserted tokens need
            // a common subsequence of at least three.
            if (dp[a.size][b.size] >= 0.6 * a.size) return true
            // Falls back to the structural address check when the token overlap is too low.
            return AddressLearning.isStructuralAddressReplacement(inserted, final)
        }

        /**
         * Quarantine gate: both texts non-empty, different beyond casing, the
         * final text at most 600 characters and the lengths within 60
         * characters of each other.
         */
        fun isLikelyCorrection(inserted: String, final: String): Boolean {
            val a = inserted.trim()
            val b = final.trim()
            // Texts that are empty after trimming are never a correction.
            if (a.isEmpty() || b.isEmpty()) return false
            if (a.lowercase() == b.lowercase()) return false
            // For example, 100 inserted characters against 170 final characters fails the
            // 60-character gap.
            return b.length <= 600 && abs(a.length - b.length) <= 60
        }

        /**
         * The tail of the final field value long enough to cover the inserted
         * text plus 40 characters, or [inserted] when there is no field value.
         */
        fun reinforcementSource(inserted: String, finalFieldValue: String?): String {
            // Without a field value, the inserted text itself is the reinforcement source.
            if (finalFieldValue.isNullOrEmpty()) return inserted
            // For example, 20 inserted characters take the last 60 characters of the field; a
            // shorter field value is returned whole.
            return finalFieldValue.takeLast(inserted.length + 40)
        }

        /**
         * Both the setting and sign-in are required.
         */
        fun reinforcementEligible(learnFromEdits: Boolean, signedIn: Boolean): Boolean =
            learnFromEdits && signedIn

        /** A teach supersedes a pending reinforcement for the same inserted text. */
        fun teachSupersedesPendingReinforcement(
            pendingInsertedText: String,
            taughtInsertedText: String,
        ): Boolean = pendingInsertedText == taughtInsertedText

        fun containsWholeWord(text: String, term: String): Boolean {
            // Single-character terms never match.
            if (term.length < 2) return false
            // The term is matched literally. The boundaries follow regex `\b`, which treats
            // underscore as a word character, unlike `occursAsWholeSpan`.
            val re = Pattern.compile("\\b${Pattern.quote(term)}\\b", Pattern.CASE_INSENSITIVE)
            return re.matcher(text).find()
        }

        /**
         * Keeps the recovered pairs whose canonical occurs (whole-word) in
         * [text] at least as many times as there are pairs naming that
         * canonical.
         */
        fun confirmedRecoveredPairs(
            pairs: List<ASRReconciler.Replacement>,
            text: String,
        ): List<ASRReconciler.Replacement> {
            // With no pairs there is nothing to confirm.
            if (pairs.isEmpty()) return emptyList()
            val need = HashMap<String, Int>()
            // Counts how many pairs name each lowercase canonical.
            pairs.forEach { p -> need.merge(p.canonical.lowercase(), 1, Int::plus) }
            // Pairs for one canonical are kept or dropped together. For example, two pairs naming
            // `quinoa` need two whole-word occurrences; a single occurrence drops both.
            return pairs.filter { wholeWordCount(text, it.canonical) >= (need[it.canonical.lowercase()] ?: 1) }
        }

        internal fun wholeWordCount(text: String, term: String): Int {
            if (term.length < 2) return 0
            val re = Pattern.compile("\\b${Pattern.quote(term)}\\b", Pattern.CASE_INSENSITIVE)
            // Counts non-overlapping matches, left to right.
            val m = re.matcher(text); var n = 0; while (m.find()) n++; return n
        }
    }
}
