package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

/**
 * Adopts the receipt at path for this take and owner.
 */
internal suspend fun adoptClipReceipt(
    durability: WindowsDurabilityCoordinator,
    takeId: String,
    owner: DurableTakeOwner,
    path: String,
) {
    durability.adoptClipStorageReceipt(takeId, owner, path)
}
