package ai.sysalia.windows.app

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.DurableTakeOwner

import java.util.concurrent.atomic.AtomicReference

/** Reads the playback WAV for the current durable owner, or null when there is none. */
internal fun playbackWavForOwner(
    id: String,
    durableOwner: AtomicReference<DurableTakeOwner?>,
    durability: WindowsDurabilityCoordinator,
): ByteArray? = durableOwner.get()?.let { owner -> durability.playbackWav(id, owner) }
