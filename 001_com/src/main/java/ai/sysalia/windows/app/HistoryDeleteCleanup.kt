package ai.sysalia.windows.app

import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.durability.commitCompletedHistoryDelete
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.HistorySync
import ai.sysalia.windows.util.Log

import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig

/**
 * Deletes one history take for deleteOwner: the durability ledger first, then history sync, then
 * the local and remote stores, and finally commits the combined result.
 */
class HistoryDeleteCleanup(
    private val deleteOwner: DurableTakeOwner?,
    private val id: String,
    private val isDurableHistoryTake: Boolean,
    private val durability: WindowsDurabilityCoordinator,
    private val clipStore: ClipStore,
    private val historySync: HistorySync,
    private val config: SupabaseConfig?,
    private val authenticatedDurableOwner: () -> DurableTakeOwner?,
    private val backend: Backend.Wiring,
    private val durableClipArchiveFence: DurableClipArchiveFence,
    private val historyStore: HistoryStore,
    private val clipSync: ClipSync,
    private val wavStore: WavStore,
    private val deleteDurableClipArtifact: (String) -> Boolean
) {
    suspend fun run() {
        // With no owner there is nothing to attribute, so no store is touched.
        val owner = deleteOwner ?: return
        // The set keeps insertion order and holds the recorded path once if it equals the
        // canonical one.
        val cleanupPaths = linkedSetOf(ClipStorage.objectPath(owner.userId, id))
        // Only add the recorded storage path if it belongs to this owner and take
        val attributedPath = clipStore.clip(id)?.storagePath
            ?.takeIf { ClipStorage.isOwnedPath(it, owner.userId, id) }
        attributedPath?.let(cleanupPaths::add)
        // Read before any cleanup step runs, so the commit sees the drain state as it was at the
        // start.
        val drainWasEnabled = durability.isDrainEnabled
        val deletedLedger = deletedLedger(
            durability = durability,
            id = id,
            owner = owner,
            cleanupPaths = cleanupPaths
        )
        // Each step runs whatever the earlier ones returned; the results are only combined at
        // commit.
        val deletedSync = deletedSync(historySync, id, owner)
        val deletedStores = deletedStores(
            isDurableHistoryTake = isDurableHistoryTake,
            cleanupPaths = cleanupPaths,
            durability = durability,
            id = id,
            owner = owner,
            config = config,
            authenticatedDurableOwner = authenticatedDurableOwner,
            backend = backend,
            durableClipArchiveFence = durableClipArchiveFence,
            historyStore = historyStore,
            clipStore = clipStore,
            clipSync = clipSync,
            wavStore = wavStore,
            deleteDurableClipArtifact = deleteDurableClipArtifact
        )
        val completed = commitCompletedHistoryDelete(
            isDurableHistoryTake = isDurableHistoryTake,
            drainWasEnabled = drainWasEnabled,
            deletedLedger = deletedLedger,
            deletedSync = deletedSync,
            deletedStores = deletedStores
        )
        // A failed commit is only logged; run() neither retries nor throws.
        if (!completed) Log.w("durability", "History Delete retained $id: cleanup ledger force failed")
    }
}
