/*
 * Re-arms the clip storage receipt at the given path with a new cleanup time, and returns the
 * coordinator's Boolean result unchanged.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner

internal suspend fun rearmReceipt(
    durability: WindowsDurabilityCoordinator,
    id: String,
    owner: DurableTakeOwner,
    path: String,
    cleanupAfter: Long
): Boolean = durability.rearmClipStorageReceipt(id, owner, path, cleanupAfter)
