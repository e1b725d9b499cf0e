package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

/**
 * Marks this take's clip storage receipts drainable for the given owner.
 */
internal suspend fun markClipReceiptsDrainable(
    durability: WindowsDurabilityCoordinator,
    takeId: String,
    owner: DurableTakeOwner,
) {
    durability.markClipStorageReceiptsDrainable(takeId, owner)
}
