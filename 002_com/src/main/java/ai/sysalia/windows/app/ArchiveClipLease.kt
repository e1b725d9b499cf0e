/*
 * Archives a recorded WAV take through the clip archiver, which drives the flow and calls back
 * into lambdas wired here: local durability decisions go to the Windows durability coordinator,
 * and remote row checks go to Supabase. Every local lambda keys its state by the clip id and the
 * take owner, ignoring the arguments the archiver passes. The manifest supplies the clip, its
 * creation time and the auto-retry deadline, and the fence lease is passed through unchanged. Each
 * remote call builds a fresh sync client whose tokens are bound to this owner.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.audio.ClipArchiver
import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Returns the string produced by the archiver. `takeUid` may be null and is passed only as the
 * requested clip id, while `id` keys every local lookup.
 */
internal suspend fun archiveClipLease(
    lease: DurableClipArchiveFence.Lease,
    ownerClipArchiver: ClipArchiver,
    wavPath: Path,
    id: String,
    takeUid: String?,
    durableManifest: DurableTakeOutboxManifest,
    durability: WindowsDurabilityCoordinator,
    owner: DurableTakeOwner,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner,
    backend: Backend.Wiring,
): String {
    // A rejected storage-row retry reservation throws an IllegalStateException carrying the
    // coordinator's message, while a permit yields its value. The cleanup request blocks the
    // calling thread for up to 20 seconds while waiting for the reopen.
    return ownerClipArchiver.archiveDurably(
        wav = wavPath,
        clipId = id,
        requestedClipId = takeUid,
        clip = durableManifest.clip,
        createdAtEpochMs = durableManifest.createdAtEpochMs,
        receiptLookup = { _ -> durability.persistedClipStorageReceipt(id, owner) },
        archiveFence = lease,
        storageRetryExpiresAtEpochMs = durableManifest.autoRetryExpiresAtEpochMs,
        storageRetryUnlessEligible = { storagePath, _ ->
            when (
                val decision = durability.reserveStableClipStorageRowRetry(
                    id,
                    durableManifest.clip,
                    owner,
                    storagePath,
                )
            ) {
                is WindowsDurabilityCoordinator.StorageRetryReservation.Permit -> decision.value
                is WindowsDurabilityCoordinator.StorageRetryReservation.Rejected -> error(decision.message)
            }
        },
        resolveStableMissingRowRecovery = {
            durability.resolveStableMissingRowRecovery(id, owner)
        },
        persistedStorageLookup = { _, storagePath -> durability.persistedClipStorage(id, owner, storagePath) },
        onStorageReceiptPersisted = { storagePath ->
            durability.adoptClipStorageReceipt(id, owner, storagePath)
        },
        remoteRowVisible = { record ->
            SupabaseSync(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            ).liveClipMatchesExactly(record)
        },
        requestStorageCleanup = {
            durability.reopenClipAfterVerifiedLegacyReadback(id, owner).get(20, TimeUnit.SECONDS)
        },
        upsertClip = { record ->
            SupabaseSync(
                config,
                WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
                backend.httpClient,
            ).upsertClipAndVerifyExact(record)
        },
        // The receipt only counts while the signed-in durable owner is still this take's owner.
        storageReceiptStableContribution = { authenticatedDurableOwner() == owner },
    )
}
