package ai.sysalia.windows.app

import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.HistorySync
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig

/**
 * Deletes a clip for the owner given at request time, not whoever is signed in when the job runs.
 */
internal suspend fun deleteClipJob(
    deleteOwner: DurableTakeOwner?,
    id: String,
    durability: WindowsDurabilityCoordinator,
    config: SupabaseConfig,
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    backend: Backend.Wiring,
    durableClipArchiveFence: DurableClipArchiveFence,
    clipStore: ClipStore,
    clipSync: ClipSync,
    historyStore: HistoryStore,
    wavStore: WavStore,
    deleteDurableClipArtifact: (String) -> Boolean,
    historySync: HistorySync,
) {
    // Without an owner nothing can be scoped, so the delete is silently dropped.
    val owner = deleteOwner ?: return
    val knownPaths = linkedSetOf(ClipStorage.objectPath(owner.userId, id))
    // Only a stored path that belongs to this owner and clip is trusted for deletion.
    clipStore.clip(id)?.storagePath?.let { path ->
        if (ClipStorage.isOwnedPath(path, owner.userId, id)) knownPaths.add(path)
    }
    // A throwing forceDelete counts as "no candidate removed" so storage and record cleanup still
    // run.
    val removedCandidate = runCatching {
        durability.forceDelete(id, owner, "pending_history_delete", knownPaths)
    }.getOrDefault(false)
    // Paths recorded by the coordinator are added after forceDelete, so storage deletion covers
    // every known copy.
    knownPaths.addAll(durability.knownClipStoragePaths(id, owner))
    val storage: ClipBlobStorage = ClipStorage(
        config,
        WindowsOwnerBoundTokenProvider(
            owner,
            authenticatedDurableOwner,
            backend.session,
        ),
        backend.httpClient,
    )
    // Record cleanup is handed to the fence together with storage deletion rather than run here.
    durableClipArchiveFence.cancelAndDelete(id, owner, storage, knownPaths) {
        cleanupClipRecords(
            authenticatedDurableOwner = authenticatedDurableOwner,
            owner = owner,
            clipStore = clipStore,
            clipId = id,
            clipSync = clipSync,
            removedDurableCandidate = removedCandidate,
            historyStore = historyStore,
            wavStore = wavStore,
            deleteDurableClipArtifact = deleteDurableClipArtifact,
            historySync = historySync,
        )
    }
}
