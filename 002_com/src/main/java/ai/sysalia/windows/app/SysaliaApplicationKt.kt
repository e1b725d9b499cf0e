/*
 * Two delete routines for a take. One removes a History take together with its clip, cloud
 * objects, WAV and durable artifact; the other removes the clip side and, when forced, the History
 * row too. Both skip local cleanup unless the currently authenticated owner still equals the owner
 * the delete started for. The History path passes three actions to commitCompletedHistoryDelete
 * (ledger record, remote History delete, fenced cleanup) and logs a warning when it returns false.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.audio.DurableClipArchiveFence
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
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
 * Deletes a History take together with its Clip row, cloud objects, WAV and durable artifact. The cloud cleanup runs
 * under the archive fence with a token provider bound to [deleteOwner].
 */
internal suspend fun deleteHistoryAndArtifacts(
  deleteOwner: DurableTakeOwner?,
  id: String,
  isDurableHistoryTake: Boolean,
  durability: WindowsDurabilityCoordinator,
  clipStore: ClipStore,
  historySync: HistorySync,
  config: SupabaseConfig,
  authenticatedDurableOwner: () -> DurableTakeOwner?,
  backend: Backend.Wiring,
  durableClipArchiveFence: DurableClipArchiveFence,
  historyStore: HistoryStore,
  clipSync: ClipSync,
  wavStore: WavStore,
  deleteDurableClipArtifact: (String) -> Boolean,
) {
  // With no owner, nothing is deleted and nothing is logged.
  val owner = deleteOwner ?: return

  // The canonical object path, plus the stored path when it belongs to this owner and take.
  val knownPaths = linkedSetOf(ClipStorage.objectPath(owner.userId, id)).apply {
    // The stored path is added only when isOwnedPath accepts it for this owner and id; if it
    // equals the canonical path, the set keeps a single copy.
    clipStore.clip(id)?.storagePath
      ?.takeIf { ClipStorage.isOwnedPath(it, owner.userId, id) }
      ?.let { add(it) }
  }

  val deleted = commitCompletedHistoryDelete(
    isDurableHistoryTake,
    durability.isDrainEnabled,
    { forceDeleteHistory(durability, id, owner, knownPaths) },
    { historySync.commitDeleteNow(id, owner.userId) },
    {
      if (isDurableHistoryTake) {
        // Durable takes also add the paths the coordinator knows, so the cloud cleanup covers
        // them.
        knownPaths.addAll(durability.knownClipStoragePaths(id, owner))
      }
      // Storage uses a token provider bound to this owner, not just whichever session is current.
      val ownerStorage = ClipStorage(
        config,
        WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
        backend.httpClient,
      )
      durableClipArchiveFence.cancelAndDelete(id, owner, ownerStorage, knownPaths) {
        // Skip local cleanup if the signed-in owner changed meanwhile.
        if (authenticatedDurableOwner() == owner) {
          if (isDurableHistoryTake) {
            // check throws when deleteDurably returns null, so clip, WAV and artifact cleanup do
            // not run.
            check(historyStore.deleteDurably(id) != null) {
              "durable local History delete persistence failed"
            }
          } else {
            historyStore.delete(id, true)
          }
          // The remote clip delete is committed only when a local row was actually removed.
          if (clipStore.delete(id)) clipSync.commitDeleteNow(id, owner.userId)
          wavStore.delete(id)
          deleteDurableClipArtifact(id)
        }
      }
    },
  )

  // A false result means the take was retained, and only a warning records it.
  if (!deleted) {
    Log.w(
      "durability",
      "History Delete retained $id: cleanup ledger force failed",
    )
  }
}

/**
 * Clip-side cleanup for a take of [owner]. When [forced], the local History row is removed as well and, if it existed,
 * its remote delete is committed before the WAV is removed.
 */
internal suspend fun deleteClipAndArtifacts(
  authenticatedDurableOwner: () -> DurableTakeOwner?,
  owner: DurableTakeOwner,
  clipStore: ClipStore,
  id: String,
  clipSync: ClipSync,
  forced: Boolean,
  historyStore: HistoryStore,
  wavStore: WavStore,
  deleteDurableClipArtifact: (String) -> Boolean,
  historySync: HistorySync,
) {
  // A changed owner returns before any store is touched.
  if (authenticatedDurableOwner() != owner) return
  if (clipStore.delete(id)) clipSync.commitDeleteNow(id, owner.userId)
  // Without forced, the History row and WAV are kept and only the artifact is removed.
  if (!forced) {
    deleteDurableClipArtifact(id)
    return
  }
  // The remote History delete runs only when the local delete returned an id.
  historyStore.delete(id, false)?.let { deletedId ->
    historySync.commitDeleteNow(deletedId, owner.userId)
  }
  wavStore.delete(id)
  deleteDurableClipArtifact(id)
}
