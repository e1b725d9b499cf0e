/*
 * Drives one Soniox piggyback take as a Flow of PipelineEvent: it runs the session cleanup, passes
 * its events through while holding back the Completed one, reports the captured session state,
 * then resolves the outcome in two passes. The first pass reads the transport outcome without the
 * durable identity gate, and the second re-reads it through awaitDurableIdentity. Only when both
 * passes agree does it emit the held completion, re-clean, or run the Groq fallback. Disagreement
 * and parking end in a Recovery hand-off, and a discard calls onDiscarded.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.PipelineEvent
import com.telrivio.core.SonioxSessionRef
import com.telrivio.core.TakeTimingTrace
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Flow-layer orchestration of one Soniox piggyback: the cleanup runs on the session, its
 * completion is held back, and the take's resolved outcome (gated on the durable identity)
 * decides whether the held completion is emitted, a re-clean or Groq fallback runs, or the
 * take is handed off to recovery. Every step bounded by the resolution wall parks the take
 * in the foreground when the remaining budget runs out.
 */
internal object WindowsSonioxPiggyback {

    /** The host surface the piggyback flow resolves against. */
    interface Host {
        fun isCancelled(): Boolean
        /**
         * The result is read as the budget still left, and withinWall treats zero or a negative
         * value as an already expired wall.
         */
        fun remainingResolutionMs(): Long

        /** Reports the captured session state and cleanup fingerprint once the cleanup has finished. */
        suspend fun completionResolved(state: String?, winnerFingerprint: String?)

        /** Waits for the take's outcome, by default within the remaining resolution budget. */
        suspend fun awaitOutcome(
            timeoutMs: Long = remainingResolutionMs(),
            durableIdentityGate: Boolean = true
        ): WindowsSonioxTakeOutcome

        /** Re-reads [resolved] against the durable identity gate. */
        suspend fun awaitDurableIdentity(resolved: WindowsSonioxTakeOutcome): WindowsSonioxTakeOutcome

        /** Parks the take in the foreground; returns the Parked outcome. */
        suspend fun parkForeground(reason: String): WindowsSonioxTakeOutcome.Parked
    }

    /** Hands a take that is not pasted here off to recovery. */
    interface Recovery {
        /**
         * journalOnly is true where the flow is told to use the journal only: a Groq outcome
         * flagged journal-only, or an Accepted transport that the gate turned into Groq.
         */
        fun handOff(reason: String, journalOnly: Boolean)
    }

    fun flow(
        host: Host,
        ready: WindowsSonioxReady.Piggyback,
        trace: TakeTimingTrace?,
        cleanup: (
            sessionRef: SonioxSessionRef,
            onSonioxStateCaptured: (String, String?) -> Unit
        ) -> Flow<PipelineEvent>,
        recleanWithoutSession: (rawTranscript: String) -> Flow<PipelineEvent>,
        groqFallback: (WindowsSonioxTakeOutcome.GroqAuthorized) -> Flow<PipelineEvent>,
        recovery: Recovery,
        onDiscarded: () -> Unit,
        onAccepted: () -> Unit
    ): Flow<PipelineEvent> = flow {
        // A take cancelled before collection emits nothing and calls no callback.
        if (host.isCancelled()) return@flow

        // compareAndSet keeps only the first state reported by the cleanup, so a second callback
        // cannot overwrite it.
        val capturedState = AtomicReference<Pair<String, String?>?>(null)
        var completed: PipelineEvent.Completed? = null
        // This flag is set only inside withinWall and is checked after each wall-bounded step, so
        // an expired wall stops the flow before the next step.
        var resolutionTimedOut = false

        // Runs the block within the remaining resolution budget. On expiry (or with no budget
        // left) it marks the wall as expired, parks the take in the foreground, hands it off to
        // recovery and yields null.
        suspend fun <T> withinWall(block: suspend () -> T): T? {
            val remaining = host.remainingResolutionMs()
            // With no budget left the block is never started. Because every block here returns
            // true or an outcome, null means only that the wall expired.
            val result = if (remaining <= 0L) null else withTimeoutOrNull(remaining) { block() }
            if (result != null) return result
            resolutionTimedOut = true
            // The reason from the Parked outcome is forwarded, so recovery records the same reason
            // the host parked with.
            recovery.handOff(host.parkForeground("resolution_timeout").reason, journalOnly = false)
            return null
        }

        // Run the cleanup on the session: the Completed event is held back, everything else
        // is passed through.
        withinWall {
            cleanup(ready.sessionRef) { state, winnerFingerprint ->
                capturedState.compareAndSet(null, state to winnerFingerprint)
            }.collect { event ->
                if (event is PipelineEvent.Completed) {
                    completed = event
                    trace?.mark(TakeTimingTrace.Stage.CLEANUP_END)
                } else {
                    emit(event)
                }
            }
            // Returning true makes a finished collect non-null, so it is told apart from a
            // timeout.
            true
        }

        if (resolutionTimedOut || host.isCancelled()) return@flow

        // The state may be null if the cleanup never reported one, and both nulls are passed on.
        val state = capturedState.get()
        withinWall {
            host.completionResolved(state?.first, state?.second)
            true
        }

        if (resolutionTimedOut || host.isCancelled()) return@flow

        // This call is not wrapped in withinWall and asks for the ungated outcome. The durable
        // gate is applied later, only for Accepted and GroqAuthorized.
        val transport = host.awaitOutcome(
            timeoutMs = host.remainingResolutionMs(),
            durableIdentityGate = false
        )
        when (transport) {
            is WindowsSonioxTakeOutcome.Accepted -> {
                // onAccepted runs on the transport verdict, before the durable gate confirms it.
                onAccepted()
                val gated = withinWall {
                    host.awaitDurableIdentity(transport)
                } ?: return@flow
                when (gated) {
                    is WindowsSonioxTakeOutcome.Accepted -> {
                        val result = completed
                        // The held completion is reused only if the gated text equals the evidence
                        // text exactly. For example, if the evidence reads "hello" and the gate
                        // returns "hello world", the take is re-cleaned. A missing Completed also
                        // forces a re-clean.
                        if (gated.result.text == ready.evidence.text && result != null) {
                            emit(result) // accepted text matches the evidence: emit the held completion
                        } else {
                            // Otherwise re-clean the accepted text without the session.
                            emitAll(recleanWithoutSession(gated.result.text))
                        }
                    }
                    is WindowsSonioxTakeOutcome.Parked -> {
                        recovery.handOff(gated.reason, journalOnly = false)
                    }
                    is WindowsSonioxTakeOutcome.GroqAuthorized -> {
                        // Accepted on transport but Groq at the gate is a regression, and it goes
                        // to the journal only.
                        recovery.handOff("identity_gate_regressed", journalOnly = true)
                    }
                    WindowsSonioxTakeOutcome.Discarded -> onDiscarded()
                }
            }
            is WindowsSonioxTakeOutcome.Parked -> {
                recovery.handOff(transport.reason, journalOnly = false)
            }
            WindowsSonioxTakeOutcome.Discarded -> onDiscarded()
            is WindowsSonioxTakeOutcome.GroqAuthorized -> {
                val gated = withinWall { host.awaitDurableIdentity(transport) } ?: return@flow
                when (gated) {
                    is WindowsSonioxTakeOutcome.GroqAuthorized -> {
                        if (gated.journalOnly) {
                            recovery.handOff("groq_journal_only", journalOnly = true)
                        } else {
                            emitAll(groqFallback(gated))
                        }
                    }
                    is WindowsSonioxTakeOutcome.Parked -> {
                        recovery.handOff(gated.reason, journalOnly = false)
                    }
                    is WindowsSonioxTakeOutcome.Accepted -> {
                        // Here the regression runs the other way, from Groq to Accepted, and it is
                        // handed off with journalOnly false.
                        recovery.handOff("identity_gate_regressed", journalOnly = false)
                    }
                    WindowsSonioxTakeOutcome.Discarded -> onDiscarded()
                }
            }
        }
    }
}
