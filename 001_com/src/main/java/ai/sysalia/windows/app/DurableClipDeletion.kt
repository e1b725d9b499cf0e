package ai.sysalia.windows.app

import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.HistorySync

import com.telrivio.core.DurableTakeOwner

class DurableClipDeletion(
    private val authenticatedDurableOwner: () -> DurableTakeOwner?,
    private val owner: DurableTakeOwner,
    private val clipStore: ClipStore,
    private val id: String,
    private val clipSync: ClipSync,
    private val forced: Boolean,
    private val historyStore: HistoryStore,
    private val wavStore: WavStore,
    private val deleteDurableClipArtifact: (String) -> Boolean,
    private val historySync: HistorySync
) {
    suspend fun run() {
        // Deletes nothing once the signed-in owner differs from the one this deletion was made
        // for.
        if (authenticatedDurableOwner() != owner) return

        // The remote clip delete is committed only when the local delete reported a removal.
        if (clipStore.delete(id)) clipSync.commitDeleteNow(id, owner.userId)
        // When unforced, the history entry and wav stay.
        if (!forced) {
            deleteDurableClipArtifact(id)
            return
        }

        // Without a deleted history entry, the wav and artifact still go but no history delete is
        // synced.
        val deletedId = historyStore.delete(id, false) ?: run {
            wavStore.delete(id)
            deleteDurableClipArtifact(id)
            return
        }

        historySync.commitDeleteNow(deletedId, owner.userId)
        wavStore.delete(id)
        deleteDurableClipArtifact(id)
    }
}
