package ai.sysalia.windows.audio

import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableClipRecoveryPolicy

/**
 * Proof is checked against the checkpoint's stored SHA-256, not a fresh hash of local data.
 */
internal suspend fun requestObjectProof(
    archiver: ClipArchiver,
    path: String,
    state: DurableClipCheckpoint,
): DurableClipRecoveryPolicy.RemoteObjectProof =
    archiver.storage.objectProof(path, state.contentSha256)
