/*
 * Lets a caller checkpoint clips for one fixed take and owner through a suspend call, invoked once
 * per clip.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableTakeOwner

import java.util.concurrent.TimeUnit

/**
 * Checkpoints a clip under the given owner, blocking up to 20 seconds for the
 * coordinator's result.
 */
internal class CheckpointClipRetry(
    private val durability: WindowsDurabilityCoordinator,
    private val takeId: String,
    private val owner: DurableTakeOwner,
) {
    suspend operator fun invoke(clip: DurableClipCheckpoint) {
        // The timed get blocks the calling thread for up to 20 seconds, and a timeout or failure
        // reaches the caller because nothing here catches it.
        durability
            .checkpointClip(takeId, owner, clip)
            .get(20L, TimeUnit.SECONDS)
    }
}
