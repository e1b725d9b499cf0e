package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableTakeOwner
import java.util.concurrent.TimeUnit

internal suspend fun checkpointClipRetry(
    durability: WindowsDurabilityCoordinator,
    takeId: String,
    owner: DurableTakeOwner,
    clip: DurableClipCheckpoint,
) {
    // Waits at most 20 seconds; a timeout or failure is thrown to the caller.
    durability.checkpointClip(takeId, owner, clip).get(20, TimeUnit.SECONDS)
}
