package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

/**
 * Delegates to the coordinator and returns its result unchanged.
 */
internal suspend fun refreshPendingOwner(
    durability: WindowsDurabilityCoordinator,
    owner: DurableTakeOwner,
) = durability.refreshPending(owner)
