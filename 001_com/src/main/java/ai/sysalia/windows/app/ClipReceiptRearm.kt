package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

/**
 * Returns the coordinator's result unchanged; the caller decides what false means.
 */
internal suspend fun rearmClipReceipt(
    durability: WindowsDurabilityCoordinator,
    takeId: String,
    owner: DurableTakeOwner,
    path: String,
    cleanupAfter: Long,
): Boolean = durability.rearmClipStorageReceipt(takeId, owner, path, cleanupAfter)
