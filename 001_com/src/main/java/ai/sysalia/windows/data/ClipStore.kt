package ai.sysalia.windows.data

import com.telrivio.core.ClipMerge
import com.telrivio.core.DictationClipRecord
import com.telrivio.core.DurableClipIdentity
import com.telrivio.core.DurableClipLocalAdoption
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ClipStore(
    private val file: Path,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    // Optional hook that receives the encoded JSON before each file write;
    // returning false (or throwing) aborts the save.
    private val saveOverride: ((String) -> Boolean)? = null,
) {
    // Clip metadata persisted as a JSON array in [file].

    private val lock = Any()
    // Records are normalized on load.
    private val _clips = MutableStateFlow(ClipMerge.normalized(load()))
    val clips: StateFlow<List<DictationClipRecord>> = _clips.asStateFlow()
    // Called after add or a durable adoption changes the list.
    var onMutate: (() -> Unit)? = null

    fun snapshot(): List<DictationClipRecord> = _clips.value

    fun clip(id: String): DictationClipRecord? = synchronized(lock) {
        _clips.value.firstOrNull { it.id == id.lowercase() }
    }

    /** Adds or replaces a clip record, keeping the original creation time when the id already exists. */
    fun add(
        id: String,
        historyId: String,
        storagePath: String,
        bytes: Int,
        durationSec: Double,
        codec: String = "aac",
        bitrate: Int = 32_000,
    ): DictationClipRecord {
        val ts = now()
        val lowercaseId = id.lowercase()
        val existing = synchronized(lock) {
            _clips.value.firstOrNull { it.id == lowercaseId }
        }
        val created = DictationClipRecord(
            id = lowercaseId,
            historyId = historyId.lowercase(),
            storagePath = storagePath,
            codec = codec,
            bitrate = bitrate,
            bytes = bytes,
            durationSec = durationSec,
            createdAt = existing?.createdAt ?: ts,
            modifiedAt = if (existing == null) ts else maxOf(existing.modifiedAt, ts),
        )
        // Re-reads under the lock because the list may have changed since the first lookup. An
        // identical record skips the write and the callback.
        val changed = synchronized(lock) {
            if (_clips.value.firstOrNull { it.id == lowercaseId } == created) {
                false
            } else {
                commit(
                    ClipMerge.normalized(
                        listOf(created) +
                            _clips.value.filterNot { it.id == lowercaseId },
                    ),
                )
                true
            }
        }
        // Runs outside the lock and depends only on the list changing. The result of commit's save
        // is ignored.
        if (changed) onMutate?.invoke()
        return created
    }

    /**
     * Adopts a durable exact clip record. Returns true when it was committed or an entry with
     * the same id and a matching identity is already present.
     */
    fun addDurableExact(exact: DictationClipRecord): Boolean =
        addDurableExactResult(exact) == DurableClipLocalAdoption.COMMITTED

    /** Adopts a durable exact clip record and reports commit, identity conflict or persistence failure. */
    internal fun addDurableExactResult(exact: DictationClipRecord): DurableClipLocalAdoption {
        // Throws IllegalArgumentException before any state is touched.
        require(exact.createdAt.isFinite() && exact.createdAt >= 0.0)
        require(exact.modifiedAt.isFinite() && exact.modifiedAt >= exact.createdAt)
        require(exact.durationSec.isFinite() && exact.durationSec >= 0.0)
        val canonical = canonicalize(exact)
        var changed = false
        val result = synchronized(lock) {
            val existing = _clips.value.firstOrNull { it.id == canonical.id }
            when {
                // An existing entry with the same id and a matching identity counts as committed
                // without a write. changed stays false, so onMutate does not fire.
                existing != null && DurableClipIdentity.matches(existing, canonical) ->
                    DurableClipLocalAdoption.COMMITTED
                existing != null -> DurableClipLocalAdoption.IDENTITY_CONFLICT
                else -> {
                    val next = ClipMerge.normalized(listOf(canonical) + _clips.value)
                    // Writes before publishing, so a persistence failure leaves the in-memory list
                    // unchanged, unlike commit.
                    if (!save(next)) {
                        DurableClipLocalAdoption.PERSISTENCE_FAILED
                    } else {
                        _clips.value = next
                        changed = true
                        DurableClipLocalAdoption.COMMITTED
                    }
                }
            }
        }
        // Invoked outside the lock, so callbacks can call back into this store.
        if (result == DurableClipLocalAdoption.COMMITTED && changed) onMutate?.invoke()
        return result
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        val lowercaseId = id.lowercase()
        val remaining = _clips.value.filterNot { it.id == lowercaseId }
        // No matching id means nothing is written.
        if (remaining.size == _clips.value.size) return@synchronized false
        commit(remaining)
        true
    }

    /** Merges a remote pull into the local clips and persists the result. */
    fun applyRemoteDelta(
        remoteClips: List<DictationClipRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): MergeResult = synchronized(lock) {
        val merged = ClipMerge.merge(_clips.value, remoteClips, remoteDeleted, pendingLocalDeletes)
        val persisted = commit(merged)
        // Returns the published list even when persisted is false.
        MergeResult(_clips.value, persisted)
    }

    data class MergeResult(val merged: List<DictationClipRecord>, val persisted: Boolean)

    fun wipeLocal() {
        synchronized(lock) {
            _clips.value = emptyList()
            // A failed delete is swallowed, and memory is cleared either way. saveOverride is not
            // consulted.
            runCatching { Files.deleteIfExists(file) }
        }
    }

    // Publishes the normalized list before writing, so memory holds the new state even when the
    // save fails. The return value reports only whether it was persisted.
    private fun commit(list: List<DictationClipRecord>): Boolean {
        val normalized = ClipMerge.normalized(list)
        _clips.value = normalized
        return save(normalized)
    }

    private fun load(): List<DictationClipRecord> {
        if (!Files.exists(file)) return emptyList()
        // A missing, unreadable or malformed file loads as an empty list. Non-object entries and
        // entries without an id are dropped.
        return runCatching {
            val array = JSONArray(Files.readString(file))
            (0 until array.length()).mapNotNull { fromJson(array.optJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    private fun save(records: List<DictationClipRecord>): Boolean {
        val json = JSONArray()
        records.forEach { json.put(toJson(it)) }
        val payload = json.toString()
        // The override runs before the file write; if it fails or returns
        // false, nothing is written.
        val mirrorOk = saveOverride?.let { runCatching { it(payload) }.getOrDefault(false) } ?: true
        if (!mirrorOk) return false
        file.parent?.let { Files.createDirectories(it) }
        return runCatching {
            // Writing to a sibling temp file and then moving it keeps a partially written file
            // from replacing the old one. If an atomic move is unsupported, the fallback replaces
            // the target non-atomically.
            val temp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(temp, payload)
            runCatching {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess
    }

    /** The canonical comparison/persistence form for durable-exact metadata. */
    private fun canonicalize(record: DictationClipRecord): DictationClipRecord = record.copy(
        id = record.id.lowercase(),
        historyId = record.historyId.lowercase(),
        storagePath = record.storagePath.lowercase(),
        // Round the duration through float precision so equal durations compare stably.
        durationSec = record.durationSec.toFloat().toDouble(),
    )

    private companion object {
        // These keys must stay in step with fromJson.
        fun toJson(c: DictationClipRecord): JSONObject = JSONObject()
            .put("id", c.id)
            .put("historyId", c.historyId)
            .put("storagePath", c.storagePath)
            .put("codec", c.codec)
            .put("bitrate", c.bitrate)
            .put("bytes", c.bytes)
            .put("dur", c.durationSec)
            .put("created", c.createdAt)
            .put("modified", c.modifiedAt)

        fun fromJson(o: JSONObject?): DictationClipRecord? {
            o ?: return null
            // Ids are lowercased on load so that lookups, which lowercase their argument, still
            // match.
            val id = o.optString("id", "").lowercase()
            if (id.isEmpty()) return null
            // Missing fields load as defaults, so a missing bitrate becomes 0 rather than add's
            // 32000.
            return DictationClipRecord(
                id = id,
                historyId = o.optString("historyId", "").lowercase(),
                storagePath = o.optString("storagePath", ""),
                codec = o.optString("codec", "aac"),
                bitrate = o.optInt("bitrate", 0),
                bytes = o.optInt("bytes", 0),
                durationSec = o.optDouble("dur", 0.0),
                createdAt = o.optDouble("created", 0.0),
                modifiedAt = o.optDouble("modified", 0.0),
            )
        }
    }
}
