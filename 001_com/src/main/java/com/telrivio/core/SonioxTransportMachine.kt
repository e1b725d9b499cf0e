package com.telrivio.core

/**
 * This is a state machine with no I/O of its own. Each input updates state and returns effects for
 * the caller to run in list order.
 */
class SonioxTransportMachine {
    var state: SonioxTransportState = SonioxTransportState.Admitting
        private set
    var stopRequested = false
        private set
    /**
     * Once set this flag is never reset. It decides whether fallback resumes immediately or waits
     * for the stop.
     */
    var captureEnded = false
        private set

    fun apply(input: SonioxTransportInput): List<SonioxTransportEffect> {
        // Cancellation is checked before the per-state dispatch so it wins in every non-terminal
        // state. Terminal states, including RetryAdmission and FellBackToGroq, ignore it and emit
        // no second CloseConnection.
        if (input == SonioxTransportInput.UserCancelled) {
            if (state.isTerminal) return emptyList()
            state = SonioxTransportState.UserCancelled
            return listOf(SonioxTransportEffect.CloseConnection)
        }
        return when (val current = state) {
            SonioxTransportState.Admitting -> applyAdmitting(input)
            is SonioxTransportState.Connecting -> applyConnecting(input, current.snapshot)
            is SonioxTransportState.Configuring -> applyConfiguring(input, current.snapshot)
            is SonioxTransportState.Streaming -> applyStreaming(input, current.snapshot)
            is SonioxTransportState.Draining -> applyDraining(input)
            is SonioxTransportState.AwaitingCompletion -> applyAwaitingCompletion(input, current.evidence)
            is SonioxTransportState.ClaimingFallback -> applyClaimingFallback(input, current)
            is SonioxTransportState.FallbackClaimedAwaitingStop -> if (input == SonioxTransportInput.RecordingStopped) {
                // Stop effects such as SealChunkPlan come before BeginGroqFallback. The state
                // switches to FellBackToGroq in the same call.
                noteRecordingStopped() + SonioxTransportEffect.BeginGroqFallback(current.reason).also {
                    state = SonioxTransportState.FellBackToGroq(current.reason)
                }
            } else {
                emptyList()
            }
            is SonioxTransportState.ClaimDeferredAwaitingStop -> if (input == SonioxTransportInput.RecordingStopped) {
                noteRecordingStopped() + SonioxTransportEffect.DeferClaimToDurableRecovery(current.reason).also {
                    state = SonioxTransportState.ClaimDeferredToRecovery(current.reason)
                }
            } else {
                emptyList()
            }
            else -> if (current is SonioxTransportState.FellBackToGroq && input == SonioxTransportInput.RecordingStopped) {
                noteRecordingStopped()
            } else {
                emptyList()
            }
        }
    }

    private fun applyAdmitting(input: SonioxTransportInput): List<SonioxTransportEffect> = when (input) {
        is SonioxTransportInput.AdmissionResolved -> when (val outcome = input.outcome) {
            is SonioxAdmissionOutcome.Soniox -> {
                state = SonioxTransportState.Connecting(outcome.snapshot)
                listOf(SonioxTransportEffect.OpenConnection(outcome.snapshot))
            }
            is SonioxAdmissionOutcome.GroqBatch -> {
                state = SonioxTransportState.RoutedToGroqBatch(outcome.reason)
                emptyList()
            }
            SonioxAdmissionOutcome.Completed -> {
                state = SonioxTransportState.AdmittedCompleted
                emptyList()
            }
            is SonioxAdmissionOutcome.RetryLater -> {
                // A negative delay is clamped to 0.
                state = SonioxTransportState.RetryAdmission(
                    outcome.afterMs.coerceAtLeast(0),
                    SonioxAdmissionRetryReason.ISSUANCE_WINDOW
                )
                emptyList()
            }
            is SonioxAdmissionOutcome.Unavailable -> {
                // The seconds are clamped before converting to ms, so 3 s gives 3000 and -1 gives
                // 0.
                state = SonioxTransportState.RetryAdmission(
                    (outcome.retryAfterSeconds.coerceAtLeast(0)) * 1000,
                    SonioxAdmissionRetryReason.UNAVAILABLE
                )
                emptyList()
            }
        }
        SonioxTransportInput.RecordingStopped -> noteRecordingStopped()
        is SonioxTransportInput.Failed -> {
            // A failure before admission resolves is retried after 2 s as UNAVAILABLE.
            state = SonioxTransportState.RetryAdmission(2_000, SonioxAdmissionRetryReason.UNAVAILABLE)
            emptyList()
        }
        else -> emptyList()
    }

    private fun applyConnecting(
        input: SonioxTransportInput,
        snapshot: ASRRouteSnapshot
    ): List<SonioxTransportEffect> = when (input) {
        // The stop arrived while connecting, so Configuring is skipped. Config must go before the
        // buffered audio, and EOS must come last.
        SonioxTransportInput.ConnectionOpened -> if (stopRequested) {
            state = SonioxTransportState.Draining(snapshot)
            listOf(
                SonioxTransportEffect.SendConfig,
                SonioxTransportEffect.FlushBacklog,
                SonioxTransportEffect.SendEos
            )
        } else {
            state = SonioxTransportState.Configuring(snapshot)
            listOf(SonioxTransportEffect.SendConfig, SonioxTransportEffect.FlushBacklog)
        }
        SonioxTransportInput.RecordingStopped -> noteRecordingStopped()
        is SonioxTransportInput.Failed -> fallback(input.reason, evidence = null)
        is SonioxTransportInput.TimerExpired -> fallback(SonioxFailure.CONNECT_FAILED, evidence = null)
        else -> emptyList()
    }

    private fun applyConfiguring(
        input: SonioxTransportInput,
        snapshot: ASRRouteSnapshot
    ): List<SonioxTransportEffect> = when (input) {
        is SonioxTransportInput.FrameReceived -> {
            state = SonioxTransportState.Streaming(snapshot)
            emptyList()
        }
        // A stop before the first frame goes straight to Draining. Config and backlog were already
        // sent on open.
        SonioxTransportInput.RecordingStopped -> {
            state = SonioxTransportState.Draining(snapshot)
            noteRecordingStopped() + SonioxTransportEffect.SendEos
        }
        is SonioxTransportInput.Failed -> fallback(input.reason, evidence = null)
        is SonioxTransportInput.TimerExpired -> fallback(SonioxFailure.CONFIG_REJECTED, evidence = null)
        else -> emptyList()
    }

    private fun applyStreaming(
        input: SonioxTransportInput,
        snapshot: ASRRouteSnapshot
    ): List<SonioxTransportEffect> = when (input) {
        is SonioxTransportInput.FrameReceived -> emptyList()
        SonioxTransportInput.RecordingStopped -> {
            state = SonioxTransportState.Draining(snapshot)
            noteRecordingStopped() + SonioxTransportEffect.SendEos
        }
        is SonioxTransportInput.Failed -> fallback(input.reason, evidence = null)
        else -> emptyList()
    }

    private fun applyDraining(input: SonioxTransportInput): List<SonioxTransportEffect> = when (input) {
        is SonioxTransportInput.FrameReceived -> emptyList()
        is SonioxTransportInput.StreamFinished -> {
            state = SonioxTransportState.AwaitingCompletion(input.evidence)
            listOf(SonioxTransportEffect.ResolveCompletion)
        }
        is SonioxTransportInput.CompletionResolved -> emptyList()
        is SonioxTransportInput.Failed -> fallback(input.reason, evidence = null)
        is SonioxTransportInput.TimerExpired -> fallback(SonioxFailure.EOS_TIMEOUT, evidence = null)
        else -> emptyList()
    }

    private fun applyAwaitingCompletion(
        input: SonioxTransportInput,
        evidence: SonioxFinalEvidence
    ): List<SonioxTransportEffect> = when (input) {
        is SonioxTransportInput.CompletionResolved -> when (disposition(input.state)) {
            CompletionDisposition.ACCEPT -> deliver(evidence)
            // Groq fallback was already claimed for this session, so this side yields and only
            // closes.
            CompletionDisposition.LOST_RACE -> {
                state = SonioxTransportState.LostRace
                listOf(SonioxTransportEffect.CloseConnection)
            }
            CompletionDisposition.FALLBACK -> fallback(
                SonioxFailure.COMPLETION_UNCONFIRMED,
                evidence
            )
        }
        is SonioxTransportInput.Failed -> listOf(SonioxTransportEffect.CloseConnection)
        else -> emptyList()
    }

    private fun applyClaimingFallback(
        input: SonioxTransportInput,
        current: SonioxTransportState.ClaimingFallback
    ): List<SonioxTransportEffect> = when (input) {
        is SonioxTransportInput.FallbackClaimResolved -> when (input.state) {
            "completed" -> current.evidence?.let(::deliver) ?: run {
                // No evidence was retained because the failure came before the stream finished.
                // The session was completed elsewhere, so nothing is delivered.
                state = SonioxTransportState.SonioxAlreadyComplete
                listOf(SonioxTransportEffect.CloseConnection)
            }
            "soniox_result_pending" -> current.evidence?.let { retained ->
                state = SonioxTransportState.AwaitingCompletion(retained)
                listOf(SonioxTransportEffect.ResolveCompletion)
            } ?: run {
                // A result is pending, but there is no retained evidence to await, so this session
                // ends without a result.
                state = SonioxTransportState.SonioxAlreadyComplete
                listOf(SonioxTransportEffect.CloseConnection)
            }
            "cancelled" -> {
                state = SonioxTransportState.SonioxAlreadyComplete
                listOf(SonioxTransportEffect.CloseConnection)
            }
            // The fallback claim is ours; start Groq only once capture has ended.
            "missing", "groq_fallback_claimed" -> if (captureEnded) {
                state = SonioxTransportState.FellBackToGroq(current.reason)
                listOf(SonioxTransportEffect.BeginGroqFallback(current.reason))
            } else {
                state = SonioxTransportState.FallbackClaimedAwaitingStop(current.reason)
                emptyList()
            }
            // A null or unrecognised claim state counts as an unresolved claim and is retried.
            null -> retryOrDeferClaim(current)
            else -> retryOrDeferClaim(current)
        }
        SonioxTransportInput.RecordingStopped -> noteRecordingStopped()
        else -> emptyList()
    }

    private fun retryOrDeferClaim(
        current: SonioxTransportState.ClaimingFallback
    ): List<SonioxTransportEffect> {
        // Attempt starts at 1 in fallback(), so at most 8 claims are made: the first one plus 7
        // retries.
        if (current.attempt >= MAX_CLAIM_ATTEMPTS) {
            return if (captureEnded) {
                state = SonioxTransportState.ClaimDeferredToRecovery(current.reason)
                listOf(SonioxTransportEffect.DeferClaimToDurableRecovery(current.reason))
            } else {
                state = SonioxTransportState.ClaimDeferredAwaitingStop(current.reason)
                emptyList()
            }
        }
        // The delay uses the attempt number before the increment. Attempts 1..6 wait 500, 1000,
        // 2000, 4000, 8000 and 10000 ms, and attempt 7 also waits 10000 ms. Attempt 8 then defers.
        state = SonioxTransportState.ClaimingFallback(current.reason, current.evidence, current.attempt + 1)
        return listOf(
            SonioxTransportEffect.RetryClaimFallback(
                current.reason,
                afterMs = claimRetryBackoffMs(current.attempt)
            )
        )
    }

    private fun deliver(evidence: SonioxFinalEvidence): List<SonioxTransportEffect> {
        val result = SonioxAcceptedResult(evidence.text, evidence.detectedLanguage)
        state = SonioxTransportState.Finalized(result)
        return listOf(SonioxTransportEffect.DeliverResult(result))
    }

    // Seals the chunk plan only on the first stop.
    private fun noteRecordingStopped(): List<SonioxTransportEffect> {
        // stopRequested is set on every stop. captureEnded only flips once, so SealChunkPlan is
        // emitted at most once here.
        stopRequested = true
        if (captureEnded) return emptyList()
        captureEnded = true
        return listOf(SonioxTransportEffect.SealChunkPlan)
    }

    private fun fallback(
        reason: SonioxFailure,
        evidence: SonioxFinalEvidence?
    ): List<SonioxTransportEffect> {
        state = SonioxTransportState.ClaimingFallback(
            reason = reason,
            evidence = evidence,
            attempt = 1
        )
        return buildList {
            // Capture has already ended and the stop has been handled, so the chunk plan is sealed
            // again ahead of the claim. The order is seal, then claim, then close.
            if (captureEnded) add(SonioxTransportEffect.SealChunkPlan)
            add(SonioxTransportEffect.ClaimGroqFallback(reason))
            add(SonioxTransportEffect.CloseConnection)
        }
    }

    enum class CompletionDisposition { ACCEPT, LOST_RACE, FALLBACK }

    companion object {
        const val MAX_CLAIM_ATTEMPTS = 8

        // Exponential backoff from 500 ms, capped at 10 s.
        fun claimRetryBackoffMs(attempt: Int): Int =
            (500 shl (attempt.coerceAtLeast(1) - 1).coerceAtMost(5)).coerceAtMost(10_000)

        /**
         * Any server state other than these two, including unknown strings, is treated as
         * unconfirmed and triggers fallback.
         */
        fun disposition(state: String): CompletionDisposition = when (state) {
            "completed" -> CompletionDisposition.ACCEPT
            "groq_fallback_claimed" -> CompletionDisposition.LOST_RACE
            else -> CompletionDisposition.FALLBACK
        }

        private val SonioxTransportState.isTerminal: Boolean
            get() = this is SonioxTransportState.Finalized ||
                this == SonioxTransportState.LostRace ||
                this == SonioxTransportState.SonioxAlreadyComplete ||
                this is SonioxTransportState.ClaimDeferredToRecovery ||
                this is SonioxTransportState.RoutedToGroqBatch ||
                this == SonioxTransportState.AdmittedCompleted ||
                this is SonioxTransportState.RetryAdmission ||
                this is SonioxTransportState.FellBackToGroq ||
                this == SonioxTransportState.UserCancelled
    }
}
