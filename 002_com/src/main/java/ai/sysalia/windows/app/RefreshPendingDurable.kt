/*
 * Delegates to the durability coordinator's refreshPending for one owner and does nothing else.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableTakeOwner

/** Refreshes the pending durable artifacts of the given owner. */
internal suspend fun refreshPendingDurable(
    durability: WindowsDurabilityCoordinator,
    owner: DurableTakeOwner,
) {
    durability.refreshPending(owner)
}
