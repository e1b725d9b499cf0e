package ai.sysalia.windows.sync

import ai.sysalia.windows.util.Log
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-only snapshots of a note's Slate (text + raw transcript), kept per note id and persisted
 * to a single JSON file. A snapshot is only recorded when the content actually changed since the
 * last snapshot for that note, and each note keeps at most [cap] states (25 by default).
 *
 * Note ids are lowercased so lookups are case-insensitive.
 */
class SlateVersions(
    private val file: Path,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val cap: Int = 25,
) {
    private val lock = Any()
    private val byNote: MutableMap<String, MutableList<SlateVersion>> = load()

    // Bumped on every mutation.
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * Record `text`/`rawAsr` for `noteId` under `label`, without duplicating a consecutive
     * identical state: no-op when identical to the last saved state for this note. The oldest
     * states are dropped once the note holds more than [cap].
     */
    fun record(noteId: String, label: String, text: String, rawAsr: String? = null): Unit = synchronized(lock) {
        val key = noteId.lowercase()
        val list = byNote.getOrPut(key) { mutableListOf() }
        // Only text and rawAsr are compared, so a new label with unchanged content records
        // nothing.
        if (list.lastOrNull()?.text == text && list.lastOrNull()?.rawAsr == rawAsr) return@synchronized
        list += SlateVersion(label = label, text = text, rawAsr = rawAsr, at = now())
        // New states are appended, so index 0 is the oldest; with cap 25, the 26th record drops
        // the first state.
        while (list.size > cap) list.removeAt(0)
        save()
        // Collectors are signalled only after the map has changed and save has been attempted.
        _revision.value++
    }

    /** Newest first, for `noteId`. */
    fun versions(noteId: String): List<SlateVersion> = synchronized(lock) {
        // reversed() returns a new list, so callers never see later changes to the stored history.
        byNote[noteId.lowercase()]?.reversed().orEmpty()
    }

    /**
     * Drop one note's slate-version history outright; no-op (no save, no revision bump) when
     * there was no history to drop.
     */
    fun clear(noteId: String) = synchronized(lock) {
        val key = noteId.lowercase()
        if (byNote.remove(key) != null) {
            save()
            _revision.value++
        }
    }

    /** Drop ALL history, deleting the backing file too. */
    fun wipe(): Unit = synchronized(lock) {
        byNote.clear()
        // A failed delete is ignored, and the revision is bumped even when there was no history.
        runCatching { Files.deleteIfExists(file) }
        _revision.value++
    }

    private fun save() {
        val path = file
        path.parent?.let { Files.createDirectories(it) }
        runCatching {
            val root = JSONObject()
            byNote.forEach { (key, list) ->
                root.put(
                    key,
                    JSONArray().also { arr ->
                        list.forEach {
                            arr.put(
                                JSONObject().apply {
                                    put("label", it.label)
                                    put("text", it.text)
                                    // A null rawAsr is left out of the JSON, and load reads the
                                    // missing field back as null.
                                    it.rawAsr?.let { v -> put("rawAsr", v) }
                                    put("at", it.at)
                                },
                            )
                        }
                    },
                )
            }
            // Write to a temp file first, then move it into place (atomically where supported).
            val tmp = path.resolveSibling("${path.fileName}.tmp")
            Files.writeString(tmp, root.toString())
            // ATOMIC_MOVE can fail on file systems that lack it; the fallback replaces the target
            // non-atomically.
            runCatching { Files.move(tmp, path, StandardCopyOption.ATOMIC_MOVE) }
                .onFailure { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING) }
        }.onFailure { Log.w("slate", "version save failed: ${it.message}") }
    }

    // A missing or unreadable file yields an empty history.
    private fun load(): MutableMap<String, MutableList<SlateVersion>> {
        if (!Files.exists(file)) return mutableMapOf()
        return runCatching {
            val root = JSONObject(Files.readString(file))
            val out = mutableMapOf<String, MutableList<SlateVersion>>()
            for (key in root.keys()) {
                // Malformed entries are skipped one by one, so a bad note or item doesn't discard
                // the rest.
                val arr = root.optJSONArray(key) ?: continue
                val items = mutableListOf<SlateVersion>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    items +=
                        SlateVersion(
                            label = o.optString("label", ""),
                            text = o.optString("text", ""),
                            rawAsr = o.optString("rawAsr", "").ifEmpty { null },
                            at = o.optDouble("at", 0.0),
                        )
                }
                out[key] = items
            }
            out
        }.getOrElse { mutableMapOf() }
    }
}
