/*
 * Persists a Soniox session's recovery state as separate files in one directory: an attempt
 * marker, an encoded checkpoint, a final text floor and a contextual text. Every write goes
 * through one locked routine that stages to a temp file, forces it to disk, replaces the target
 * and forces the directory and its parent. Reads and load take the same lock as writes. Once
 * cancelAndDelete runs, the cancelled flag makes every later write return false without touching
 * disk, so a deleted directory is not recreated.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.DurableTakeJournalStore
import com.telrivio.core.SonioxDurableCheckpoint
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

internal class WindowsSonioxCheckpointStore(
    private val directory: File,
) {
    private val cancelled = AtomicBoolean(false)
    private val lock = Any()

    fun persistAttemptMarker(): Boolean = write("attempted", "attempted".toByteArray(Charsets.UTF_8))

    fun persist(checkpoint: SonioxDurableCheckpoint): Boolean =
        write("checkpoint.json", checkpoint.encode().toByteArray(Charsets.UTF_8))

    fun persistFloor(text: String): Boolean =
        write("final_text.txt", text.toByteArray(Charsets.UTF_8))

    fun persistContextual(text: String): Boolean =
        write("contextual_text.txt", text.toByteArray(Charsets.UTF_8))

    fun attemptMarkerExists(): Boolean = File(directory, "attempted").isFile
    fun floorText(): String? = readText("final_text.txt")
    fun contextualText(): String? = readText("contextual_text.txt")

    /**
     * Tells an absent checkpoint file apart from one whose text fails to decode, so callers can
     * tell a fresh start from damaged state; any exception from decode maps to Corrupt.
     */
    fun load(): LoadResult = synchronized(lock) {
        val file = File(directory, "checkpoint.json")
        if (!file.isFile) return LoadResult.Missing
        runCatching { SonioxDurableCheckpoint.decode(file.readText()) }
            .fold(
                onSuccess = { LoadResult.Checkpoint(it) },
                onFailure = { LoadResult.Corrupt },
            )
    }

    fun cancelAndDelete() {
        synchronized(lock) {
            // The flag is set under the lock, so a write waiting on the lock sees it and returns
            // false instead of recreating the directory.
            cancelled.set(true)
            if (directory.exists()) DurableTakeJournalStore.deleteTree(directory)
            directory.parentFile?.let(DurableTakeJournalStore::forceDirectory)
        }
    }

    private fun readText(name: String): String? = synchronized(lock) {
        File(directory, name).takeIf(File::isFile)?.readText()
    }

    // Writes to a temp file, syncs it, then atomically replaces the target and syncs the directories.
    private fun write(name: String, bytes: ByteArray): Boolean = synchronized(lock) {
        if (cancelled.get()) return false
        runCatching {
            // A failed mkdirs throws inside runCatching, so the write returns false rather than
            // throwing.
            if (!directory.exists() && !directory.mkdirs()) {
                error("cannot create Soniox directory")
            }
            val target = File(directory, name)
            val staging = File(directory, "$name.tmp")
            FileOutputStream(staging).use { stream ->
                stream.write(bytes)
                stream.flush()
                stream.channel.force(true)
            }
            DurableTakeJournalStore.atomicReplace(staging, target)
            DurableTakeJournalStore.forceDirectory(directory)
            directory.parentFile?.let(DurableTakeJournalStore::forceDirectory)
        }.isSuccess
    }

    sealed interface LoadResult {
        data object Missing : LoadResult
        data object Corrupt : LoadResult
        data class Checkpoint(val value: SonioxDurableCheckpoint) : LoadResult
    }
}
