/*
 * Keeps every key in an in-memory map mirrored to one JSON file. put and remove update memory even
 * when the following save fails, while putDurably publishes a change in memory only after its save
 * succeeds.
 */
package ai.sysalia.windows.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * Tiny synchronous JSON key-value store persisted to one file — the Windows
 * analogue of Android SharedPreferences. Saves first go through an optional
 * [saveOverride] that can veto the write, then are written to a temp file and
 * moved into place (atomically when possible, otherwise by replacing).
 * Mutators report whether the save succeeded.
 */
class Prefs(
    private val file: Path,
    private val saveOverride: ((String) -> Boolean)? = null,
) {
    /**
     * Loaded once at construction; a missing, unreadable or malformed file starts the store empty.
     */
    private val map: MutableMap<String, String> = load()
    private val lock = Any()

    fun get(key: String): String? = synchronized(lock) { map[key] }
    fun put(key: String, value: String): Boolean = synchronized(lock) {
        map[key] = value
        save()
    }

    /** Writes the key as one file replacement before publishing it in memory. */
    fun putDurably(key: String, value: String): Boolean = synchronized(lock) {
        // Saving a copy leaves the live map untouched when the save is vetoed or fails.
        val snapshot = HashMap(map).apply { put(key, value) }
        if (!save(snapshot)) return@synchronized false
        map.clear()
        map.putAll(snapshot)
        true
    }

    fun remove(key: String): Boolean = synchronized(lock) {
        map.remove(key)
        save()
    }

    private fun load(): MutableMap<String, String> {
        if (!Files.exists(file)) return mutableMapOf()
        return runCatching {
            val obj = JSONObject(Files.readString(file))
            val out = LinkedHashMap<String, String>()
            // getString throws on a non-string value, which sends the whole load to the empty
            // default.
            for (k in obj.keys()) out[k] = obj.getString(k)
            out
        }.getOrDefault(mutableMapOf())
    }

    private fun save(values: Map<String, String> = map): Boolean {
        val obj = JSONObject()
        for ((k, v) in values) obj.put(k, v)
        val encoded = obj.toString()
        saveOverride?.let {
            // A veto or a throwing override returns false before any file is touched.
            if (!runCatching { it(encoded) }.getOrDefault(false)) return false
        }
        if (runCatching { file.parent?.let { Files.createDirectories(it) } }.isFailure) return false
        return runCatching {
            // The temp file sits beside the target, so prefs.json is first written as
            // prefs.json.tmp and then moved within one directory.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(tmp, encoded)
            runCatching {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess
    }
}
