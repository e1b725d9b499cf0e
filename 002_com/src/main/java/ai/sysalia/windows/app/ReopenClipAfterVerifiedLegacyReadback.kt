/*
 * Reopens this take's clip checkpoint through the durability coordinator after a verified legacy
 * readback, and waits at most 20 seconds for the resulting checkpoint.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableTakeOwner
import java.util.concurrent.TimeUnit

internal suspend fun reopenClipAfterVerifiedLegacyReadback(
    durability: WindowsDurabilityCoordinator,
    takeId: String,
    owner: DurableTakeOwner
): DurableClipCheckpoint =
    durability.reopenClipAfterVerifiedLegacyReadback(takeId, owner).get(20L, TimeUnit.SECONDS)
