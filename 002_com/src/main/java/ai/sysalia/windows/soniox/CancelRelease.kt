package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxWire

/** Asks the backend to release the take on the cancel path. */
internal suspend fun cancelRelease(coordinator: WindowsSonioxTakeCoordinator, takeId: String): SonioxWire.StateResolve =
    coordinator.provider.sonioxCancelRelease(takeId)
