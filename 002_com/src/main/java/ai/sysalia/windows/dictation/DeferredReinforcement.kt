/*
 * Runs delayed, passive dictionary learning for the newest paste, and explicit teach and undo as
 * well. arm stores one Pending and starts a timer. A text observation (beginObservation,
 * windowAttached, onWindowEnded) can stop that timer or take the candidate early; otherwise
 * schedule runs the blind fireUnobserved pass. Every dictionary change goes through
 * edits.applyLearning. The owner and the learn-from-edits setting are checked again before, inside
 * and after each change. Arbitrated results may then start an async proposer pass, and
 * undoCreatedTerms can veto that pass through recentlyUndone.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.util.Log

import com.telrivio.core.ASRReconciler
import com.telrivio.core.AddressWinLedger
import com.telrivio.core.AddressWinLedgerStore
import com.telrivio.core.DictionaryEntry
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.EntryId
import com.telrivio.core.EntryProvenance
import com.telrivio.core.LearningEngine
import com.telrivio.core.SonioxContextLanding
import com.telrivio.core.SonioxContextSuppressionStore
import com.telrivio.core.TermProposerAnswer
import com.telrivio.core.UserDictionary

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Deferred, passive reinforcement of dictionary terms for pastes.
 *
 * [arm] records a paste for the current owner and starts a [windowMs] timer.
 * When the paste is observed, [onWindowEnded] learns from the field's final
 * text; when the timer runs out unobserved, a blind local pass runs instead.
 * The optional AI proposer is only used when [proposeTermsForOwner] is set.
 *
 * Pending and observation state is guarded by a local lock.
 */
class DeferredReinforcement(
    private val edits: DictionaryEdits,
    /** Whether learning from edits is enabled; read on every call. */
    private val learnFromEdits: () -> Boolean,
    /** The current immutable context owner; learning is suppressed whenever
     *  the owner it started under is no longer current. */
    private val ownerProvider: () -> DurableTakeOwner?,
    /** Fires after local learning changes the dictionary. */
    private val onChanged: () -> Unit,
    private val scope: CoroutineScope,
    /** Records adverse Soniox context landings and clears learned terms. */
    private val sonioxContextSuppression: SonioxContextSuppressionStore? = null,
    /** Address-win state; advanced only via [AddressWinLedgerStore.commitIfAdmitted]
     *  after the dictionary mutation has run. */
    private val addressWinLedger: AddressWinLedgerStore? = null,
    private val aiTermProposer: () -> Boolean = { false },
    private val proposeTermsForOwner: (suspend (
        DurableTakeOwner,
        before: String,
        after: String,
        candidates: List<String>,
    ) -> TermProposerAnswer?)? = null,
    private val windowMs: Long = WINDOW_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Called after deferred/teach learning persists an automatic-term moment. */
    private val onCreated: (LearnedMoment) -> Unit = {},
) {
    // One engine instance is shared by the observed, blind, teach and proposer paths. It is only
    // used inside applyLearning blocks or for stateless checks.
    private val learner: LearningEngine = LearningEngine()

    // Guards pending, observation and job together, so a timer firing, a rearm and an observation
    // claiming the candidate cannot each take the same Pending.
    private val lock = Any()
    private var pending: Pending? = null
    private var observation: Observation? = null
    private var job: Job? = null
    // Maps an undone (owner, observationId) to when it was undone, as read from now(). It is a
    // concurrent map outside the lock because undo writes it and proposer coroutines read and
    // prune it.
    private val recentlyUndone = ConcurrentHashMap<ObservationKey, Long>()

    /** Entries auto-created by one learning observation, as complete snapshots. */
    data class LearnedMoment(
        val owner: DurableTakeOwner,
        val observationId: String,
        val created: List<CreatedEntrySnapshot>,
    ) {
        // Derived from the snapshots, so the terms always match the entries that undo will compare
        // against.
        val terms: List<String> get() = created.map { it.canonical }
    }

    // Holds the whole entry as it was at creation, not just its spelling. Undo and proposer
    // supersession remove an entry only if it still matches this exact snapshot.
    data class CreatedEntrySnapshot(val entry: DictionaryEntry) {
        val canonical: String get() = entry.canonical
    }

    /** Outcome of one local learning pass. */
    private data class LearnResult(
        val owner: DurableTakeOwner,
        val observationId: String,
        val takeId: String?,
        val learned: List<String>,
        val created: List<CreatedEntrySnapshot>,
        val dictionaryChanged: Boolean,
        val arbitrated: Boolean,
        /** Still-held auto-created entries handed to the proposer (empty when
         *  [arbitrated] is false). */
        val held: List<DictionaryEntry> = emptyList(),
    )

    /**
     * Start a window: a paste was just typed. Cancels any in-flight window —
     * only the newest paste is examinable — and arms a fresh one.
     * [excludedTerms] gates per-paste auto-reinforcement only; mined cleanup
     * pairs use [miningExcludedTerms] and recovered ASR pairs are not filtered.
     */
    fun arm(
        insertedText: String,
        rawTranscript: String,
        evidenceId: String,
        excludedTerms: List<String>,
        miningExcludedTerms: List<String> = excludedTerms,
        contextTerms: List<String> = emptyList(),
        cleanedForMining: String? = null,
        recoveredPairs: List<ASRReconciler.Replacement> = emptyList(),
    ) {
        /**
         * With no current owner there is nothing to learn under, so any older window and
         * observation are dropped as well.
         */
        val owner = ownerProvider() ?: run {
            cancel()
            return
        }
        /**
         * This first check runs without the lock so an ineligible paste clears state through
         * cancel(). The check inside the lock covers a setting or owner change that happens in
         * between.
         */
        if (!passiveEligible(owner)) {
            cancel()
            return
        }
        synchronized(lock) {
            if (!passiveEligible(owner)) return
            // The old timer is cancelled before pending is replaced. The schedule identity check
            // would also drop it.
            job?.cancel()
            // armedAtMs keeps the original deadline, so onWindowEnded can reschedule only the time
            // that is left.
            val p = Pending(
                owner = owner,
                insertedText = insertedText,
                rawTranscript = rawTranscript,
                excludedTerms = excludedTerms,
                miningExcludedTerms = miningExcludedTerms,
                contextTerms = contextTerms,
                evidenceId = evidenceId,
                armedAtMs = now(),
                cleanedForMining = cleanedForMining,
                recoveredPairs = recoveredPairs,
            )
            pending = p
            // The job is started while holding the lock. Its body waits on the same lock before it
            // checks that pending is still p.
            job = schedule(p, windowMs)
        }
    }

    /**
     * Prepare passive text observation before the insertion is made.
     * Returns whether the generation may observe. This installs no timer.
     */
    fun beginObservation(insertedText: String, owner: DurableTakeOwner): Boolean {
        // Clearing comes before the eligibility check, so a false result also leaves no
        // observation behind.
        synchronized(lock) {
            // Drop any stale observation first, so a new insertion is never
            // compared with an older field.
            observation = null
            if (!passiveEligible(owner)) return false
            observation = Observation(owner, insertedText)
            return true
        }
    }

    /** A real editing action exists; immediately stop passive release. */
    fun windowAttached(insertedText: String) {
        // This only stops the timer. pending is kept so that onWindowEnded can still claim it as
        // an observed paste.
        synchronized(lock) {
            val observed = observation ?: return
            // The observation, the pending paste and the current owner must all refer to the same
            // insertion. Otherwise a timer belonging to another paste could be stopped.
            if (observed.insertedText != insertedText || !passiveEligible(observed.owner)) return
            if (pending?.insertedText != insertedText) return
            if (pending?.owner != observed.owner) return
            job?.cancel()
            job = null
        }
    }

    /**
     * The observation of [insertedText] has ended. [finalValue] is the field's
     * text at that moment, or null when it could not be read. An unreadable
     * field leaves a matching pending candidate on its original deadline;
     * otherwise the candidate is taken now and learning runs on the observed
     * before/after text.
     */
    fun onWindowEnded(insertedText: String, baselineValue: String?, finalValue: String?) {
        // Claim the observation under the lock; dictionary work runs off-lock.
        val observed = synchronized(lock) {
            // A missing observation or one for different text returns here. An older insertion's
            // late end event cannot claim a newer paste.
            val current = observation ?: return
            if (current.insertedText != insertedText) return
            // The observation is taken exactly once. A second end event for the same text finds
            // nothing.
            observation = null
            current
        }
        val owner = observed.owner
        if (!passiveEligible(owner)) return
        // Unreadable field: the candidate is not consumed. This also restarts a timer that
        // windowAttached may have stopped.
        if (finalValue == null) {
            synchronized(lock) {
                val p = pending
                if (p != null && p.insertedText == insertedText && p.owner == owner &&
                    passiveEligible(owner)
                ) {
                    // Keep the armed candidate on the remainder of its window.
                    val elapsed = now() - p.armedAtMs
                    job?.cancel()
                    job = schedule(p, (windowMs - elapsed).coerceAtLeast(0L))
                }
            }
            return
        }
        // The candidate is claimed only if both text and owner match. Otherwise the learning below
        // still runs on the observation but has no paste to reinforce (matched is null).
        val matched = synchronized(lock) {
            val p = pending
            if (p != null && p.insertedText == insertedText && p.owner == owner) {
                pending = null
                job?.cancel()
                job = null
                p
            } else {
                null
            }
        }
        // Checked again because the owner or setting may have changed while the lock was released.
        if (!passiveEligible(owner)) return
        val excluded = matched?.excludedTerms ?: emptyList()
        if (matched != null) {
            // Only the first adverse canonical from the landing evaluation is recorded for this
            // paste. The timestamp is in epoch seconds from the system clock, not from the
            // injected now.
            val adverse = SonioxContextLanding.evaluate(
                attachedTerms = matched.contextTerms,
                raw = matched.rawTranscript,
                insertedText = matched.insertedText,
                finalText = finalValue,
            ).adverseCanonicals.firstOrNull()
            if (adverse != null && passiveEligible(owner)) {
                val changed = sonioxContextSuppression?.recordAdverseLanding(
                    id = EntryId.forTerm(adverse),
                    evidenceId = matched.evidenceId,
                    now = System.currentTimeMillis() / 1000.0,
                ) ?: false
                // changed is false when no suppression store is configured, so nothing is logged.
                if (changed) {
                    Log.i(
                        "SonioxContext",
                        "adverse accepted; suppressed-count=" +
                            "${sonioxContextSuppression?.suppressedCount ?: 0}",
                    )
                }
            }
        }
        // With no baseline the inserted text stands in for the field before editing. Both sides
        // are cut to their last LEARN_REGION characters: a 10,000-char field compares characters
        // 6,000 to 9,999 only.
        val old = (baselineValue ?: insertedText).takeLast(LEARN_REGION)
        val new = finalValue.takeLast(LEARN_REGION)
        val fieldChanged = old != new
        // A changed field that shares no anchor with the paste was edited
        // elsewhere and is not learned as a correction.
        val anchored = fieldChanged && LearningEngine.sharesAnchor(old.trim(), new)
        // Diagnostic only: an unchanged read proves no edit happened after the
        // paste, not that the paste was correct.
        if (!fieldChanged) {
            Log.i(
                "learn",
                "observe: field unchanged from our insert (${new.length} chars) — " +
                    "no correction typed, nothing to learn",
            )
        } else if (!anchored) {
            Log.i(
                "learn",
                "observe: field changed (${old.length}→${new.length} chars) but " +
                    "shares no anchor with our text — not treated as a correction",
            )
        }
        // Correction learning and the matched paste's reinforcement run in one
        // serialized dictionary mutation.
        var stagedAddressLedger: AddressWinLedger? = null
        // learnCorrection controls only the correction half. The block below runs whenever
        // runLocalLearning is eligible, even when anchored is false. It returns false when no
        // paste was matched.
        val result = runLocalLearning(
            owner = owner,
            before = old,
            after = new,
            passive = true,
            learnCorrection = anchored,
            takeId = matched?.evidenceId,
        ) { entries ->
            var mutated = false
            matched?.let { active ->
                val source = LearningEngine.reinforcementSource(insertedText, finalValue)
                active.cleanedForMining?.let { cleaned ->
                    val mined = learner.mineCleanupConfusions(
                        raw = active.rawTranscript,
                        cleaned = cleaned,
                        dict = entries,
                        excluding = active.miningExcludedTerms,
                        confirmedIn = source,
                    )
                    if (mined.isNotEmpty()) {
                        Log.i("learn", "mined cleanup-fix confusions: $mined")
                        mutated = true
                    }
                }
                // The ledger is advanced on a copy from snapshot(). The result is only staged here
                // and committed after applyLearning has returned.
                addressWinLedger?.let { ledger ->
                    val (nextLedger, verified) = learner.recordAddressWins(
                        acceptedText = source,
                        raw = active.rawTranscript,
                        takeId = active.evidenceId,
                        dict = entries,
                        ledger = ledger.snapshot(),
                    )
                    // Staged even when nothing was verified. A later check decides whether it is
                    // committed.
                    stagedAddressLedger = nextLedger
                    if (verified.reinforced.isNotEmpty() ||
                        verified.created.isNotEmpty()
                    ) {
                        Log.i(
                            "learn",
                            "address wins: reinforced=${verified.reinforced.size} " +
                                "created=${verified.created.size}",
                        )
                        mutated = true
                    }
                }
                // Only recovered pairs that the final text confirms are recorded. The blind path
                // records all of them.
                val recovered = LearningEngine.confirmedRecoveredPairs(
                    active.recoveredPairs,
                    source,
                )
                if (recovered.isNotEmpty()) {
                    val recoveredMined = learner.recordRecoveredConfusions(
                        recovered,
                        entries,
                    )
                    if (recoveredMined.isNotEmpty()) {
                        Log.i(
                            "learn",
                            "recorded ASR-recovered confusions: $recoveredMined",
                        )
                        mutated = true
                    }
                }
                // excluded comes from excludedTerms, while mining above uses miningExcludedTerms.
                // The two lists can differ.
                val terms = learner.confirmedTerms(source, entries, excluded)
                if (terms.isNotEmpty()) {
                    learner.reinforceConfirmed(terms, entries)
                    mutated = true
                }
            }
            // Reporting true makes this pass count as a dictionary change even when no correction
            // was learned.
            mutated
        }
        // The ledger commit runs after the mutation and is admitted only while the owner is still
        // current when commitIfAdmitted calls the predicate.
        stagedAddressLedger?.let { nextLedger ->
            addressWinLedger?.commitIfAdmitted(nextLedger) {
                ownerStillCurrent(owner)
            }
        }
        // A null result means the owner or the setting no longer allowed learning. Then nothing is
        // published and the proposer is not started.
        if (result != null) {
            publishLocalResult(owner, result)
            launchProposerIfNeeded(
                owner = owner,
                before = old,
                after = new,
                passive = true,
                local = result,
            )
        }
    }

    /**
     * Explicit teach from an old/new text pair. Not gated by the
     * learn-from-edits setting, only by the current owner.
     */
    fun teach(oldText: String, newText: String): Boolean {
        // Explicit teach uses eligible with passive false, so only ownership is checked, not
        // learnFromEdits.
        val owner = ownerProvider() ?: return false
        if (!ownerStillCurrent(owner)) return false
        // Drops the pending blind reinforcement when this teach supersedes it, so the corrected
        // paste is not also reinforced as accepted.
        cancelIfPendingFor(oldText)
        val result = runLocalLearning(
            owner = owner,
            before = oldText,
            after = newText,
            passive = false,
            learnCorrection = true,
        ) { false } ?: return false
        publishLocalResult(owner, result)
        launchProposerIfNeeded(
            owner = owner,
            before = oldText,
            after = newText,
            passive = false,
            local = result,
        )
        // Held entries count as a change even if nothing else changed, because the proposer pass
        // may still release them.
        return result.dictionaryChanged || result.held.isNotEmpty()
    }

    /**
     * Bounded exact-snapshot undo. It deliberately runs regardless of the current
     * learning setting; undo must not be trapped behind the latch it repairs.
     */
    fun undoCreatedTerms(moment: LearnedMoment): Boolean {
        // An empty moment has nothing to remove and records no veto.
        if (!ownerStillCurrent(moment.owner) || moment.created.isEmpty()) return false
        // The veto is recorded before the mutation, so a proposer coroutine that checks
        // isObservationUndone afterwards stops for this observation for up to UNDO_VETO_TTL_MS.
        recentlyUndone[ObservationKey(moment.owner, moment.observationId)] = now()
        val removedIds = LinkedHashSet<EntryId>()
        val changed = edits.applyLearning { entries ->
            if (!ownerStillCurrent(moment.owner)) return@applyLearning null
            moment.created.forEach { expected ->
                val current = entries.get(expected.entry.id) ?: return@forEach
                // Removal needs three things: the entry still equals its creation snapshot, it has
                // learned provenance, and it is not pinned. An entry the user has edited, pinned
                // or made manually is kept.
                if (current.matchesExactCreationSnapshot(expected.entry) &&
                    current.provenance == EntryProvenance.learned &&
                    !current.pinnedReplacement
                ) {
                    entries.remove(current.id)
                    removedIds.add(current.id)
                }
            }
            // Checked again after the loop, so ownership lost mid-mutation gives null and the undo
            // does not count as a change.
            if (!ownerStillCurrent(moment.owner)) return@applyLearning null
            // A set of removed ids, or null when none matched. The result counts as changed only
            // when it is non-null.
            removedIds.takeIf(LinkedHashSet<EntryId>::isNotEmpty)
        } != null
        if (changed && ownerStillCurrent(moment.owner)) {
            Log.i("learn", "undo: removed ${removedIds.size} exact auto-created term(s)")
            onChanged()
        }
        return changed
    }

    // Runs one correction pass plus additionalMutation in a single applyLearning call. Returns
    // null only when eligibility fails before or after it. dictionaryChanged is true only when the
    // block returns true, not null.
    private fun runLocalLearning(
        owner: DurableTakeOwner,
        before: String,
        after: String,
        passive: Boolean,
        learnCorrection: Boolean,
        takeId: String? = null,
        additionalMutation: (UserDictionary) -> Boolean,
    ): LearnResult? {
        if (!eligible(owner, passive)) return null
        // Arbitration is decided once, before the mutation, so learn and holdCreated see the same
        // flag that the proposer later relies on.
        val arbitrated = learnCorrection && canArbitrate(owner, before, after, passive)
        // A fresh id per pass ties created snapshots, undo vetoes and proposer work to this pass
        // alone.
        val observationId = UUID.randomUUID().toString()
        var learned = emptyList<String>()
        var created = emptyList<CreatedEntrySnapshot>()
        var held = emptyList<DictionaryEntry>()
        val changed = edits.applyLearning { entries ->
            if (!eligible(owner, passive)) return@applyLearning null
            var mutated = false
            if (learnCorrection) {
                val result = learner.learn(
                    inserted = before,
                    final = after,
                    dict = entries,
                    quarantine = arbitrated,
                    observationId = observationId,
                    takeId = takeId,
                )
                // Created entries are held for the proposer only when arbitrated.
                held = if (arbitrated) {
                    LearningEngine.holdCreated(result, entries)
                } else {
                    emptyList()
                }
                learned = result.learned.toList()
                // Only created terms still in the dictionary become snapshots, keyed by
                // EntryId.forTerm of the canonical.
                created = result.created.mapNotNull { canonical ->
                    entries.get(EntryId.forTerm(canonical))?.let(::CreatedEntrySnapshot)
                }
                // Counts learned or demoted as a change. Created entries are not checked on their
                // own here.
                if (result.learned.isNotEmpty() || result.demoted.isNotEmpty()) {
                    mutated = true
                }
                Log.i(
                    "learn",
                    "local correction: learned=${result.learned.size} created=" +
                        "${result.created.size} demoted=${result.demoted.size} arbitrated=" +
                        "$arbitrated held=${held.size}",
                )
            }
            // The extra mutation runs in the same block, after correction learning, so both see
            // one consistent entries view.
            if (additionalMutation(entries)) mutated = true
            if (!eligible(owner, passive)) return@applyLearning null
            // Gives true or null. Null means nothing changed, whether the block ran to the end or
            // bailed out on eligibility.
            mutated.takeIf { it }
        } != null
        if (!eligible(owner, passive)) return null
        return LearnResult(
            owner = owner,
            observationId = observationId,
            takeId = takeId,
            learned = learned,
            created = created,
            dictionaryChanged = changed,
            arbitrated = arbitrated,
            held = held,
        )
    }

    /** Publish only when the actor still owns the dictionary being mutated. */
    private fun publishLocalResult(owner: DurableTakeOwner, result: LearnResult) {
        // A result is published only by the owner that produced it.
        if (owner != result.owner) return
        // Each learned term clears its suppression record. Ownership is checked before each clear,
        // so a switch part way through stops the rest.
        for (term in result.learned) {
            if (!ownerStillCurrent(owner)) return
            sonioxContextSuppression?.clear(EntryId.forTerm(term))
        }
        if (!ownerStillCurrent(owner)) return
        if (result.dictionaryChanged) onChanged()
        // onCreated fires only for automatic-term creation, after onChanged, and only while the
        // owner is still current.
        if (result.created.isEmpty() || !ownerStillCurrent(owner)) return
        onCreated(
            LearnedMoment(
                owner = owner,
                observationId = result.observationId,
                created = result.created,
            ),
        )
    }

    /**
     * Runs the optional proposer for an arbitrated local result asynchronously.
     * A proposer failure leaves the local dictionary result as it is; applied
     * proposals and released held entries are revalidated against ownership
     * and the undo veto inside the dictionary mutation.
     */
    private fun launchProposerIfNeeded(
        owner: DurableTakeOwner,
        before: String,
        after: String,
        passive: Boolean,
        local: LearnResult,
    ) {
        // Only arbitrated results reach the proposer. canArbitrate already required
        // proposeTermsForOwner, so the null return below is a second guard.
        if (!local.arbitrated) return
        val proposer = proposeTermsForOwner ?: return
        scope.launch {
            if (
                !canArbitrate(owner, before, after, passive) ||
                isObservationUndone(owner, local.observationId)
            ) return@launch
            // Candidates are built from the held entries and the after text before the suspend
            // call, so the proposer sees this pass's view.
            val candidates = LearningEngine.arbiterCandidates(local.held, after)
            // Any exception becomes a null answer: no proposals, a null verdict and no votes. Held
            // entries still go to releaseHeld below with that null verdict.
            val answer = runCatching { proposer(owner, before, after, candidates) }
                .onFailure { Log.i("learn", "proposer failed; held entries keep today's behaviour") }
                .getOrNull()
            ensureActive()
            val proposals = answer?.proposals.orEmpty()
            val verdict = answer?.verdict
            val votes = answer?.candidateVerdicts.orEmpty()
            Log.i(
                "learn",
                "proposer verdict=${verdict?.wire ?: "none"} held=${local.held.size} " +
                    "candidates=${candidates.size} kept=${votes.count { it.value }} " +
                    "dropped=${votes.count { !it.value }}",
            )
            // After the suspend point everything is checked again. With no proposals and nothing
            // held there is no work.
            if (
                !canArbitrate(owner, before, after, passive) ||
                (proposals.isEmpty() && local.held.isEmpty()) ||
                isObservationUndone(owner, local.observationId)
            ) return@launch
            var applied = emptyList<String>()
            var createdSnapshots = emptyList<CreatedEntrySnapshot>()
            // Every step inside the mutation checks canArbitrate and the undo veto again. A
            // failing check returns null for the whole block.
            val changed = edits.applyLearning { entries ->
                if (
                    !canArbitrate(owner, before, after, passive) ||
                    isObservationUndone(owner, local.observationId)
                ) return@applyLearning null
                val list = mutableListOf<String>()
                val moment = mutableSetOf<EntryId>()
                var mutated = false
                proposals.forEach { proposal ->
                    if (
                        !canArbitrate(owner, before, after, passive) ||
                        isObservationUndone(owner, local.observationId)
                    ) return@applyLearning null
                    // Every proposal is tagged with the local observationId and takeId, so an undo
                    // of that observation covers its entries.
                    val result = learner.applyProposal(
                        misheard = proposal.misheard,
                        correct = proposal.correct,
                        confidence = proposal.confidence,
                        dict = entries,
                        observationId = local.observationId,
                        takeId = local.takeId,
                    )
                    if (result.learned.isNotEmpty()) {
                        mutated = true
                        list.addAll(result.learned)
                        moment.addAll(result.created.map { EntryId.forTerm(it) })
                        // A learned proposal supersedes this observation's
                        // unchanged auto-created entries whose spelling it
                        // contains as a whole word.
                        local.created.forEach { snapshot ->
                            if (!canArbitrate(owner, before, after, passive)) return@applyLearning null
                            val canonical = snapshot.canonical
                            // Worked example: if proposal.correct contains the created canonical
                            // as a whole word and differs from it ignoring case, the narrower
                            // auto-created term is removed. It is removed only if it still matches
                            // its creation snapshot, has learned provenance and is not pinned.
                            if (
                                !canonical.equals(proposal.correct, ignoreCase = true) &&
                                LearningEngine.containsWholeWord(proposal.correct, canonical)
                            ) {
                                val current = entries.get(snapshot.entry.id)
                                if (
                                    current?.matchesExactCreationSnapshot(snapshot.entry) == true &&
                                    current.provenance == EntryProvenance.learned &&
                                    !current.pinnedReplacement
                                ) {
                                    entries.remove(snapshot.entry.id)
                                    mutated = true
                                }
                            }
                        }
                    }
                }
                if (
                    !canArbitrate(owner, before, after, passive) ||
                    isObservationUndone(owner, local.observationId)
                ) return@applyLearning null
                // releaseHeld gets the verdict, the per-candidate votes and the terms learned so
                // far, so a held entry already covered by a proposal can be judged against it.
                val released = LearningEngine.releaseHeld(local.held, verdict, list, entries, votes)
                if (released.isNotEmpty()) {
                    mutated = true
                    list.addAll(released.map { it.canonical })
                    // moment is a set of ids, so an entry that is both proposed-created and
                    // released is snapshotted once.
                    moment.addAll(released.map { it.id })
                }
                applied = list
                // Snapshots are read from the entries after this mutation, so a later undo
                // compares against this state.
                createdSnapshots = moment.mapNotNull { id ->
                    entries.get(id)?.let(::CreatedEntrySnapshot)
                }
                mutated.takeIf { it }
            } != null
            // The log, onChanged and onCreated run only when the block changed the dictionary and
            // the owner still holds it.
            if (changed && ownerStillCurrent(owner)) {
                Log.i("learn", "proposer applied ${applied.size} term(s)")
                onChanged()
                if (createdSnapshots.isNotEmpty() && ownerStillCurrent(owner)) {
                    onCreated(
                        LearnedMoment(
                            owner = owner,
                            observationId = local.observationId,
                            created = createdSnapshots,
                        ),
                    )
                }
            }
        }
    }

    // A delay of 0 skips delay(), so an expired window fires at once.
    private fun schedule(expected: Pending, delayMs: Long): Job = scope.launch {
        if (delayMs > 0) delay(delayMs)
        synchronized(lock) {
            // This is an identity check: Pending is a plain class, and any rearm, claim or cancel
            // replaces or clears pending, so a stale timer returns here.
            if (pending !== expected) return@launch
            pending = null
            job = null
            // The blind pass runs while holding the lock, after pending and job are cleared.
            fireUnobserved(expected)
        }
    }

    /** Blind passive learning. The proposer is unavailable on this path. */
    private fun fireUnobserved(p: Pending) {
        // Checked first so an ineligible blind pass never enters applyLearning.
        if (!passiveEligible(p.owner)) return
        val changed = edits.applyLearning { entries ->
            if (!passiveEligible(p.owner)) return@applyLearning null
            var mutated = false
            // With no observed text, mining runs with a null source.
            p.cleanedForMining?.let { cleaned ->
                val mined = learner.mineCleanupConfusions(
                    raw = p.rawTranscript,
                    cleaned = cleaned,
                    dict = entries,
                    excluding = p.miningExcludedTerms,
                    confirmedIn = null,
                )
                if (mined.isNotEmpty()) {
                    Log.i("learn", "mined cleanup-fix confusions: $mined")
                    mutated = true
                }
            }
            // No confirmation step here: every recovered pair armed with the paste is recorded as
            // given.
            if (p.recoveredPairs.isNotEmpty()) {
                val recovered = learner.recordRecoveredConfusions(
                    p.recoveredPairs,
                    entries,
                )
                if (recovered.isNotEmpty()) {
                    Log.i("learn", "recorded ASR-recovered confusions: $recovered")
                    mutated = true
                }
            }
            // Terms are confirmed from the inserted text and raw transcript alone, since no final
            // field text exists on this path.
            val terms = learner.unobservedConfirmedTerms(
                inserted = p.insertedText,
                raw = p.rawTranscript,
                dict = entries,
                excluding = p.excludedTerms,
            )
            if (terms.isNotEmpty()) {
                learner.reinforceConfirmed(terms, entries)
                Log.i("learn", "reinforced ${terms.size} term(s) from an accepted dictation")
                mutated = true
            }
            // Eligibility is checked again at the end, so a setting or owner change during the
            // block gives null.
            if (!passiveEligible(p.owner)) return@applyLearning null
            mutated.takeIf { it }
        }
        // changed is the nullable block result here, so non-null means a change.
        if (changed != null && ownerStillCurrent(p.owner)) onChanged()
    }

    /**
     * Drop the pending candidate when [insertedText] supersedes it, as decided
     * by [LearningEngine.teachSupersedesPendingReinforcement], and only while
     * its owner is still current.
     */
    fun cancelIfPendingFor(insertedText: String) {
        // Only a current owner's candidate can be superseded. Otherwise pending and its timer are
        // left as they are.
        synchronized(lock) {
            val p = pending ?: return
            if (!ownerStillCurrent(p.owner)) return
            if (!LearningEngine.teachSupersedesPendingReinforcement(
                    p.insertedText,
                    insertedText,
                )
            ) return
            pending = null
            job?.cancel()
            job = null
        }
    }

    /** Abandon any in-flight window without reinforcing it (reset/clear). */
    fun cancel() {
        // Clears the observation too, so a later onWindowEnded for this paste finds nothing to
        // claim.
        synchronized(lock) {
            pending = null
            observation = null
            job?.cancel()
            job = null
        }
    }

    /** The paste currently being observed and the owner it was observed under. */
    private data class Observation(
        val owner: DurableTakeOwner,
        val insertedText: String,
    )

    // Scopes an undo veto to both owner and pass, so equal observation ids under different owners
    // never veto each other.
    private data class ObservationKey(
        val owner: DurableTakeOwner,
        val observationId: String,
    )

    /**
     * One examinable paste. [owner] is the frozen identity under which it was
     * armed; completion rejects any different current owner.
     */
    internal class Pending(
        val owner: DurableTakeOwner,
        val insertedText: String,
        val rawTranscript: String,
        val excludedTerms: List<String>,
        val miningExcludedTerms: List<String>,
        val contextTerms: List<String>,
        val evidenceId: String,
        val armedAtMs: Long,
        val cleanedForMining: String? = null,
        val recoveredPairs: List<ASRReconciler.Replacement> = emptyList(),
    )

    // Worked example: an undo at t=0 vetoes proposer work until isObservationUndone runs at
    // t=120,001, when the entry is pruned.
    companion object {
        /** How long an armed paste waits before it counts as unobserved. */
        const val WINDOW_MS = 30_000L
        /** How long an undo vetoes proposer work for the same observation. */
        const val UNDO_VETO_TTL_MS = 120_000L
        /** Number of trailing characters compared between the pasted and
         *  the final text. */
        const val LEARN_REGION = 4_000
    }

    // Ownership is an equality check against a fresh ownerProvider() read each time, never a
    // cached value.
    private fun ownerStillCurrent(owner: DurableTakeOwner): Boolean =
        ownerProvider() == owner

    // The blind and observed paths read both the setting and ownership through
    // LearningEngine.reinforcementEligible.
    private fun passiveEligible(owner: DurableTakeOwner): Boolean =
        LearningEngine.reinforcementEligible(learnFromEdits(), ownerStillCurrent(owner))

    /** Same-call revalidation envelope for every durable learning path. */
    private fun eligible(owner: DurableTakeOwner, passive: Boolean): Boolean =
        ownerStillCurrent(owner) && (!passive || learnFromEdits())

    /** Whether the optional proposer is configured, enabled and applicable to
     *  this exact owner/transition. */
    private fun canArbitrate(
        owner: DurableTakeOwner,
        before: String,
        after: String,
        passive: Boolean,
    ): Boolean =
        proposeTermsForOwner != null &&
            aiTermProposer() &&
            eligible(owner, passive) &&
            LearningEngine.isLikelyCorrection(before, after)

    // Expired vetoes are pruned on every check, so the map holds only entries younger than
    // UNDO_VETO_TTL_MS as of the last call.
    private fun isObservationUndone(owner: DurableTakeOwner, observationId: String): Boolean {
        val current = now()
        recentlyUndone.entries.removeIf { current - it.value > UNDO_VETO_TTL_MS }
        return recentlyUndone.containsKey(ObservationKey(owner, observationId))
    }
}
