/*
 * Writes a clip checkpoint for the take through the durability coordinator and waits up to 20
 * seconds for it to finish. Nothing is returned.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableTakeOwner
import java.util.concurrent.TimeUnit

internal suspend fun checkpointClipWithTimeout(
    durability: WindowsDurabilityCoordinator,
    id: String,
    owner: DurableTakeOwner,
    clip: DurableClipCheckpoint
) {
    durability.checkpointClip(id, owner, clip).get(20L, TimeUnit.SECONDS)
}
