package ai.sysalia.windows.app

import ai.sysalia.windows.audio.ClipArchiver
import ai.sysalia.windows.audio.CurrentTimeMillis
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
 * Binds one take and owner to archiveDurably. Every coordinator future is awaited for at most 20
 * seconds. Each Supabase step builds a fresh client whose tokens are bound to this owner.
 */
internal suspend fun ClipArchiver.archiveClipDurably(
    wavPath: Path,
    takeId: String,
    owner: DurableTakeOwner,
    manifest: DurableTakeOutboxManifest,
    durability: WindowsDurabilityCoordinator,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    backend: Backend.Wiring,
    archiveFence: DurableClipArchiveFence.Lease
) = archiveDurably(
    wavPath,
    takeId,
    owner.userId,
    manifest.clip,
    manifest.createdAtEpochMs,
    { clip ->
        durability.checkpointClip(takeId, owner, clip).get(20, TimeUnit.SECONDS)
    },
    CurrentTimeMillis,
    archiveFence,
    manifest.autoRetryExpiresAtEpochMs,
    { path, cleanupAfter ->
        durability.persistClipStorageReceipt(
            takeId,
            owner,
            path,
            cleanupAfter,
            manifest.receiptRetainUntilEpochMs()
        )
    },
    { markClipReceiptsDrainable(durability, takeId, owner) },
    { path, cleanupAfter -> rearmClipReceipt(durability, takeId, owner, path, cleanupAfter) },
    { path -> adoptClipReceipt(durability, takeId, owner, path) },
    { record ->
        SupabaseSync(
            config,
            WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
            backend.httpClient
        ).liveClipMatchesExactly(record)
    },
    {
        // Like the other coordinator calls, this waits up to 20 seconds and is scoped to this take
        // and owner.
        durability.reopenClipAfterVerifiedLegacyReadback(takeId, owner).get(20, TimeUnit.SECONDS)
    },
    { record ->
        SupabaseSync(
            config,
            WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
            backend.httpClient
        ).upsertClipAndVerifyExact(record)
    },
    // Only keep going while the same owner is still the signed-in one.
    { authenticatedDurableOwner() == owner }
)
