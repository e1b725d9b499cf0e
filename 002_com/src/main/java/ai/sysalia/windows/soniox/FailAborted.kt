/*
 * Fails the coordinator with SonioxFailure.ABORTED and suspends until fail returns.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFailure

internal suspend fun failAborted(coordinator: WindowsSonioxTakeCoordinator) {
    coordinator.fail(SonioxFailure.ABORTED)
}
