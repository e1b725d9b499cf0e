package ai.sysalia.windows.sync

import com.telrivio.core.DictionaryEntry
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.EntryId
import com.telrivio.core.UserDictionary
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Owns the Windows dictionary: a [UserDictionary] guarded by a lock and persisted to a JSON file.
 *
 * [onChanged] fires with the new dictionary after every mutation ([applyRemoteDelta],
 * [applyLocalEdits], [wipe]), once the new state has been installed and a save attempted. It is
 * invoked outside the lock.
 */
class DictionaryStore(private val file: Path) {
    /**
     * Serializes copy, modify, install and save, so concurrent mutations cannot overwrite each
     * other's changes.
     */
    private val lock = Any()

    /** Anti-resurrection tombstones for recent local deletions — see [markRecentlyDeleted]. */
    private val recentlyDeleted = RecentlyDeleted()

    /**
     * Every mutation installs a fresh instance, so readers outside the lock, such as snapshot, see
     * either the old dictionary or the new one.
     */
    @Volatile
    var dictionary: UserDictionary = load()
        private set

    /** Fires with the new dictionary after every change. */
    var onChanged: ((UserDictionary) -> Unit)? = null

    /** Copy-out of the current dictionary. */
    fun snapshot(): DictionarySnapshot = DictionarySnapshot(dictionary)

    /**
     * Remember that these ids were just deleted locally, so an echo of a pre-delete version from a
     * peer that hadn't seen the delete yet can't resurrect them.
     */
    fun markRecentlyDeleted(ids: Collection<EntryId>) = recentlyDeleted.mark(ids)

    /**
     * Merge pulled remote entries, skipping deleted keys and stale echoes of recently deleted
     * entries, then remove the deleted keys and persist.
     *
     * @return whether the resulting dictionary was persisted.
     */
    fun applyRemoteDelta(entries: List<DictionaryEntry>, deletedKeys: List<String>): Boolean {
        val installed: UserDictionary
        val saved = synchronized(lock) {
            // Merge into a copy so the published dictionary never exposes a half-applied delta.
            val d = UserDictionary(dictionary.all)
            // Duplicate keys collapse here; each is removed once.
            val deleted = deletedKeys.mapTo(HashSet()) { EntryId(it) }
            entries.forEach {
                // Anti-resurrection guard (before merge): an echo of this entry's pre-delete
                // version must not bring a just-deleted entry back.
                if (it.id !in deleted && !recentlyDeleted.isStaleEcho(it.id.raw, it.lastSeenAt)) d.mergeRemote(it)
            }
            // Deletes run after the merge, so a key that is both pulled and deleted ends up
            // absent.
            for (id in deleted) d.remove(id)
            dictionary = d
            installed = d
            save(d)
        }
        // Listener work runs after the lock is released, so it does not block other mutations.
        onChanged?.invoke(installed)
        return saved
    }

    /** Apply the UI's edits/deletes and persist. */
    fun applyLocalEdits(entries: List<DictionaryEntry>, deletedIds: List<EntryId>): Boolean {
        val installed: UserDictionary
        val saved = synchronized(lock) {
            val d = UserDictionary(dictionary.all)
            entries.forEach {
                d.remove(it.id)          // drop any existing row with this id…
                d.upsert(it)             // …then add the edited one under the same id
            }
            // Deletes run after edits, so an id that is both edited and deleted ends up removed.
            deletedIds.forEach { d.remove(it) }
            dictionary = d
            installed = d
            save(d)
        }
        onChanged?.invoke(installed)
        return saved
    }

    /** Erase the dictionary. */
    fun wipe(): Boolean {
        val d = UserDictionary()
        runCatching { Files.deleteIfExists(file.resolveSibling(file.fileName.toString() + ".unreadable")) }
        val saved = synchronized(lock) {
            dictionary = d
            save(d)
        }
        onChanged?.invoke(d)
        return saved
    }

    private fun load(): UserDictionary =
        if (Files.exists(file)) {
            // A corrupt or unreadable file starts an empty dictionary instead of failing
            // construction; it is first copied aside, as the next save overwrites it.
            try { UserDictionary.fromJson(Files.readString(file)) } catch (_: Throwable) {
                runCatching { Files.copy(file, file.resolveSibling(file.fileName.toString() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING) }
                UserDictionary()
            }
        } else UserDictionary()

    /**
     * Publish the dictionary via tmp-write + rename so a crash never leaves a partially written
     * file. Returns whether the dictionary was persisted.
     */
    private fun save(d: UserDictionary): Boolean {
        file.parent?.let { Files.createDirectories(it) }
        return runCatching {
            // The temp file sits beside the target, for example dict.json.tmp, so the rename stays
            // in one directory.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(tmp, d.toJson())
            runCatching {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                // No atomic move on this filesystem: fall back to a plain replace.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess
    }
}
