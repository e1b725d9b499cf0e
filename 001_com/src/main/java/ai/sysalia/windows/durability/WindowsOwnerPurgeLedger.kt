package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeJournalStore
import com.telrivio.core.DurableTakeOwner
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class WindowsOwnerPurgeLedger(private val root: Path) {
    private val lock = Any()
    private val intents: MutableMap<Key, WindowsOwnerPurgeIntent> = mutableMapOf()

    init {
        loadFromDisk()
    }

    /**
     * Repeated calls for the same owner and generation add take ids to the existing intent, and
     * never reset an untrusted payload to trusted.
     */
    fun quarantine(owner: DurableTakeOwner, takeIds: Set<String> = emptySet()): WindowsOwnerPurgeIntent {
        synchronized(lock) {
            val key = Key(owner.userId, owner.sessionGeneration)
            val previous = intents[key]
            val merged = WindowsOwnerPurgeIntent(
                owner = owner,
                takeIds = (previous?.takeIds.orEmpty() + takeIds.map(::validatedTakeId)).toSortedSet(),
                payloadTrusted = previous?.payloadTrusted ?: true,
            )
            intents[key] = merged
            // If the write fails, memory is rolled back so it never reports an intent that is not
            // on disk.
            try {
                persist(merged)
            } catch (failure: Throwable) {
                if (previous == null) intents.remove(key) else intents[key] = previous
                throw failure
            }
            return merged
        }
    }

    /**
     * Matches any session generation of the user, because one user can have several intents.
     */
    fun isQuarantined(userId: String): Boolean = synchronized(lock) {
        intents.values.any { it.owner.userId == userId }
    }

    fun pending(): List<WindowsOwnerPurgeIntent> = synchronized(lock) {
        intents.values.toList()
    }

    fun complete(intent: WindowsOwnerPurgeIntent): WindowsOwnerPurgeIntent? = synchronized(lock) {
        val file = fileFor(intent.owner)
        // The file is removed and the directory flushed before the memory entry goes, so a failure
        // leaves the intent pending and retryable.
        if (Files.exists(file) && !Files.deleteIfExists(file)) throw IOException("failed to clear owner purge intent")
        DurableTakeJournalStore.forceDirectory(root.toFile())
        intents.remove(Key(intent.owner.userId, intent.owner.sessionGeneration))
    }

    private fun loadFromDisk() {
        synchronized(lock) {
            if (!Files.isDirectory(root)) return
            Files.list(root).use { stream ->
                stream.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".purge") }.forEach { file ->
                    decode(file)?.let { intents[Key(it.owner.userId, it.owner.sessionGeneration)] = it }
                }
            }
            // Temporary files are leftovers of an interrupted persist. Loading skips them, then
            // removes them, and a failed delete is ignored.
            Files.list(root).use { stream ->
                stream.filter { it.fileName.toString().endsWith(".tmp") }.forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
    }

    private fun persist(intent: WindowsOwnerPurgeIntent) {
        Files.createDirectories(root)
        val destination = fileFor(intent.owner)
        val temporary = destination.resolveSibling("${destination.fileName}.tmp")
        val json = JSONObject()
            .put("version", 1)
            .put("ownerUserId", intent.owner.userId)
            .put("sessionGeneration", intent.owner.sessionGeneration)
            .put("takeIds", JSONArray(intent.takeIds.toList()))
            .put("payloadTrusted", intent.payloadTrusted)
        // The data is forced to disk before the rename, so the destination holds either the old
        // content or the complete new content.
        FileOutputStream(temporary.toFile()).use { stream ->
            stream.write(json.toString().toByteArray(Charsets.UTF_8))
            stream.flush()
            stream.channel.force(true)
        }
        DurableTakeJournalStore.atomicReplace(temporary.toFile(), destination.toFile())
        // Flushing the directory makes the rename itself survive a crash.
        DurableTakeJournalStore.forceDirectory(root.toFile())
    }

    private fun decode(file: Path): WindowsOwnerPurgeIntent? {
        val owner = ownerFromFileName(file.fileName.toString()) ?: return null
        return runCatching {
            val json = JSONObject(Files.readString(file))
            require(json.optInt("version", -1) == 1)
            val decodedOwner = DurableTakeOwner(
                userId = json.getString("ownerUserId"),
                sessionGeneration = json.getLong("sessionGeneration"),
            )
            // A payload whose owner differs from its file name is treated as unreadable.
            require(decodedOwner == owner)
            val takeIds = mutableSetOf<String>()
            val array = json.optJSONArray("takeIds") ?: JSONArray()
            for (index in 0 until array.length()) takeIds += validatedTakeId(array.getString(index))
            WindowsOwnerPurgeIntent(decodedOwner, takeIds, json.optBoolean("payloadTrusted", true))
        }.getOrElse {
            // Unreadable payload: keep the owner from the file name, with no take ids and an untrusted payload.
            WindowsOwnerPurgeIntent(owner, emptySet(), false)
        }
    }

    /**
     * URL-safe Base64 contains no '.', so the last '.' always splits the user part from the
     * generation. User "ab" in generation 3 gives "YWI.3.purge".
     */
    private fun fileFor(owner: DurableTakeOwner): Path {
        val userPart = Base64.getUrlEncoder().withoutPadding().encodeToString(owner.userId.toByteArray(Charsets.UTF_8))
        return root.resolve("$userPart.${owner.sessionGeneration}.purge")
    }

    private fun ownerFromFileName(name: String): DurableTakeOwner? = runCatching {
        require(name.endsWith(".purge"))
        val body = name.removeSuffix(".purge")
        val separator = body.lastIndexOf('.')
        require(separator > 0)
        val userId = String(Base64.getUrlDecoder().decode(body.substring(0, separator)), Charsets.UTF_8)
        require(userId.isNotBlank())
        DurableTakeOwner(userId, body.substring(separator + 1).toLong())
    }.getOrNull()

    private fun validatedTakeId(value: String): String {
        // The round trip rejects lenient UUID forms such as "1-1-1-1-1", and lowercasing merges
        // ids that differ only in case.
        val normalized = value.lowercase()
        require(runCatching { UUID.fromString(normalized).toString() == normalized }.getOrDefault(false)) { "invalid quarantined take id" }
        return normalized
    }

    private data class Key(val userId: String, val generation: Long)
}
