/*
 * Asks the durability coordinator to mark every clip storage receipt of this take and owner as
 * drainable.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

internal suspend fun markReceiptsDrainable(
    durability: WindowsDurabilityCoordinator,
    id: String,
    owner: DurableTakeOwner
) {
    durability.markClipStorageReceiptsDrainable(id, owner)
}
