package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOwner

internal suspend fun persistClipReceiptRetry(
    durability: WindowsDurabilityCoordinator,
    takeId: String,
    owner: DurableTakeOwner,
    manifest: DurableTakeOutboxManifest,
    path: String,
    cleanupAfter: Long,
) {
    // Receipt retention comes from the manifest; path and cleanupAfter are passed through
    // unchanged.
    durability.persistClipStorageReceipt(
        takeId,
        owner,
        path,
        cleanupAfter,
        manifest.receiptRetainUntilEpochMs(),
    )
}
