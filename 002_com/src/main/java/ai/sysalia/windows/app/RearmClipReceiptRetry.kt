/*
 * Holds a take id and owner, so a receipt is re-armed from just its clip path and new hold
 * deadline.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableTakeOwner

/**
 * Re-arms a clip's storage receipt with the given cleanup-hold deadline and
 * returns the coordinator's result.
 */
internal class RearmClipReceiptRetry(
    private val durability: WindowsDurabilityCoordinator,
    private val takeId: String,
    private val owner: DurableTakeOwner,
) {
    /**
     * The coordinator's Boolean is returned unchanged, so callers can branch on it.
     */
    suspend operator fun invoke(clipPath: String, rollbackCleanupHoldUntilEpochMs: Long): Boolean =
        durability.rearmClipStorageReceipt(takeId, owner, clipPath, rollbackCleanupHoldUntilEpochMs)
}
