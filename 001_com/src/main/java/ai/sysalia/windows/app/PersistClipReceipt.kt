package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOwner

internal fun WindowsDurabilityCoordinator.persistClipReceipt(
    id: String,
    owner: DurableTakeOwner,
    manifest: DurableTakeOutboxManifest,
    path: String,
    cleanupAfter: Long
) {
    // The retention deadline comes from the manifest, so callers pass only the storage path and
    // the cleanup time.
    persistClipStorageReceipt(
        id,
        owner,
        path,
        cleanupAfter,
        manifest.receiptRetainUntilEpochMs()
    )
}
