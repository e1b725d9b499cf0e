package ai.sysalia.windows.app

import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.sync.ClipSync
import com.telrivio.core.DurableTakeOwner

internal suspend fun cleanUpHistoryArtifacts(
    authenticatedDurableOwner: () -> DurableTakeOwner?,
    owner: DurableTakeOwner,
    isDurableHistoryTake: Boolean,
    historyStore: HistoryStore,
    id: String,
    clipStore: ClipStore,
    clipSync: ClipSync,
    wavStore: WavStore,
    deleteDurableClipArtifact: (String) -> Boolean,
) {
    // Skip all deletion if the authenticated owner is no longer the requesting owner.
    if (authenticatedDurableOwner() != owner) return

    if (isDurableHistoryTake) {
        // A null result throws. The clip, WAV and archive deletions below are then skipped.
        check(historyStore.deleteDurably(id) != null) {
            "durable local History delete persistence failed"
        }
    } else {
        historyStore.delete(id, true)
    }
    val clipRowDeleted = clipStore.delete(id)
    // The remote clip delete is committed only when a local clip row was actually removed.
    if (clipRowDeleted) clipSync.commitDeleteNow(id, owner.userId)
    wavStore.delete(id)
    // The returned flag is ignored.
    deleteDurableClipArtifact(id)
}
