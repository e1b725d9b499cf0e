/*
 * Suspending wrapper that hands the given failure to the coordinator's claimOnce.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFailure

internal suspend fun claimOnceFailure(coordinator: WindowsSonioxTakeCoordinator, failure: SonioxFailure) {
    coordinator.claimOnce(failure)
}
