/*
 * Performs a verified close by waiting for the peer close, then asking for the authoritative
 * state, and settling the release-barrier token by holding or abandoning it. Every exit path
 * passes the token to the barrier. A cancellation abandons the token before it propagates.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

object SonioxCloseConfirmation {

    // Wait for the peer close before the confirming state resolve, and the
    // timeout of that state resolve.
    private const val FAST_CLOSE_WAIT_MS = 1500L
    private const val AUTHORITATIVE_CONFIRM_TIMEOUT_MS = 3000L

    // Outcome of one complete verified-close attempt.
    enum class Result {
        // Peer close observed and the state resolve answered "cancelled";
        // the barrier holds the token after confirmation.
        CONFIRMED,

        // Peer close not observed within the wait; the token was abandoned.
        NO_PROOF,

        // Peer close observed but the state resolve did not answer
        // "cancelled" (another state, a timeout, or a failure); the token
        // was abandoned.
        NOT_HONOURED
    }

    /**
     * Runs one complete verified close: wait briefly for the peer close; then
     * ask for the authoritative state; only a "cancelled" answer establishes
     * closure. A cancellation abandons the token and is rethrown.
     */
    suspend fun run(
        peerClosed: suspend (timeoutMs: Long) -> Boolean,
        confirm: suspend () -> SonioxWire.StateResolve,
        barrier: SonioxReleaseBarrier,
        token: SonioxReleaseBarrier.Token
    ): Result {
        return try {
            // The callback receives the wait as its timeout and reports whether the close arrived
            // within it.
            val closed = peerClosed(FAST_CLOSE_WAIT_MS)

            if (!closed) {
                // No close evidence.
                barrier.abandon(token)
                return Result.NO_PROOF
            }

            // A timed-out confirm yields null, which fails the type check below, so a slow answer
            // ends as NOT_HONOURED.
            val state = withTimeoutOrNull(AUTHORITATIVE_CONFIRM_TIMEOUT_MS) { confirm() }

            // Only an authoritative "cancelled" answer confirms the close;
            // any other answer or a timeout (null) abandons the token.
            if (state is SonioxWire.StateResolve.State && state.state == "cancelled") {
                barrier.holdAfterConfirm(token)
                Result.CONFIRMED
            } else {
                barrier.abandon(token)
                Result.NOT_HONOURED
            }
        } catch (e: CancellationException) {
            // Never leave the token behind when cancelled mid-flight.
            barrier.abandon(token)
            // This catch must come before the Throwable catch, or that catch would swallow
            // cancellation and return a result instead.
            throw e
        } catch (e: Throwable) {
            // Any other failure: no proof of closure.
            barrier.abandon(token)
            // This also covers a failure thrown by the confirm call itself or by holdAfterConfirm,
            // so the token is still abandoned.
            Result.NOT_HONOURED
        }
    }
}
