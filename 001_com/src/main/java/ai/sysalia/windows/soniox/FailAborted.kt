package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFailure

/**
 * Every abort goes through fail with the fixed ABORTED reason.
 */
private suspend fun WindowsSonioxTakeCoordinator.failAborted() =
  fail(SonioxFailure.ABORTED)
