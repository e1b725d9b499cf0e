/*
 * Archives one take's WAV file through the clip archiver. Each durability and sync step the
 * archiver needs is passed in as a callback with this take's id and owner already captured.
 * Checkpoints, storage receipts, clip-row reopening and remote upserts therefore all go through
 * the sibling helpers for the same take. The function returns the string the archiver produces.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.audio.ClipArchiver
import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig
import java.nio.file.Path

/**
 * The manifest supplies the clip, its creation time as the stable id and the auto-retry expiry.
 * Through persistReceiptWithCleanup it also supplies the receipt retention deadline. Two upsert
 * paths are passed: a retrying one and one that verifies the exact row.
 */
internal suspend fun archiveTakeDurably(
    lease: DurableClipArchiveFence.Lease,
    archiver: ClipArchiver,
    wavPath: Path,
    takeId: String,
    owner: DurableTakeOwner,
    manifest: DurableTakeOutboxManifest,
    durability: WindowsDurabilityCoordinator,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner,
    backend: Backend.Wiring
): String = archiver.archiveDurably(
    wavPath = wavPath,
    takeId = takeId,
    userId = owner.userId,
    clip = manifest.clip,
    createdAtStableId = manifest.createdAtEpochMs,
    createClipToken = { clip -> checkpointClipWithTimeout(durability, takeId, owner, clip) },
    fence = lease,
    autoRetryExpiresAtEpochMs = manifest.autoRetryExpiresAtEpochMs,
    persistReceiptLocation = { path, cleanupAfter ->
        persistReceiptWithCleanup(durability, takeId, owner, manifest, path, cleanupAfter)
    },
    markReceiptsDrainable = { markReceiptsDrainable(durability, takeId, owner) },
    rearmReceipt = { path, cleanupAfter ->
        rearmReceipt(durability, takeId, owner, path, cleanupAfter)
    },
    reopenClipRow = { id ->
        reopenClipRetry(durability, takeId, owner, id)
    },
    upsertRemote = { record -> upsertClipRetry(config, owner, authenticatedDurableOwner, backend, record) },
    reopenClipAfterVerifiedLegacyReadback = {
        reopenClipAfterVerifiedLegacyReadback(durability, takeId, owner)
    },
    upsertRemoteAndVerifyExact = { record -> upsertClipAndVerifyExact(config, owner, authenticatedDurableOwner, backend, record) },
    // Sync mutations are allowed only while the signed-in owner is still this take's owner.
    authorizeSyncMutation = { authenticatedDurableOwner() == owner },
)
