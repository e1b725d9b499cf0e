package ai.sysalia.windows.audio

import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import com.telrivio.core.DurableTakeOwner
import kotlinx.coroutines.CompletableDeferred
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/** Durable identity fence for one user-scoped clip upload. */
class DurableClipArchiveFence {
    data class Key(val takeId: String, val owner: DurableTakeOwner)

    class Entry(
        val storage: ClipBlobStorage,
        @Volatile var path: String? = null,
        val done: CompletableDeferred<Unit> = CompletableDeferred(),
        @Volatile var cancelled: Boolean = false
    )

    class Lease(
        private val fence: DurableClipArchiveFence,
        private val key: Key,
        private val entry: Entry
    ) {
        fun isCancelled(): Boolean = entry.cancelled || fence.isDeleted(key)
        fun commitIfActive(block: () -> Unit): Boolean = fence.commitIfActive(key, entry, block)
        fun bindExactPath(path: String): Boolean = fence.bindExactPath(key, entry, path)
    }

    private val lock = Any()
    private val deleted = HashSet<Key>()
    private val active = HashMap<Key, MutableSet<Entry>>()
    private val cleaning = HashSet<Key>()

    suspend fun <T> run(
        takeId: String,
        owner: DurableTakeOwner,
        storage: ClipBlobStorage,
        block: suspend Lease.() -> T
    ): T? {
        // Locale.ROOT keeps case folding independent of the default locale, so differently cased
        // ids share one key.
        val key = Key(takeId.lowercase(Locale.ROOT), owner)
        val entry = Entry(storage)
        synchronized(lock) {
            if (key in deleted || key in cleaning) return null
            active.getOrPut(key, ::mutableSetOf).add(entry)
        }
        val lease = Lease(this, key, entry)
        try {
            return if (lease.isCancelled()) null else lease.block()
        } finally {
            // A cancelled lease deletes its own bound blob before releasing.
            if (lease.isCancelled()) {
                entry.path?.let { path -> runCatching { storage.delete(path) } }
            }
            synchronized(lock) {
                active[key]?.let { entries ->
                    entries.remove(entry)
                    if (entries.isEmpty()) active.remove(key)
                }
            }
            entry.done.complete(Unit)
        }
    }

    suspend fun cancelAndDelete(
        takeId: String,
        owner: DurableTakeOwner,
        fallbackStorage: ClipBlobStorage,
        knownStoragePaths: Set<String> = setOf(ClipStorage.objectPath(owner.userId, takeId)),
        afterFenceBeforeRemoteDelete: suspend () -> Unit = {}
    ) {
        val key = Key(takeId.lowercase(Locale.ROOT), owner)
        val entries = synchronized(lock) {
            // Keys are never removed from `deleted`, so every later `run` for this take and owner
            // returns null.
            deleted += key
            active[key].orEmpty().toList().onEach { it.cancelled = true }
        }
        val storages = entries.map(Entry::storage) + fallbackStorage
        val paths = (knownStoragePaths + entries.mapNotNull(Entry::path))
            .filterTo(mutableSetOf<String>()) { ClipStorage.isOwnedPath(it, owner.userId, key.takeId) }
        afterFenceBeforeRemoteDelete()
        storages.forEach { storage -> paths.forEach { runCatching { storage.delete(it) } } }
        // Waits for every lease that was active when the fence was set, since each completes
        // `done` in its finally block. The second sweep then removes blobs those leases wrote
        // after the first sweep.
        entries.forEach { it.done.await() }
        // Sweep again once every in-flight upload has finished.
        storages.forEach { storage -> paths.forEach { runCatching { storage.delete(it) } } }
    }

    private fun isDeleted(key: Key): Boolean = synchronized(lock) { key in deleted }
    fun hasUnfinishedUpload(takeId: String, owner: DurableTakeOwner): Boolean =
        synchronized(lock) { active[Key(takeId.lowercase(Locale.ROOT), owner)].orEmpty().isNotEmpty() }
    fun tryBeginCleanup(takeId: String, owner: DurableTakeOwner): Boolean = synchronized(lock) {
        val key = Key(takeId.lowercase(Locale.ROOT), owner)
        // Refused while uploads are active. `add` returns false if cleanup has already begun, so
        // only one caller proceeds.
        active[key].orEmpty().isEmpty() && cleaning.add(key)
    }
    fun finishCleanup(takeId: String, owner: DurableTakeOwner): Boolean = synchronized(lock) {
        cleaning.remove(Key(takeId.lowercase(Locale.ROOT), owner))
    }
    private fun commitIfActive(key: Key, entry: Entry, block: () -> Unit): Boolean = synchronized(lock) {
        // `block` runs under the lock, so cancellation cannot land between the check and the
        // commit.
        if (entry.cancelled || key in deleted) false else block().let { true }
    }
    private fun bindExactPath(key: Key, entry: Entry, path: String): Boolean = synchronized(lock) {
        if (entry.cancelled || key in deleted ||
            !ClipStorage.isOwnedPath(path, key.owner.userId, key.takeId)
        ) return false
        // Once bound, a lease keeps its path. Binding the same path again succeeds, and any
        // different path is refused.
        if (entry.path != null && entry.path != path) return false
        entry.path = path
        true
    }
}
