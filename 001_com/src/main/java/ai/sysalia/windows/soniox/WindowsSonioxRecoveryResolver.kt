package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxControlBackend
import com.telrivio.core.SonioxDurableCheckpoint
import com.telrivio.core.SonioxRecoveryGate
import com.telrivio.core.SonioxWire
import java.io.File

/**
 * Recovery decision for a resumed Windows take.
 *
 * COMPLETE_FIRST order: read the floor sidecar, call `complete` FIRST (its resolve decides the
 * winner), then deliver the winning sidecar text or replay/park.
 * CLAIM_FIRST order: fallback claim FIRST; REPLAY when the claim resolves to replay, otherwise park.
 *
 * Nothing here fabricates a transcript: an unreadable floor parks rather than delivering empty text.
 */
object WindowsSonioxRecoveryResolver {

  /** The resolved recovery outcome for one take. */
  sealed interface Outcome {
    /** Groq owns the take — re-run it. */
    data object ReplayGroq : Outcome
    /** Text to deliver + the winner's effective language. */
    data class Deliver(val rawText: String, val effectiveLanguage: String) : Outcome
    /** Park the take with a reason. */
    data class Park(val reason: String) : Outcome
  }

  /**
   * Resolve the recovery outcome for one resumed take.
   *
   * @param takeDirectory the durable take's folder (holds the `recovery/soniox` checkpoint store).
   * @param takeId the durable take id.
   * @param localDay the captured local day.
   * @param selectedLanguages the take's selected languages (effective-language context).
   * @param provider the backend used for the complete / claim calls.
   */
  suspend fun resolve(
    takeDirectory: File,
    takeId: String,
    localDay: String?,
    selectedLanguages: List<String>,
    provider: SonioxControlBackend,
  ): Outcome {
    val store = WindowsSonioxCheckpointStore(File(File(takeDirectory, "recovery"), "soniox"))
    val loaded = store.load()
    // Any load result other than Checkpoint leaves checkpoint null. Corrupt is passed on
    // separately, so the gate can tell a corrupt store from an absent one.
    val checkpoint = (loaded as? WindowsSonioxCheckpointStore.LoadResult.Checkpoint)?.value
    val corrupt = loaded is WindowsSonioxCheckpointStore.LoadResult.Corrupt

    when (SonioxRecoveryGate.preClaim(store.attemptMarkerExists(), checkpoint?.terminal?.wire, corrupt)) {
      SonioxRecoveryGate.Decision.REPLAY -> return Outcome.ReplayGroq
      // A PARK from the pre-claim gate is reported as "cancelled".
      SonioxRecoveryGate.Decision.PARK -> return Outcome.Park("cancelled")
      SonioxRecoveryGate.Decision.CLAIM_FIRST -> {
        return resolveAttempted(store, checkpoint, takeId, localDay, selectedLanguages, provider)
      }
    }
  }

  private suspend fun resolveAttempted(
    store: WindowsSonioxCheckpointStore,
    checkpoint: SonioxDurableCheckpoint?,
    takeId: String,
    localDay: String?,
    selectedLanguages: List<String>,
    provider: SonioxControlBackend,
  ): Outcome {
    val floor = store.floorText()
    val contextual = store.contextualText()
    val hasFloor = floor != null
    return when (SonioxRecoveryGate.attemptedPath(hasFloor)) {
      SonioxRecoveryGate.AttemptedPath.COMPLETE_FIRST -> {
        // complete runs BEFORE trusting/delivering the floor — the server winner decides.
        val sidecar = if (checkpoint?.finalTextSidecar == "contextual_text.txt") {
          contextual ?: floor
        } else {
          floor
        } ?: return Outcome.Park("floor_unreadable")
        // Compared by content, so contextual text equal to the floor text also counts as
        // contextual.
        val submittedIsContextual = contextual != null && sidecar == contextual
        val commit = provider.sonioxTranscriptionComplete(
          takeId = takeId,
          rawText = sidecar,
          durationMs = null,
          localDay = localDay,
          contextClassification = if (submittedIsContextual) "contextual" else null,
        )
        // A resolve that is not a State gives null routing, which is passed to
        // completeFirstResolution as is.
        val routing = (commit.resolve as? SonioxWire.StateResolve.State)?.state
        when (SonioxRecoveryGate.completeFirstResolution(routing)) {
          SonioxRecoveryGate.Resolution.REPLAY -> Outcome.ReplayGroq
          SonioxRecoveryGate.Resolution.DELIVER_SIDECAR,
          SonioxRecoveryGate.Resolution.RE_RESOLVE_THEN_DELIVER,
          -> {
            // Deliver the sidecar text matching the committed winner.
            val deliverable = SonioxRecoveryGate.deliveryText(
              floor = floor,
              contextual = contextual,
              serverFingerprint = commit.winnerFingerprint,
              checkpointSidecar = checkpoint?.finalTextSidecar,
            ) ?: return Outcome.Park("winner_sidecar_missing")
            Outcome.Deliver(
              deliverable,
              SonioxRecoveryGate.effectiveLanguage(checkpoint?.evidence?.detectedLanguage, selectedLanguages),
            )
          }
          SonioxRecoveryGate.Resolution.PARK -> Outcome.Park("winner_unresolved")
        }
      }
      else -> {
        // CLAIM_FIRST: fallback claim BEFORE any Groq call; anything but replay parks.
        val claim = provider.sonioxClaimFallback(takeId, "durable_recovery")
        val routing = (claim as? SonioxWire.StateResolve.State)?.state
        // hasSidecar is always false on this path.
        when (SonioxRecoveryGate.claimResolution(routing, hasSidecar = false)) {
          SonioxRecoveryGate.Resolution.REPLAY -> Outcome.ReplayGroq
          else -> Outcome.Park("winner_unresolved")
        }
      }
    }
  }
}
