package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOwner
import java.util.concurrent.atomic.AtomicReference

/**
 * Returns null without asking the coordinator when no durable owner is set.
 */
internal suspend fun playbackWavFor(
    id: String,
    durableOwner: AtomicReference<DurableTakeOwner?>,
    durability: WindowsDurabilityCoordinator,
): ByteArray? = durableOwner.get()?.let { owner -> durability.playbackWav(id, owner) }
