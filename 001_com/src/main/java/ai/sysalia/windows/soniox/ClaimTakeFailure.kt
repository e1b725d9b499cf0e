package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFailure

/**
 * The failure goes through claimOnce rather than being failed directly.
 */
private suspend fun WindowsSonioxTakeCoordinator.claimTakeFailure(failure: SonioxFailure) =
  claimOnce(failure)
