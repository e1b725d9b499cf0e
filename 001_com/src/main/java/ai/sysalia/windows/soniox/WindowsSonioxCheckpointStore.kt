package ai.sysalia.windows.soniox

import com.telrivio.core.DurableTakeJournalStore
import com.telrivio.core.SonioxDurableCheckpoint
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

class WindowsSonioxCheckpointStore(private val directory: File) {
  sealed interface LoadResult {
    data object Missing : LoadResult

    data object Corrupt : LoadResult

    data class Checkpoint(val value: SonioxDurableCheckpoint) : LoadResult
  }

  private val cancelled = AtomicBoolean(false)
  private val lock = Any()

  fun persistAttemptMarker(): Boolean = write("attempted", "attempted".toByteArray(StandardCharsets.UTF_8))

  fun persist(checkpoint: SonioxDurableCheckpoint): Boolean =
    write("checkpoint.json", checkpoint.encode().toByteArray(StandardCharsets.UTF_8))

  fun persistFloor(text: String): Boolean =
    write("final_text.txt", text.toByteArray(StandardCharsets.UTF_8))

  fun persistContextual(text: String): Boolean =
    write("contextual_text.txt", text.toByteArray(StandardCharsets.UTF_8))

  fun attemptMarkerExists(): Boolean = File(directory, "attempted").isFile

  fun floorText(): String? =
    readText("final_text.txt")

  fun contextualText(): String? =
    readText("contextual_text.txt")

  fun load(): LoadResult =
    synchronized(lock) {
      val file = File(directory, "checkpoint.json")
      if (!file.isFile) return@synchronized LoadResult.Missing
      // A file that cannot be read or decoded is reported as Corrupt, which is distinct from
      // Missing.
      runCatching {
          SonioxDurableCheckpoint.decode(file.readText(StandardCharsets.UTF_8))
        }
        .fold(
          onSuccess = { LoadResult.Checkpoint(it) },
          onFailure = { LoadResult.Corrupt },
        )
    }

  fun cancelAndDelete() {
    synchronized(lock) {
      cancelled.set(true)
      if (directory.exists()) DurableTakeJournalStore.deleteTree(directory)
      // The parent is forced so the removal itself persists.
      directory.parentFile?.let(DurableTakeJournalStore::forceDirectory)
    }
  }

  private fun readText(name: String): String? =
    synchronized(lock) {
      val file = File(directory, name)
      if (file.isFile) file.readText(StandardCharsets.UTF_8) else null
    }

  private fun write(name: String, bytes: ByteArray): Boolean =
    synchronized(lock) {
      // This is checked under the same lock as cancelAndDelete, so no write can recreate the
      // directory after it is deleted.
      if (cancelled.get()) return@synchronized false
      // Any failure, including an unwritable directory, yields false instead of throwing.
      runCatching {
          if (!directory.exists() && !directory.mkdirs()) {
            error("cannot create Soniox directory")
          }
          val destination = File(directory, name)
          // Bytes reach disk in a temp file such as checkpoint.json.tmp before it replaces the
          // destination.
          val temp = File(directory, "$name.tmp")
          FileOutputStream(temp).use { output ->
            output.write(bytes)
            output.flush()
            output.channel.force(true)
          }
          DurableTakeJournalStore.atomicReplace(temp, destination)
          // Forcing the directory and its parent makes the rename and any new directory entry
          // durable.
          DurableTakeJournalStore.forceDirectory(directory)
          directory.parentFile?.let(DurableTakeJournalStore::forceDirectory)
        }
        .isSuccess
    }
}
