/*
 * Holds a take id, owner and outbox manifest, so a caller persists a clip's storage receipt by
 * passing only the clip path and rollback hold deadline.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOwner

/**
 * Persists a clip's storage receipt under the given owner, with the given
 * cleanup-hold deadline and the manifest's receipt-retain deadline.
 */
internal class PersistClipReceiptRetry(
    private val durability: WindowsDurabilityCoordinator,
    private val takeId: String,
    private val owner: DurableTakeOwner,
    private val manifest: DurableTakeOutboxManifest,
) {
    suspend operator fun invoke(clipPath: String, rollbackCleanupHoldUntilEpochMs: Long) {
        // The retain deadline is read from the manifest on every invocation rather than once at
        // construction.
        durability.persistClipStorageReceipt(
            takeId,
            owner,
            clipPath,
            rollbackCleanupHoldUntilEpochMs,
            manifest.receiptRetainUntilEpochMs(),
        )
    }
}
