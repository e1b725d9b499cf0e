package ai.sysalia.windows.app

import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.TokenProvider
import java.util.LinkedHashSet

// Deletes the take's stored clip through owner-bound storage, then removes the
// local History, clip, WAV and archive artifacts.
internal suspend fun deleteHistoryEntry(
    isDurableHistoryTake: Boolean,
    knownPaths: LinkedHashSet<String>,
    durability: WindowsDurabilityCoordinator,
    id: String,
    owner: DurableTakeOwner,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    backend: Backend.Wiring,
    durableClipArchiveFence: DurableClipArchiveFence,
    historyStore: HistoryStore,
    clipStore: ClipStore,
    clipSync: ClipSync,
    wavStore: WavStore,
    deleteDurableClipArtifact: (String) -> Boolean,
) {
    // For durable takes, the coordinator's storage paths are added to the caller's set before it
    // is passed to the fence.
    if (isDurableHistoryTake) knownPaths.addAll(durability.knownClipStoragePaths(id, owner))
    // The token provider binds requests to this owner and to the authenticated-owner check. The
    // cast throws if session is not a TokenProvider.
    val clipStorage = ClipStorage(
        config, WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session as TokenProvider), backend.httpClient,
    )
    // Local cleanup is passed as the trailing block. When it runs is decided by cancelAndDelete.
    durableClipArchiveFence.cancelAndDelete(
        id,
        owner,
        clipStorage,
        knownPaths,
    ) {
        // This cleanup re-checks the authenticated owner itself, so an owner change at that point
        // deletes nothing locally.
        cleanUpHistoryArtifacts(
            authenticatedDurableOwner = authenticatedDurableOwner,
            owner = owner,
            isDurableHistoryTake = isDurableHistoryTake,
            historyStore = historyStore,
            id = id,
            clipStore = clipStore,
            clipSync = clipSync,
            wavStore = wavStore,
            deleteDurableClipArtifact = deleteDurableClipArtifact,
        )
    }
}
