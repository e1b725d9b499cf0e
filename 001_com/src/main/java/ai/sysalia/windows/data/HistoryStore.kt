package ai.sysalia.windows.data

import ai.sysalia.windows.audio.WavStore
import com.telrivio.core.DictationResult
import com.telrivio.core.FormattingMode
import com.telrivio.core.HistoryMerge
import com.telrivio.core.HistoryRecord
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-array history persistence at [file], newest first, keeping at most
 * [cap] ordinary records (durability-protected records are kept beyond it).
 * Writes go to a tmp file that is then moved over the target. Exposes the
 * current records as the reactive [records] flow.
 */
class HistoryStore(
    private val file: Path,
    private val cap: Int = 200,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val saveOverride: ((String) -> Boolean)? = null,
) {
    private val lock = Any()
    private val loadedDurability = load()
    private val durabilityTakeIds = loadedDurability.durabilityTakeIds.toMutableSet()
    // Must be initialised before _records, because ordered() below reads it as its default
    // protectedIds.
    private val durabilityProtectedIds = loadedDurability.durabilityProtectedIds.toMutableSet()
    // The cap also applies at load, so an oversized file is trimmed in memory. The file keeps
    // every row until the next save.
    private val _records = MutableStateFlow(ordered(loadedDurability.records))
    val records: StateFlow<List<HistoryRecord>> = _records.asStateFlow()

    /**
     * Invoked (outside the lock) after a local mutation changes the stored
     * records. Not fired by [applyRemoteDelta] or [releaseDurabilityProtection].
     */
    var onMutate: (() -> Unit)? = null

    /** Invoked with the id of a record deleted by [delete] or [deleteDurably]
     *  when the caller asks for notification. */
    var onDelete: ((String) -> Unit)? = null

    // Runs after the property initialisers, so _records already holds the loaded and capped list.
    init {
        // Drop markers or protection for ids not among the loaded records.
        durabilityTakeIds.retainAll(_records.value.map(HistoryRecord::id).toSet())
        durabilityProtectedIds.retainAll(_records.value.map(HistoryRecord::id).toSet())
    }

    fun snapshot(): List<HistoryRecord> = _records.value

    /**
     * Whether [id] has a committed durable-take marker and still exists. The
     * marker is a sibling JSON field of the record, so it survives a reload.
     */
    fun isDurableTake(id: String): Boolean = synchronized(lock) {
        val key = id.lowercase()
        // Stored ids are lowercase, so lowercasing the argument makes lookups case-insensitive.
        key in durabilityTakeIds && _records.value.any { it.id == id.lowercase() }
    }

    /**
     * Whether [id] has a committed durability-protection claim and still
     * exists. Protected records are exempt from the [cap] trim.
     */
    fun isDurabilityProtected(id: String): Boolean = synchronized(lock) {
        val key = id.lowercase()
        key in durabilityProtectedIds && _records.value.any { it.id == id.lowercase() }
    }

    /**
     * Add or replace one record idempotently. Recording the same content,
     * mode and duration again is a no-op and does not advance `createdAt`;
     * a real change keeps `createdAt` and advances `modifiedAt`. Returns
     * whether the stored records changed.
     */
    fun record(
        result: DictationResult,
        id: String = WavStore.newId(),
        durationSec: Double = 0.0,
        mode: FormattingMode = FormattingMode.POLISHED,
    ): Boolean {
        val ts = now()
        val normalizedId = id.lowercase()
        val changed = synchronized(lock) {
            val current = _records.value
            val old = current.firstOrNull { it.id == normalizedId }
            // Durations are compared after clamping, so a negative duration matches a stored 0.0.
            if (old != null &&
                old.raw == result.rawTranscript &&
                old.cleaned == result.cleanedText &&
                old.usedLlm == result.usedLLM &&
                old.mode == mode.raw &&
                old.durationSec == durationSec.coerceAtLeast(0.0)
            ) {
                false
            } else {
                val record = HistoryRecord(
                    id = normalizedId,
                    raw = result.rawTranscript,
                    cleaned = result.cleanedText,
                    usedLlm = result.usedLLM,
                    createdAt = old?.createdAt ?: ts,
                    modifiedAt = if (old == null) {
                        ts
                    } else {
                        // Never moves backwards, even if the clock does.
                        maxOf(old.modifiedAt, ts)
                    },
                    mode = mode.raw,
                    appName = old?.appName ?: "",
                    taught = old?.taught ?: false,
                    durationSec = durationSec.coerceAtLeast(0.0),
                    // Keep an attached clip across a re-record of the same id.
                    audioClipId = old?.audioClipId ?: "",
                    promptTerms = old?.promptTerms ?: emptyList(),
                    hintTerms = old?.hintTerms ?: emptyList(),
                )
                if (old == record) {
                    false
                } else {
                    // Returns true even when commit's save fails, because the in-memory records
                    // did change.
                    commit(listOf(record) + current.filterNot { it.id == normalizedId })
                    true
                }
            }
        }
        // Called outside the lock so a listener does not hold up other callers of the store.
        if (changed) onMutate?.invoke()
        return changed
    }

    /**
     * Add or replace a record and mark it as a durable take, saving the
     * records, markers and protection together. Unchanged content is still
     * re-saved when its marker or protection is missing. Returns false if the
     * save failed, in which case memory is left unchanged.
     */
    fun recordDurably(
        result: DictationResult,
        id: String,
        durationSec: Double,
        mode: FormattingMode,
    ): Boolean {
        val normalizedId = id.lowercase()
        // Round-tripping through UUID.toString() rejects any id that is not already in canonical
        // lowercase form. A bad id throws IllegalArgumentException before the lock is taken.
        require(normalizedId == id && runCatching { UUID.fromString(normalizedId) }.getOrNull()?.toString() == normalizedId) {
            "durable History id must be a lowercase UUID"
        }
        // Set only when the record list itself changes. A save that only adds the marker and
        // protection leaves it false, so onMutate does not fire.
        var wireChanged = false
        val persisted = synchronized(lock) {
            val current = _records.value
            val old = current.firstOrNull { it.id == normalizedId }
            val normalizedDuration = durationSec.coerceAtLeast(0.0)
            if (old != null &&
                old.raw == result.rawTranscript &&
                old.cleaned == result.cleanedText &&
                old.usedLlm == result.usedLLM &&
                old.mode == mode.raw &&
                old.durationSec == normalizedDuration
            ) {
                // Identical content still needs its marker and protection saved.
                if (normalizedId in durabilityTakeIds && normalizedId in durabilityProtectedIds) true
                else {
                    val candidateMarkers = durabilityTakeIds + normalizedId
                    val candidateProtected = durabilityProtectedIds + normalizedId
                    // Saves the unchanged records with the extended sets first. The sets change
                    // only once the save succeeds.
                    if (save(current, candidateMarkers, candidateProtected)) {
                        durabilityTakeIds += normalizedId
                        durabilityProtectedIds += normalizedId
                        true
                    } else false
                }
            } else {
                val ts = now()
                val record = HistoryRecord(
                    id = normalizedId,
                    raw = result.rawTranscript,
                    cleaned = result.cleanedText,
                    usedLlm = result.usedLLM,
                    createdAt = old?.createdAt ?: ts,
                    modifiedAt = if (old == null) ts else maxOf(old.modifiedAt, ts),
                    mode = mode.raw,
                    appName = old?.appName ?: "",
                    taught = old?.taught ?: false,
                    durationSec = normalizedDuration,
                    audioClipId = old?.audioClipId ?: "",
                    promptTerms = old?.promptTerms ?: emptyList(),
                    hintTerms = old?.hintTerms ?: emptyList(),
                )
                val candidateProtected = durabilityProtectedIds + normalizedId
                // The new row is protected, so it always survives this trim. Older ordinary rows
                // may fall past the cap, so markers and protection are narrowed to the surviving
                // ids.
                val candidate = ordered(listOf(record) + current.filterNot { it.id == normalizedId }, candidateProtected)
                val candidateMarkers = (durabilityTakeIds + normalizedId).intersect(candidate.mapTo(mutableSetOf(), HistoryRecord::id))
                val retainedProtection = candidateProtected.intersect(candidate.mapTo(mutableSetOf(), HistoryRecord::id))
                // Markers, protection and records in memory change only after the save succeeds.
                if (!save(candidate, candidateMarkers, retainedProtection)) false
                else {
                    durabilityTakeIds.clear()
                    durabilityTakeIds += candidateMarkers
                    durabilityProtectedIds.clear()
                    durabilityProtectedIds += retainedProtection
                    _records.value = candidate
                    wireChanged = true
                    true
                }
            }
        }
        if (persisted && wireChanged) onMutate?.invoke()
        return persisted
    }

    /**
     * Attach a retained audio clip to an existing record in one save. Memory
     * is updated only if the save succeeds. Returns false only if [historyId]
     * doesn't exist or persisting failed.
     */
    fun attachClip(historyId: String, clipId: String): Boolean {
        val h = historyId.lowercase(); val c = clipId.lowercase()
        var changed = false
        val persisted = synchronized(lock) {
            // synchronized is inline, so this returns from attachClip and releases the lock.
            val old = _records.value.firstOrNull { it.id == h } ?: return false
            // An already attached clip counts as success without saving or firing onMutate.
            if (old.audioClipId == c) true else {
                val updated = _records.value.map { if (it.id == h) it.copy(modifiedAt = now(), audioClipId = c) else it }
                val ordered = ordered(updated, durabilityProtectedIds)
                val markerIds = durabilityTakeIds.intersect(ordered.mapTo(mutableSetOf(), HistoryRecord::id))
                val protectedIds = durabilityProtectedIds.intersect(ordered.mapTo(mutableSetOf(), HistoryRecord::id))
                if (!save(ordered, markerIds, protectedIds)) false else {
                    durabilityTakeIds.clear(); durabilityTakeIds += markerIds
                    durabilityProtectedIds.clear(); durabilityProtectedIds += protectedIds
                    _records.value = ordered; changed = true; true
                }
            }
        }
        if (persisted && changed) onMutate?.invoke()
        return persisted
    }

    /**
     * Drop the durability protection of [id] while keeping its record, so it
     * becomes subject to the [cap] trim again. Returns true when there was
     * nothing to release. Does not fire [onMutate].
     */
    fun releaseDurabilityProtection(id: String): Boolean = synchronized(lock) {
        val key = id.lowercase()
        // Both early exits report success, because there is nothing to release.
        if (_records.value.none { it.id == key }) return true
        if (key !in durabilityProtectedIds) return true
        val candidateProtected = durabilityProtectedIds - key
        // Dropping protection can trim this very record: with cap 200 and 200 newer ordinary
        // records, releasing the oldest one leaves it outside the kept 200, so the save writes the
        // history without it.
        val candidate = ordered(_records.value, candidateProtected)
        val candidateMarkers = durabilityTakeIds.intersect(candidate.mapTo(mutableSetOf(), HistoryRecord::id))
        val retainedProtection = candidateProtected.intersect(candidate.mapTo(mutableSetOf(), HistoryRecord::id))
        if (!save(candidate, candidateMarkers, retainedProtection)) false else {
            durabilityTakeIds.clear(); durabilityTakeIds += candidateMarkers
            durabilityProtectedIds.clear(); durabilityProtectedIds += retainedProtection
            _records.value = candidate; true
        }
    }

    /**
     * Swap the raw and cleaned text after a reprocess, stamping
     * [HistoryRecord.modifiedAt] and firing [onMutate].
     *
     * Returns the previous `cleaned` string, or null for an unknown [id].
     */
    fun updateReprocessed(id: String, result: DictationResult): String? {
        val key = id.lowercase()
        val previous = synchronized(lock) {
            val old = _records.value.firstOrNull { it.id == key } ?: return null
            val updated = _records.value.map {
                if (it.id == key) it.copy(raw = result.rawTranscript, cleaned = result.cleanedText, usedLlm = result.usedLLM, modifiedAt = now())
                else it
            }
            commit(updated)
            old.cleaned
        }
        onMutate?.invoke()
        return previous
    }

    /**
     * Swap in a hand-corrected [newCleaned], stamp [HistoryRecord.modifiedAt]
     * and mark the record taught.
     *
     * Returns the old cleaned text, or null for an unknown [id] / an unchanged
     * [newCleaned].
     */
    fun teach(id: String, newCleaned: String): String? {
        val key = id.lowercase()
        val previous = synchronized(lock) {
            val old = _records.value.firstOrNull { it.id == key } ?: return null
            // An identical correction is not saved, and neither taught nor modifiedAt changes.
            if (old.cleaned == newCleaned) return null
            val updated = _records.value.map {
                if (it.id == key) it.copy(cleaned = newCleaned, modifiedAt = now(), taught = true) else it
            }
            commit(updated)
            old.cleaned
        }
        onMutate?.invoke()
        return previous
    }

    fun delete(id: String, notifyDelete: Boolean = true): String? {
        val key = id.lowercase()
        synchronized(lock) {
            val updated = _records.value.filterNot { it.id == key }
            // An unchanged size means the id was absent. Nothing is saved and no callback fires.
            if (updated.size == _records.value.size) return null
            // Memory is cleared here whether or not commit's save succeeds.
            durabilityTakeIds.remove(key)
            durabilityProtectedIds.remove(key)
            commit(updated)
        }
        val deleted = key
        // Called outside the lock with the lowercased id.
        if (notifyDelete) onDelete?.invoke(deleted)
        return deleted
    }

    /**
     * Delete [id], saving the remaining records together with their markers
     * and protection. Unlike [delete], memory is updated only if the save
     * succeeds; returns null for an unknown id or a failed save.
     */
    fun deleteDurably(id: String, notifyDelete: Boolean = false): String? {
        val key = id.lowercase()
        val deleted = synchronized(lock) {
            val updated = _records.value.filterNot { it.id == key }
            if (updated.size == _records.value.size) false else {
                val markers = durabilityTakeIds - key
                val protected = durabilityProtectedIds - key
                val candidate = ordered(updated, protected)
                // save() writes a marker only on rows it writes, so these unnarrowed sets produce
                // the same file.
                if (!save(candidate, markers, protected)) false else {
                    durabilityTakeIds.clear(); durabilityTakeIds += markers.intersect(candidate.mapTo(mutableSetOf(), HistoryRecord::id))
                    durabilityProtectedIds.clear(); durabilityProtectedIds += protected.intersect(candidate.mapTo(mutableSetOf(), HistoryRecord::id))
                    _records.value = candidate; true
                }
            }
        }
        if (!deleted) return null
        if (notifyDelete) onDelete?.invoke(key)
        return key
    }

    /**
     * Merge a remote delta via [HistoryMerge], persist it and update
     * [records]. `persisted` reports whether the save succeeded.
     * Does not fire [onMutate].
     */
    fun applyRemoteDelta(
        remoteRecords: List<HistoryRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): MergeResult {
        return synchronized(lock) {
            val merged = HistoryMerge.merge(_records.value, remoteRecords, remoteDeleted, pendingLocalDeletes)
            // Memory takes the merged result even if persisting fails. merged is the ordered and
            // capped list, not the raw merge output.
            val persisted = commit(merged)
            MergeResult(merged = _records.value, persisted = persisted)
        }
    }

    fun wipeLocal() {
        synchronized(lock) {
            durabilityTakeIds.clear()
            durabilityProtectedIds.clear()
            _records.value = emptyList()
            // Memory is cleared even if deleting the file fails. onMutate does not fire.
            runCatching { Files.deleteIfExists(file) }
        }
    }

    /**
     * Updates the in-memory records and returns the outcome of the disk write.
     *
     * On a failed [save] the in-memory records are left changed anyway, while
     * the file on disk keeps the old content.
     */
    private fun commit(records: List<HistoryRecord>): Boolean {
        val normalized = ordered(records)
        // Markers and protection for rows dropped by the cap are discarded along with them.
        durabilityTakeIds.retainAll(normalized.mapTo(mutableSetOf(), HistoryRecord::id))
        durabilityProtectedIds.retainAll(normalized.mapTo(mutableSetOf(), HistoryRecord::id))
        _records.value = normalized
        return save(normalized)
    }

    private fun ordered(
        records: List<HistoryRecord>,
        protectedIds: Set<String> = durabilityProtectedIds,
    ): List<HistoryRecord> {
        // Protected rows are never trimmed and do not count toward the cap. Example: cap 200 with
        // 3 protected and 250 ordinary rows keeps 203. The final sort puts the protected rows back
        // among the others by createdAt.
        val normalized = HistoryMerge.normalized(records).sortedByDescending { it.createdAt }
        val protectedRows = normalized.filter { it.id in protectedIds }
        val ordinary = normalized.filterNot { it.id in protectedIds }.take(cap)
        return (protectedRows + ordinary).sortedByDescending { it.createdAt }
    }

    private fun load(): LoadedHistory {
        if (!Files.exists(file)) return LoadedHistory(emptyList(), emptySet(), emptySet())
        // Any read or parse failure yields an empty history, and the next save then writes over
        // the file.
        return runCatching {
            val arr = JSONArray(Files.readString(file))
            val records = mutableListOf<HistoryRecord>()
            val markers = mutableSetOf<String>()
            val protected = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val parsed = row.fromJson() ?: continue
                records += parsed
                // A marker counts only when it equals the row's own id, compared in lowercase. A
                // marker naming any other id is ignored.
                val marker = row.optString("durabilityTakeId", "").lowercase().takeIf { it == parsed.id }
                marker?.let(markers::add)
                // An absent protection flag defaults to protected for a marked take.
                if (row.optBoolean("durabilityProtected", marker != null)) protected += parsed.id
            }
            LoadedHistory(records, markers, protected)
        }.getOrElse { LoadedHistory(emptyList(), emptySet(), emptySet()) }
    }

    private data class LoadedHistory(
        val records: List<HistoryRecord>,
        val durabilityTakeIds: Set<String>,
        val durabilityProtectedIds: Set<String>,
    )

    private fun save(
        records: List<HistoryRecord>,
        markerIds: Set<String> = durabilityTakeIds,
        protectedIds: Set<String> = durabilityProtectedIds,
    ): Boolean {
        val arr = JSONArray().apply {
            records.forEach { put(it.toJson(if (it.id in markerIds) it.id else null, it.id in protectedIds)) }
        }
        val encoded = arr.toString()
        // Optional hook that can veto the write; a throwing hook counts as a veto.
        saveOverride?.let { override ->
            if (!runCatching { override(encoded) }.getOrDefault(false)) return false
        }
        file.parent?.let { Files.createDirectories(it) }
        return runCatching {
            // Example: a target named history.json is written first as history.json.tmp in the
            // same directory.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            // Write to a sibling tmp file, then move it over the target.
            Files.writeString(tmp, encoded)
            // Falls back to a replacing move when the atomic move throws, for example on a file
            // system that does not support it.
            try { Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE) }
            catch (e: Throwable) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING) }
        }.isSuccess
    }

    data class MergeResult(val merged: List<HistoryRecord>, val persisted: Boolean)

    private companion object {
        fun HistoryRecord.toJson(durabilityTakeId: String?, durabilityProtected: Boolean): JSONObject = JSONObject().apply {
            put("id", id); put("raw", raw); put("cleaned", cleaned); put("usedLlm", usedLlm)
            put("createdAt", createdAt); put("modifiedAt", modifiedAt); put("mode", mode)
            put("appName", appName); put("taught", taught); put("durationSec", durationSec)
            put("audioClipId", audioClipId)
            durabilityTakeId?.let { put("durabilityTakeId", it) }
            // Written whenever a marker exists, even as false, because load() treats an absent
            // flag on a marked row as protected.
            if (durabilityTakeId != null || durabilityProtected) {
                put("durabilityProtected", durabilityProtected)
            }
            // Empty term lists are omitted.
            if (promptTerms.isNotEmpty()) put("promptTerms", JSONArray(promptTerms))
            if (hintTerms.isNotEmpty()) put("hintTerms", JSONArray(hintTerms))
        }
        fun JSONObject?.fromJson(): HistoryRecord? {
            val o = this ?: return null
            // Rows carry `createdAt` in seconds or a legacy `ts` in milliseconds;
            // a row without an id gets a fresh one.
            val id = o.optString("id", "").ifEmpty { WavStore.newId() }
            // The legacy ts is divided into seconds. Example: 1500 ms becomes 1.5. A row with
            // neither field gets 0.0.
            val created = if (o.has("createdAt")) o.optDouble("createdAt", 0.0) else o.optLong("ts", 0L) / 1000.0
            return HistoryRecord(
                id = id.lowercase(),
                raw = o.optString("raw", ""),
                cleaned = o.optString("cleaned", ""),
                usedLlm = if (o.has("usedLlm")) o.optBoolean("usedLlm", false) else o.optBoolean("usedLLM", false),
                createdAt = created,
                modifiedAt = o.optDouble("modifiedAt", created),
                mode = o.optString("mode", "clean"),
                appName = o.optString("appName", ""),
                taught = o.optBoolean("taught", false),
                durationSec = o.optDouble("durationSec", 0.0),
                audioClipId = o.optString("audioClipId", ""),
                promptTerms = stringList(o.optJSONArray("promptTerms")),
                hintTerms = stringList(o.optJSONArray("hintTerms")),
            )
        }

        /**
         * Reads a `[String]` JSON array into a Kotlin list. `emptyList()` for
         * an absent/null key.
         */
        fun stringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }
        }
    }
}
