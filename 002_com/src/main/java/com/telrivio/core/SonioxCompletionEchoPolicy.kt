/*
 * Decides whether a completion is ingested or parked, treating a null state as "unconfirmed"; only
 * a "completed" state whose winner fingerprint differs from the local final text's fingerprint is
 * parked.
 */
package com.telrivio.core

internal object SonioxCompletionEchoPolicy {

    sealed interface Decision {
        data class Ingest(val state: String) : Decision
        data object ParkWinnerMismatch : Decision
    }

    fun decide(
        state: String?,
        winnerFingerprint: String?,
        localFinalText: String
    ): Decision {
        val effective = state ?: "unconfirmed"
        // A null winner fingerprint never parks, even when the state is "completed".
        if (effective == "completed" &&
            winnerFingerprint != null &&
            winnerFingerprint != SonioxRecoveryGate.fingerprint(localFinalText)
        ) {
            return Decision.ParkWinnerMismatch
        }
        return Decision.Ingest(effective)
    }
}
