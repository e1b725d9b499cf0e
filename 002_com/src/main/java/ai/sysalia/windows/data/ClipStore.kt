/*
 * Keeps a list of dictation clip records in memory and in a JSON file: the list is loaded once at
 * construction, exposed as a StateFlow, and written back after each change. Every mutation runs
 * under one lock, builds a new list, normalizes it through ClipMerge and saves it. commit
 * publishes the list before saving, while addDurableExactResult publishes only after a successful
 * save. Saving encodes the list, lets an optional hook veto the write, then writes a temporary
 * sibling file and moves it over the target. onMutate runs after the lock is released, once add or
 * an exact adoption has changed the list.
 */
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

/**
 * Thread-safe clip store persisted as a JSON array. The lock serialises every
 * mutation and snapshot persist.
 */
class ClipStore(
    private val file: Path,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    // Called with the encoded snapshot before writing; returning false aborts the save.
    private val saveOverride: ((String) -> Boolean)? = null,
) {
    private val lock = Any()
    // load runs during construction, so a missing or unparsable file starts the store empty.
    private val _clips = MutableStateFlow(ClipMerge.normalized(load()))
    val clips: StateFlow<List<DictationClipRecord>> = _clips.asStateFlow()
    // Invoked outside the lock, so other threads are not blocked while it runs.
    var onMutate: (() -> Unit)? = null

    // merged is the list published after the merge; persisted reports whether save succeeded.
    data class MergeResult(val merged: List<DictationClipRecord>, val persisted: Boolean)

    private companion object {
        /**
         * The short keys dur, created and modified must match the ones fromJson reads.
         */
        fun toJson(c: DictationClipRecord): JSONObject = JSONObject().apply {
            put("id", c.id)
            put("historyId", c.historyId)
            put("storagePath", c.storagePath)
            put("codec", c.codec)
            put("bitrate", c.bitrate)
            put("bytes", c.bytes)
            put("dur", c.durationSec)
            put("created", c.createdAt)
            put("modified", c.modifiedAt)
        }

        fun fromJson(o: JSONObject?): DictationClipRecord? {
            if (o == null) return null
            // Ids are lowercased so lookups match regardless of case; an entry with a missing or
            // empty id is dropped by load's mapNotNull.
            val id = o.optString("id", "").lowercase()
            if (id.isEmpty()) return null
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

    // Reads the published list without taking the lock.
    fun snapshot(): List<DictationClipRecord> = _clips.value
    fun clip(id: String): DictationClipRecord? = synchronized(lock) {
        _clips.value.firstOrNull { it.id == id.lowercase() }
    }

    fun add(
        id: String,
        historyId: String,
        storagePath: String,
        bytes: Int,
        durationSec: Double,
        codec: String = "aac",
        bitrate: Int = 32_000,
    ): DictationClipRecord {
        // Taken before the lock, so the clock call never runs while other threads wait.
        val ts = now()
        val lower = id.lowercase()
        val stamped = synchronized(lock) {
            val existing = _clips.value.firstOrNull { it.id == lower }
            // createdAt is kept from an existing record, and modifiedAt never moves backwards:
            // existing 100.0 with now 95.0 stays 100.0.
            DictationClipRecord(
                id = lower,
                historyId = historyId.lowercase(),
                storagePath = storagePath,
                codec = codec,
                bitrate = bitrate,
                bytes = bytes,
                durationSec = durationSec,
                createdAt = existing?.createdAt ?: ts,
                modifiedAt = if (existing == null) ts else maxOf(existing.modifiedAt, ts),
            )
        }
        // An identical stored record is neither committed again nor reported as a mutation.
        val changed = synchronized(lock) {
            // Re-read in a second lock because another thread may have changed this id between the
            // two blocks.
            val old = _clips.value.firstOrNull { it.id == lower }
            if (old == stamped) return@synchronized false
            // The new record goes first, ahead of every other id, before normalizing.
            commit(ClipMerge.normalized(listOf(stamped) + _clips.value.filterNot { it.id == lower }))
            true
        }
        if (changed) onMutate?.invoke()
        return stamped
    }

    /**
     * Stores the given record with its timestamps unchanged, unlike [add],
     * which stamps a new local modification time.
     */
    fun addDurableExact(exact: DictationClipRecord): Boolean =
        addDurableExactResult(exact) == DurableClipLocalAdoption.COMMITTED

    fun addDurableExactResult(exact: DictationClipRecord): DurableClipLocalAdoption {
        // A violated requirement throws IllegalArgumentException, e.g. created 10 with modified 5.
        require(exact.createdAt.isFinite() && exact.createdAt >= 0)
        require(exact.modifiedAt.isFinite() && exact.modifiedAt >= exact.createdAt)
        require(exact.durationSec.isFinite() && exact.durationSec >= 0)
        // Unlike add, storagePath is also lowercased, and the duration is rounded through Float,
        // so 1.1 is stored as 1.100000023841858.
        val canonical = exact.copy(
            id = exact.id.lowercase(),
            historyId = exact.historyId.lowercase(),
            storagePath = exact.storagePath.lowercase(),
            durationSec = exact.durationSec.toFloat().toDouble(),
        )
        var changed = false
        val result = synchronized(lock) {
            val clip = canonical
            val current = _clips.value.firstOrNull { it.id == clip.id }
            // An existing id is never overwritten. A matching identity reports COMMITTED but
            // leaves changed false, so onMutate does not fire.
            if (current != null) {
                return@synchronized if (DurableClipIdentity.matches(current, clip)) {
                    DurableClipLocalAdoption.COMMITTED
                } else {
                    DurableClipLocalAdoption.IDENTITY_CONFLICT
                }
            }
            val ordered = ClipMerge.normalized(listOf(clip) + _clips.value)
            // Saved before publishing, so a failed save leaves the visible list unchanged.
            if (save(ordered)) {
                _clips.value = ordered
                changed = true
                DurableClipLocalAdoption.COMMITTED
            } else {
                DurableClipLocalAdoption.PERSISTENCE_FAILED
            }
        }
        if (result == DurableClipLocalAdoption.COMMITTED && changed) onMutate?.invoke()
        return result
    }

    fun delete(id: String): Boolean {
        val lower = id.lowercase()
        val changed = synchronized(lock) {
            val remaining = _clips.value.filterNot { it.id == lower }
            // An unchanged size means no record had this id, so nothing is saved.
            if (remaining.size == _clips.value.size) return@synchronized false
            commit(remaining)
            true
        }
        return changed
    }

    /** Merges remote changes into the local snapshot and persists it under the lock. */
    fun applyRemoteDelta(
        remoteClips: List<DictationClipRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): MergeResult = synchronized(lock) {
        val merged = ClipMerge.merge(_clips.value, remoteClips, remoteDeleted, pendingLocalDeletes)
        // The merged list is published even when persisted comes back false.
        val persisted = commit(merged)
        MergeResult(_clips.value, persisted)
    }

    fun wipeLocal() = synchronized(lock) {
        _clips.value = emptyList()
        // Deletion errors are swallowed; the in-memory list is already empty.
        runCatching { Files.deleteIfExists(file) }
        Unit
    }

    private fun commit(records: List<DictationClipRecord>): Boolean {
        // Normalized here too, so every path into the published list goes through
        // ClipMerge.normalized.
        val normalized = ClipMerge.normalized(records)
        _clips.value = normalized
        return save(normalized)
    }
    private fun load(): List<DictationClipRecord> {
        if (!Files.exists(file)) return emptyList()
        return try {
            val arr = JSONArray(Files.readString(file))
            (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it)) }
        } catch (_: Throwable) { emptyList() }
    }
    private fun save(records: List<DictationClipRecord>): Boolean {
        val array = JSONArray()
        records.forEach { array.put(toJson(it)) }
        val text = array.toString()
        // A hook that throws counts as a veto; with no hook the write proceeds. The veto comes
        // before any directory or file work.
        val committed = saveOverride?.let { runCatching { it(text) }.getOrDefault(false) } ?: true
        if (!committed) return false
        file.parent?.let(Files::createDirectories)
        return runCatching {
            // For clips.json the temporary file is clips.json.tmp, in the same directory.
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, text)
            runCatching {
                // If the atomic move fails, the fallback replaces the target; any failure in the
                // write or both moves makes save return false.
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess
    }
}
