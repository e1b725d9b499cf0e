package ai.sysalia.windows.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * A JSON-file-backed key/value preference store.
 *
 * An optional [saveOverride] receives the encoded JSON before every write; if it fails or
 * returns false, the save is reported as failed and the file is left untouched.
 */
class Prefs(
    private val file: Path,
    private val saveOverride: ((String) -> Boolean)? = null,
) {
    private val lock = Any()
    /**
     * A missing, unreadable or malformed file, or any non-string value, starts the store empty;
     * the next save then overwrites that file.
     */
    private val map: MutableMap<String, String> = load()

    operator fun get(key: String): String? = synchronized(lock) { map[key] }

    fun put(
        key: String,
        value: String,
    ): Boolean =
        synchronized(lock) {
            // The map changes before saving, so a failed write leaves the new value visible in
            // memory but not on disk.
            map[key] = value
            save()
        }

    /** Like [put], but only updates the in-memory state once the write has succeeded. */
    fun putDurably(
        key: String,
        value: String,
    ): Boolean =
        synchronized(lock) {
            // Saving a copy keeps the map unchanged whenever the write fails.
            val next = HashMap(map).also { it[key] = value }
            if (!save(next)) return@synchronized false
            map.clear()
            map.putAll(next)
            true
        }

    fun remove(key: String): Boolean =
        synchronized(lock) {
            map.remove(key)
            save()
        }

    private fun load(): MutableMap<String, String> {
        if (!Files.exists(file)) return mutableMapOf()
        return runCatching {
            val obj = JSONObject(Files.readString(file))
            obj.keys().asSequence().associateWithTo(LinkedHashMap()) { obj.getString(it) }
        }.getOrDefault(mutableMapOf())
    }

    private fun save(values: Map<String, String> = map): Boolean {
        val encoded = values.entries.fold(JSONObject()) { json, (key, value) -> json.put(key, value) }.toString()
        // An override that throws counts as a refusal, and no file write is attempted.
        saveOverride?.let { override ->
            val saved = runCatching { override(encoded) }.getOrDefault(false)
            if (!saved) return false
        }
        if (runCatching { file.parent?.let { Files.createDirectories(it) } }.isFailure) return false
        // Write to a sibling temp file, then move it over the target; fall back to a plain
        // replacing move when the file system does not support atomic moves.
        return runCatching {
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, encoded)
            runCatching { Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE) }
                .getOrElse {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
                }
        }.isSuccess
    }
}
