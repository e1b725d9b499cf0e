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
 * Archives one clip by delegating to archiveDurably, with every durability callback keyed by this
 * id and owner. Both receipt lists are computed before archiving starts, drain first and then
 * rearm, because Kotlin evaluates arguments in order. Each remote read or upsert builds a fresh
 * SupabaseSync tied to this owner. currentAuthOwner is false when no one is signed in.
 * reclaimAmbiguous blocks its caller and throws TimeoutException if the reopen takes over 20
 * seconds.
 */
internal suspend fun archiveDurableClip(
    lease: DurableClipArchiveFence.Lease,
    archiver: ClipArchiver,
    wavPath: Path,
    id: String,
    takeUid: String,
    durableManifest: DurableTakeOutboxManifest,
    durability: WindowsDurabilityCoordinator,
    owner: DurableTakeOwner,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    backend: Backend.Wiring,
): String = archiver.archiveDurably(
    wavPath = wavPath,
    clipId = id,
    takeUid = takeUid,
    record = durableManifest.clip,
    createdAtEpochMs = durableManifest.createdAtEpochMs,
    receipts = drainClipStorageReceipts(durability, id, owner),
    fence = lease,
    autoRetryExpiresAtEpochMs = durableManifest.autoRetryExpiresAtEpochMs,
    rearmReceipts = rearmClipStorageReceipts(durability, id, owner, durableManifest),
    markReceiptsDrainable = {
        durability.markClipStorageReceiptsDrainable(id, owner)
    },
    persistRetry = { retryPath, nextAttempt ->
        durability.rearmClipStorageReceipt(id, owner, retryPath, nextAttempt)
    },
    adoptStored = { audioPath ->
        durability.adoptClipStorageReceipt(id, owner, audioPath)
    },
    readRemote = { candidate ->
        SupabaseSync(
            config,
            WindowsOwnerBoundTokenProvider(
                owner,
                authenticatedDurableOwner,
                backend.session,
            ),
            backend.httpClient,
        ).liveClipMatchesExactly(candidate)
    },
    reclaimAmbiguous = {
        // Waits at most 20 seconds for the reopen to finish.
        durability.reopenClipAfterVerifiedLegacyReadback(id, owner)
            .get(20, TimeUnit.SECONDS)
    },
    upsert = { candidate ->
        SupabaseSync(
            config,
            WindowsOwnerBoundTokenProvider(
                owner,
                authenticatedDurableOwner,
                backend.session,
            ),
            backend.httpClient,
        ).upsertClipAndVerifyExact(candidate)
    },
    currentAuthOwner = {
        authenticatedDurableOwner() == owner
    },
)
