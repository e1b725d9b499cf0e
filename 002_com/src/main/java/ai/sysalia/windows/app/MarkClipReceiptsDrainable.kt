/*
 * Holds a take id and owner, so the drainable-marking step runs with no arguments.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableTakeOwner

/**
 * Marks every storage receipt of the take drainable in one call.
 */
internal class MarkClipReceiptsDrainable(
    private val durability: WindowsDurabilityCoordinator,
    private val takeId: String,
    private val owner: DurableTakeOwner,
) {
    suspend operator fun invoke() {
        // Any exception from the coordinator reaches the caller.
        durability.markClipStorageReceiptsDrainable(takeId, owner)
    }
}
