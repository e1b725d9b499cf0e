package ai.sysalia.windows.dictation

import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.util.Log
import com.telrivio.core.ASRReconciler
import com.telrivio.core.LearningEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Learns from what happens to a dictation after it has been inserted.
 *
 * One dictation leads to at most one learning event:
 *  1. the observer reports the field's final content: a changed field that still
 *     shares an anchor with our text is learned as a correction, and the matching
 *     pending dictation's confirmed terms are reinforced;
 *  2. the field never showed our text: a timer fires once the window has passed
 *     and reinforces the pending dictation unobserved.
 *
 * [teach] lets the History feed carry a correction later.
 */
class DeferredReinforcement(
    private val edits: DictionaryEdits,
    private val learnFromEdits: () -> Boolean,
    private val isSignedIn: () -> Boolean,
    private val onChanged: () -> Unit,
    private val scope: CoroutineScope,
    private val windowMs: Long = WINDOW_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onCreated: (List<String>) -> Unit = {},
) {
    private class Pending(
        val insertedText: String,
        val rawTranscript: String,
        val excludedTerms: List<String>,
        val armedAtMs: Long,
        val cleanedForMining: String? = null,
        val recoveredPairs: List<ASRReconciler.Replacement> = emptyList(),
    )

    private val learner = LearningEngine()
    private val lock = Any()
    private var pending: Pending? = null
    private var job: Job? = null

    /** Start the timer-fallback window for a fresh insert. */
    fun arm(
        insertedText: String,
        rawTranscript: String,
        excludedTerms: List<String>,
        cleanedForMining: String? = null,
        recoveredPairs: List<ASRReconciler.Replacement> = emptyList(),
    ) {
        // Cancelling here also drops any earlier dictation that was still pending, so it is not
        // reinforced later.
        if (!LearningEngine.reinforcementEligible(learnFromEdits(), isSignedIn())) {
            cancel()
            return
        }
        synchronized(lock) {
            // Only one dictation is pending at a time; the previous one's timer is stopped and it
            // is never reinforced.
            job?.cancel()
            val p = Pending(insertedText, rawTranscript, excludedTerms, now(),
                cleanedForMining, recoveredPairs)
            pending = p
            job = schedule(p, windowMs)
        }
    }

    /**
     * The insertion path attached the live field window: the observer is
     * now armed for this text, so stop the timer fallback.
     */
    fun windowAttached(insertedText: String) {
        synchronized(lock) {
            // Only the timer stops. Pending stays in place for onWindowEnded to claim.
            if (pending?.insertedText == insertedText) {
                job?.cancel()
                job = null
            }
        }
    }

    /**
     * The observer's verdict. [baselineValue] is the field content right at
     * insertion; [finalValue] the latest reading, or null when the field never
     * showed our text → the timer owns reinforcement.
     */
    fun onWindowEnded(insertedText: String, baselineValue: String?, finalValue: String?) {
        if (finalValue == null) {
            // The field never showed our text: restart the timer for what is left of the window.
            synchronized(lock) {
                val p = pending ?: return
                if (p.insertedText != insertedText) return
                // The timer only gets what is left of the window. With a 30000 ms window armed
                // 12000 ms ago it waits 18000 ms. If 40000 ms have passed, it gets 0 and fires at
                // once.
                val remaining = (windowMs - (now() - p.armedAtMs)).coerceAtLeast(0)
                job?.cancel()
                job = schedule(p, remaining)
            }
            return
        }
        // Taking and clearing pending under the lock means the timer cannot also reinforce this
        // dictation. The result is null when a newer dictation replaced it; the correction is
        // still learned, but nothing is reinforced.
        val p = synchronized(lock) {
            if (pending?.insertedText != insertedText) return@synchronized null
            val taken = pending
            pending = null
            job?.cancel()
            job = null
            taken
        }
        // This check runs after pending was cleared, so an ineligible verdict still uses up the
        // pending dictation.
        if (!LearningEngine.reinforcementEligible(learnFromEdits(), isSignedIn())) {
            Log.i(
                "learn",
                "observe: learning skipped — learnFromEdits=${learnFromEdits()} signedIn=${isSignedIn()}",
            )
            return
        }
        // With no baseline reading, the inserted text stands in as the field's content at
        // insertion.
        val baseline = baselineValue ?: insertedText
        // Only the tail of both readings is diffed.
        val beforeSpan = baseline.takeLast(LEARN_REGION)
        val afterSpan = finalValue.takeLast(LEARN_REGION)
        // A change alone is not enough: the trimmed baseline tail must still share an anchor with
        // the final tail before it counts as a correction.
        val corrected = beforeSpan != afterSpan &&
            LearningEngine.sharesAnchor(beforeSpan.trim(), afterSpan)
        val learned = edits.applyLearning { dict ->
            var any = false
            var learnedTerms = emptyList<String>()
            var createdTerms = emptyList<String>()
            if (beforeSpan == afterSpan) {
                Log.i("learn", "observe: field unchanged from our insert (${afterSpan.length} chars) — no correction typed, nothing to learn")
            } else if (!corrected) {
                Log.i("learn", "observe: field changed (${beforeSpan.length}→${afterSpan.length} chars) but shares no anchor with our text — not treated as a correction")
            }
            if (corrected) {
                val outcome = learner.learn(beforeSpan, afterSpan, dict)
                Log.i("learn", "observe: learned from correction → learned=${outcome.learned} created=${outcome.created} demoted=${outcome.demoted}")
                // Created terms are only reported when something was learned or demoted.
                if (outcome.learned.isNotEmpty() || outcome.demoted.isNotEmpty()) {
                    any = true
                    learnedTerms = outcome.learned
                    createdTerms = outcome.created
                }
            }
            if (p != null) {
                val source = LearningEngine.reinforcementSource(insertedText, finalValue)
                p.cleanedForMining?.let { cleaned ->
                    val mined = learner.mineCleanupConfusions(
                        p.rawTranscript, cleaned, dict, p.excludedTerms, source,
                    )
                    if (mined.isNotEmpty()) {
                        Log.i("learn", "mined cleanup-fix confusions: $mined")
                        any = true
                    }
                }
                // Recovered pairs are first checked against what the field finally showed. The
                // timer path records them all, because it has no reading to check against.
                val confirmedPairs = LearningEngine.confirmedRecoveredPairs(p.recoveredPairs, source)
                if (confirmedPairs.isNotEmpty()) {
                    val recorded = learner.recordRecoveredConfusions(confirmedPairs, dict)
                    if (recorded.isNotEmpty()) {
                        Log.i("learn", "recorded ASR-recovered confusions: $recorded")
                        any = true
                    }
                }
                val terms = learner.confirmedTerms(source, dict, p.excludedTerms)
                if (terms.isNotEmpty()) {
                    learner.reinforceConfirmed(terms, dict)
                    any = true
                }
            }
            // Returning null tells the caller that nothing changed, so onChanged is not called.
            if (any) LearnResult(learnedTerms, createdTerms) else null
        }
        if (learned != null) {
            Log.i("learn", "observed edit window: learned=${learned.learned} (+ reinforced existing terms)")
            onChanged()
            if (learned.created.isNotEmpty()) onCreated(learned.created)
        }
    }

    /**
     * Learns a correction from the History feed, cancelling a pending
     * reinforcement it supersedes. Returns whether anything changed.
     */
    fun teach(oldText: String, newText: String): Boolean {
        if (!LearningEngine.reinforcementEligible(learnFromEdits(), isSignedIn())) return false
        // A pending reinforcement superseded by this correction must not fire later.
        cancelIfPendingFor(oldText)
        val outcome = edits.applyLearning { dict ->
            val result = learner.learn(oldText, newText, dict)
            // Null when the correction neither learned nor demoted anything, which makes teach
            // return false.
            if (result.learned.isNotEmpty() || result.demoted.isNotEmpty()) result else null
        } ?: return false
        Log.i("learn", "taught from a History correction: +${outcome.learned.size} -${outcome.demoted.size}")
        onChanged()
        if (outcome.created.isNotEmpty()) onCreated(outcome.created)
        return true
    }

    /** Cancel any pending reinforcement. */
    fun cancel() {
        synchronized(lock) {
            pending = null
            job?.cancel()
            job = null
        }
    }

    /**
     * Cancel the pending reinforcement if a correction of [insertedText]
     * supersedes it.
     */
    fun cancelIfPendingFor(insertedText: String) {
        synchronized(lock) {
            val p = pending ?: return
            if (LearningEngine.teachSupersedesPendingReinforcement(p.insertedText, insertedText)) {
                pending = null
                job?.cancel()
                job = null
            }
        }
    }

    private fun schedule(expected: Pending, delayMs: Long) = scope.launch {
        // A zero delay fires right away, without suspending.
        if (delayMs > 0) delay(delayMs)
        synchronized(lock) {
            // Identity, not equality: re-arming with the same text creates a new Pending, so a
            // timer left over from the earlier arm finds a different object here and does nothing.
            if (pending !== expected) return@launch // superseded or cleared
            pending = null
            job = null
            // This runs while holding the lock, so arm, cancel and onWindowEnded wait until the
            // dictionary update has finished.
            fireUnobserved(expected)
        }
    }

    private fun fireUnobserved(p: Pending) {
        if (!LearningEngine.reinforcementEligible(learnFromEdits(), isSignedIn())) return
        val changed = edits.applyLearning { dict ->
            var any = false
            p.cleanedForMining?.let { cleaned ->
                val mined = learner.mineCleanupConfusions(p.rawTranscript, cleaned, dict, p.excludedTerms, null)
                if (mined.isNotEmpty()) {
                    Log.i("learn", "mined cleanup-fix confusions: $mined")
                    any = true
                }
            }
            if (p.recoveredPairs.isNotEmpty()) {
                val recorded = learner.recordRecoveredConfusions(p.recoveredPairs, dict)
                if (recorded.isNotEmpty()) {
                    Log.i("learn", "recorded ASR-recovered confusions: $recorded")
                    any = true
                }
            }
            val terms = learner.unobservedConfirmedTerms(p.insertedText, p.rawTranscript, dict, p.excludedTerms)
            if (terms.isNotEmpty()) {
                learner.reinforceConfirmed(terms, dict)
                Log.i("learn", "reinforced ${terms.size} term(s) from an accepted dictation")
                any = true
            }
            if (any) true else null
        }
        if (changed != null) onChanged()
    }

    private class LearnResult(val learned: List<String>, val created: List<String>)

    companion object {
        const val WINDOW_MS = 30_000L
        // Tail length, in characters, of each reading diffed on the observer path.
        const val LEARN_REGION = 4_000
    }
}
