/*
 * Records where a clip's storage receipt lives and when it may be cleaned up. It adds the receipt
 * retention deadline that the take's outbox manifest computes.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOwner

internal suspend fun persistReceiptWithCleanup(
    durability: WindowsDurabilityCoordinator,
    id: String,
    owner: DurableTakeOwner,
    manifest: DurableTakeOutboxManifest,
    path: String,
    cleanupAfter: Long
) {
    durability.persistClipStorageReceipt(
        id,
        owner,
        path,
        cleanupAfter,
        manifest.receiptRetainUntilEpochMs()
    )
}
