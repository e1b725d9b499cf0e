package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableTakeOwner
import java.util.concurrent.TimeUnit

internal fun WindowsDurabilityCoordinator.checkpointOrchestratedClip(
    id: String,
    owner: DurableTakeOwner,
    clip: DurableClipCheckpoint
) {
    // Blocks the caller until the checkpoint finishes, and fails after 20 seconds.
    checkpointClip(id, owner, clip).get(20, TimeUnit.SECONDS)
}
