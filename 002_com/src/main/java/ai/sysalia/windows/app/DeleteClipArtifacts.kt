/*
 * Deletes a clip's stored artifacts for its durable owner. It gathers every storage path known for
 * the clip and forces the pending durable take to delete. It then hands those paths and an
 * owner-bound ClipStorage to the archive fence's cancelAndDelete. deleteClipAndArtifacts runs inside
 * the fence's block and receives the forced flag.
 */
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
import ai.sysalia.windows.sync.HistorySync

import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig

suspend fun deleteClipArtifacts(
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
    // With no owner nothing is deleted, since every path is keyed by the owner's user id.
    val owner = deleteOwner ?: return
    val knownPaths = linkedSetOf(ClipStorage.objectPath(owner.userId, id))
    // A persisted path is added only if it belongs to this owner and clip, so a stored path
    // outside that scope is never targeted.
    clipStore.clip(id)?.storagePath?.let { persistedPath ->
        if (ClipStorage.isOwnedPath(persistedPath, owner.userId, id)) knownPaths += persistedPath
    }
    // A forced delete that throws counts as not forced, and that flag is passed on to the cleanup.
    val forced = runCatching {
        durability.forceDelete(id, owner, "pending_history_delete", knownPaths)
    }.getOrDefault(false)
    // Paths are read after the forced delete, and the linked set drops duplicates while keeping
    // insertion order.
    knownPaths += durability.knownClipStoragePaths(id, owner)
    val ownerStorage = ClipStorage(
        config,
        WindowsOwnerBoundTokenProvider(
            owner,
            authenticatedDurableOwner,
            backend.session,
        ),
        backend.httpClient,
    )
    durableClipArchiveFence.cancelAndDelete(id, owner, ownerStorage, knownPaths) {
        deleteClipAndArtifacts(
            authenticatedDurableOwner = authenticatedDurableOwner,
            owner = owner,
            clipStore = clipStore,
            id = id,
            clipSync = clipSync,
            forced = forced,
            historyStore = historyStore,
            wavStore = wavStore,
            deleteDurableClipArtifact = deleteDurableClipArtifact,
            historySync = historySync,
        )
    }
}
