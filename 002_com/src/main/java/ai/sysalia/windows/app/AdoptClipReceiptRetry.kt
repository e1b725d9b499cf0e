/*
 * Holds a take id and owner, so adopting a clip's storage receipt needs only the clip path.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableTakeOwner

/**
 * Adopts a clip's storage receipt under the given owner.
 */
internal class AdoptClipReceiptRetry(
    private val durability: WindowsDurabilityCoordinator,
    private val takeId: String,
    private val owner: DurableTakeOwner,
) {
    /**
     * No hold or retain deadline is passed here, unlike the persist and rearm steps.
     */
    suspend operator fun invoke(clipPath: String) {
        durability.adoptClipStorageReceipt(takeId, owner, clipPath)
    }
}
