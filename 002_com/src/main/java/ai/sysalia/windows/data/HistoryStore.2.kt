/*
 * Keeps dictation History as a JSON array file and mirrors it in a StateFlow of rows ordered
 * newest first. The constructor reads the file once, orders and caps the rows, and drops
 * durability markers for rows that did not survive. Every mutation runs under one lock, rebuilds
 * the ordered list and rewrites the whole array through a temporary file. Plain mutations go
 * through commit, which publishes to the flow before saving; the durable variants build a
 * candidate list and marker sets, save them, and only then swap in-memory state. Two id sets,
 * durable-take and protected, travel with the rows as per-row JSON fields, and protected rows are
 * exempt from the cap; callbacks fire after the lock is released.
 */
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
 * Durable dictation History kept on disk as a JSON array. The merge policy lives in
 * [HistoryMerge]; this class owns persistence, ordering and the exposed flow.
 */
class HistoryStore(
    private val file: Path,
    private val cap: Int = 200,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val saveOverride: ((String) -> Boolean)? = null,
) {
    // Serialization helpers shared by load and save; the JSON keys written here must match the
    // ones load reads back.
    private companion object {
        /**
         * Result of reading the file: the parsed rows plus the ids whose stored markers matched
         * their own row id.
         */
        data class LoadedHistory(
            val records: List<HistoryRecord>,
            val durabilityTakeIds: Set<String>,
            val durabilityProtectedIds: Set<String>,
        )

        /**
         * Marker fields are added only when set, so an unmarked row carries neither key.
         * durabilityProtected is written whenever a take id is present, even as false, because
         * load treats a missing flag as equal to whether the take id matched.
         */
        fun toJson(
            r: HistoryRecord,
            durabilityTakeId: String?,
            durabilityProtected: Boolean,
        ): JSONObject =
            JSONObject().apply {
                put("id", r.id)
                put("raw", r.raw)
                put("cleaned", r.cleaned)
                put("usedLlm", r.usedLlm)
                put("createdAt", r.createdAt)
                put("modifiedAt", r.modifiedAt)
                put("mode", r.mode)
                put("appName", r.appName)
                put("originPlatform", r.originPlatform)
                put("originDeviceName", r.originDeviceName)
                put("taught", r.taught)
                put("durationSec", r.durationSec)
                put("audioClipId", r.audioClipId)
                if (durabilityTakeId != null) put("durabilityTakeId", durabilityTakeId)
                if (durabilityTakeId != null || durabilityProtected) {
                    put("durabilityProtected", durabilityProtected)
                }
                /**
                 * Empty term lists are left out; fromJson reads a missing array back as an empty
                 * list.
                 */
                if (r.promptTerms.isNotEmpty()) put("promptTerms", JSONArray(r.promptTerms))
                if (r.hintTerms.isNotEmpty()) put("hintTerms", JSONArray(r.hintTerms))
            }

        /**
         * Missing fields fall back to defaults, and ids are lowercased so every lookup in this
         * class can compare lowercase ids; a row without an id receives a fresh one from
         * WavStore.newId().
         */
        fun fromJson(o: JSONObject?): HistoryRecord? {
            if (o == null) return null
            val id = o.optString("id", "").ifEmpty { WavStore.newId() }
            // Epoch-seconds in createdAt; rows without it fall back to epoch-millis in "ts".
            val createdAt = if (o.has("createdAt")) o.optDouble("createdAt", 0.0) else o.optLong("ts", 0L) / 1000.0
            // modifiedAt defaults to createdAt, so a row with only ts = 2500 loads with both times
            // at 2.5 seconds; usedLlm falls back to the usedLLM key when usedLlm is absent.
            return HistoryRecord(
                id = id.lowercase(),
                raw = o.optString("raw", ""),
                cleaned = o.optString("cleaned", ""),
                usedLlm = if (o.has("usedLlm")) o.optBoolean("usedLlm", false) else o.optBoolean("usedLLM", false),
                createdAt = createdAt,
                modifiedAt = o.optDouble("modifiedAt", createdAt),
                mode = o.optString("mode", "clean"),
                appName = o.optString("appName", ""),
                taught = o.optBoolean("taught", false),
                durationSec = o.optDouble("durationSec", 0.0),
                audioClipId = o.optString("audioClipId", ""),
                promptTerms = stringList(o.optJSONArray("promptTerms")),
                hintTerms = stringList(o.optJSONArray("hintTerms")),
                originPlatform = o.optString("originPlatform", ""),
                originDeviceName = o.optString("originDeviceName", ""),
            )
        }

        /**
         * A null array becomes an empty list; each element is read with optString.
         */
        fun stringList(arr: JSONArray?): List<String> =
            if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }
    }

    // Guards the flow value and both marker sets; every mutation and both marker queries take it.
    private val lock = Any()
    // Properties initialize in declaration order, so the marker sets exist before _records, whose
    // ordered call defaults to durabilityProtectedIds when capping the loaded rows.
    private val loaded = load()
    // Ids whose row carried a matching durabilityTakeId; pruned to the ids present in _records at
    // init and on every change.
    private val durabilityTakeIds = loaded.durabilityTakeIds.toMutableSet()
    // Ids exempt from the cap in ordered; on load a row is protected if its flag is true or,
    // lacking the flag, if its take marker matched.
    private val durabilityProtectedIds = loaded.durabilityProtectedIds.toMutableSet()
    // Replaced with a new list on every change and never mutated in place.
    private val _records = MutableStateFlow(ordered(loaded.records))
    val records: StateFlow<List<HistoryRecord>> = _records.asStateFlow()

    init {
        // Capping on load may drop unprotected rows beyond cap, so markers naming dropped rows are
        // discarded here.
        val surviving = _records.value.mapTo(mutableSetOf()) { it.id }
        durabilityTakeIds.retainAll(surviving)
        durabilityProtectedIds.retainAll(surviving)
    }

    // Reads the flow value without the lock; since lists are replaced wholesale, the caller gets
    // one consistent list.
    fun snapshot(): List<HistoryRecord> = _records.value

    /** Whether [id] carries a durable-take marker and is still in History. */
    fun isDurableTake(id: String): Boolean = synchronized(lock) {
        val lowerId = id.lowercase()
        lowerId in durabilityTakeIds && _records.value.any { it.id == lowerId }
    }

    /** Whether History limits and cleanup must preserve this transcript. */
    fun isDurabilityProtected(id: String): Boolean = synchronized(lock) {
        val lowerId = id.lowercase()
        lowerId in durabilityProtectedIds && _records.value.any { it.id == lowerId }
    }

    /**
     * onMutate fires after a local change; onDelete receives the id of a deleted row.
     */
    var onMutate: (() -> Unit)? = null
    // Only delete and deleteDurably call onDelete, and only when their notifyDelete flag is set;
    // delete defaults it to true and deleteDurably to false.
    var onDelete: ((String) -> Unit)? = null

    /**
     * Record a take under [id]. An exact replay of the stored row is a no-op; otherwise the row is
     * replaced, keeping its creation time, taught flag, clip and origin. Returns whether History
     * changed.
     */
    fun record(
        result: DictationResult, id: String = WavStore.newId(), durationSec: Double = 0.0,
        mode: FormattingMode = FormattingMode.POLISHED, appLabel: String? = null,
    ): Boolean {
        // The clock is read once, before the lock, so a new row gets the same value for createdAt
        // and modifiedAt.
        val nowEpoch = now()
        val changed = synchronized(lock) {
            val lowerId = id.lowercase()
            // Lookup is by lowercased id, matching the lowercase ids produced by fromJson and
            // every writer.
            val cur = _records.value
                .firstOrNull { it.id == lowerId }
            // value-change guard: an exact replay is a no-op
            if (cur != null && cur.raw == result.rawTranscript && cur.cleaned == result.cleanedText
                && cur.usedLlm == result.usedLLM && cur.mode == mode.raw && cur.durationSec == durationSec.coerceAtLeast(0.0)
            ) {
                // Duration is compared after clamping, so a replay with -1.0 matches a stored 0.0.
                false
            } else {
                // createdAt, taught, audioClipId, term lists and origin are carried from the stored row; a
                // null or blank appLabel keeps the old appName, or empty for a new row. modifiedAt
                // never moves backwards: a stored 10.0 with a clock reading of 8.0 stays 10.0.
                val rec = HistoryRecord(
                    id = lowerId, raw = result.rawTranscript, cleaned = result.cleanedText,
                    usedLlm = result.usedLLM,
                    createdAt = cur?.createdAt ?: nowEpoch,
                    modifiedAt = if (cur == null) nowEpoch else maxOf(cur.modifiedAt, nowEpoch),
                    mode = mode.raw,
                    appName = appLabel?.takeIf { it.isNotBlank() } ?: cur?.appName ?: "",
                    taught = cur?.taught ?: false, durationSec = durationSec.coerceAtLeast(0.0),
                    audioClipId = cur?.audioClipId ?: "",
                    promptTerms = cur?.promptTerms ?: emptyList(), hintTerms = cur?.hintTerms ?: emptyList(),
                    originPlatform = cur?.originPlatform?.ifEmpty { null } ?: "windows",
                    originDeviceName = cur?.originDeviceName?.ifEmpty { null } ?: originDeviceName(),
                )
                if (rec == cur) {
                    false
                } else {
                    // The new row goes first and commit re-sorts by createdAt, applies the cap and
                    // saves; the save result is not checked, so changed reports the in-memory
                    // change.
                    commit(listOf(rec) + _records.value.filter { it.id != lowerId })
                    true
                }
            }
        }
        // Notify outside the lock.
        if (changed) onMutate?.invoke()
        return changed
    }

    /**
     * Durably record a take whose [id] must be a lowercase UUID. The row and its durability
     * markers are saved before the in-memory flow advances; returns whether that state is persisted.
     */
    fun recordDurably(
        result: DictationResult,
        id: String,
        durationSec: Double,
        mode: FormattingMode,
        appLabel: String? = null,
    ): Boolean {
        // UUID.fromString accepts some non-canonical spellings, so the round trip through toString
        // plus the lowercase comparison admits only the 36-character lowercase form; anything else
        // throws IllegalArgumentException.
        val normalizedId = id.lowercase()
        val canonicalId = runCatching { UUID.fromString(normalizedId) }.getOrNull()
        require(normalizedId == id && canonicalId?.toString() == normalizedId) {
            "durable History id must be a lowercase UUID"
        }
        // Set only when the flow changes, so a replay that merely adds markers does not fire
        // onMutate.
        var publish = false
        val committed = synchronized(lock) {
            val current = _records.value.firstOrNull { it.id == normalizedId }
            val normalizedDuration = durationSec.coerceAtLeast(0.0)
            if (current != null
                && current.raw == result.rawTranscript
                && current.cleaned == result.cleanedText
                && current.usedLlm == result.usedLLM
                && current.mode == mode.raw
                && current.durationSec == normalizedDuration
            ) {
                // Exact replay: only persist the durability markers if they are missing.
                if (normalizedId in durabilityTakeIds && normalizedId in durabilityProtectedIds) {
                    // Nothing to persist; true reports that the row and both markers are already
                    // durable.
                    true
                } else {
                    // Markers are saved with the current rows and added to the in-memory sets only
                    // after the save succeeds, so memory never runs ahead of the file.
                    val nextDurability = durabilityTakeIds + normalizedId
                    val nextProtection = durabilityProtectedIds + normalizedId
                    save(_records.value, nextDurability, nextProtection).also { durable ->
                        if (durable) {
                            durabilityTakeIds.add(normalizedId)
                            durabilityProtectedIds.add(normalizedId)
                        }
                    }
                }
            } else {
                // Unlike record, the clock is read inside the lock here.
                val nowEpoch = now()
                val durableRecord = HistoryRecord(
                    id = normalizedId,
                    raw = result.rawTranscript,
                    cleaned = result.cleanedText,
                    usedLlm = result.usedLLM,
                    createdAt = current?.createdAt ?: nowEpoch,
                    modifiedAt = if (current == null) nowEpoch else maxOf(current.modifiedAt, nowEpoch),
                    mode = mode.raw,
                    appName = appLabel?.takeIf { it.isNotBlank() } ?: current?.appName ?: "",
                    taught = current?.taught ?: false,
                    durationSec = normalizedDuration,
                    audioClipId = current?.audioClipId ?: "",
                    promptTerms = current?.promptTerms ?: emptyList(),
                    hintTerms = current?.hintTerms ?: emptyList(),
                    originPlatform = current?.originPlatform?.ifEmpty { null } ?: "windows",
                    originDeviceName = current?.originDeviceName?.ifEmpty { null } ?: originDeviceName(),
                )
                // The id is protected before ordering, so the cap cannot drop this take. Example:
                // with cap 200 and 200 unprotected rows, a new take yields 201 rows, all kept.
                val nextProtection = durabilityProtectedIds + normalizedId
                val candidate = ordered(
                    listOf(durableRecord) + _records.value.filter { it.id != normalizedId },
                    nextProtection,
                )
                val candidateIds = candidate.mapTo(mutableSetOf()) { it.id }
                // Markers are intersected with the surviving ids so the file never names rows the
                // cap removed.
                val nextDurability = (durabilityTakeIds + normalizedId).intersect(candidateIds)
                val retainedProtection = nextProtection.intersect(candidateIds)
                // Sets and flow change together only after save returns true; on failure nothing
                // in memory moves.
                if (save(candidate, nextDurability, retainedProtection)) {
                    durabilityTakeIds.clear()
                    durabilityTakeIds.addAll(nextDurability)
                    durabilityProtectedIds.clear()
                    durabilityProtectedIds.addAll(retainedProtection)
                    _records.value = candidate
                    publish = true
                    true
                } else {
                    false
                }
            }
        }
        if (committed && publish) onMutate?.invoke()
        return committed
    }

    /**
     * Attach [clipId] to the History row [historyId]. The change is saved before the in-memory
     * flow advances; returns false if the row is missing or the save fails.
     */
    fun attachClip(historyId: String, clipId: String): Boolean {
        val normalizedHistoryId = historyId.lowercase()
        val normalizedClipId = clipId.lowercase()
        var publish = false
        val committed = synchronized(lock) {
            // This return leaves the whole function from inside the inline synchronized block, so
            // a missing row yields false without a save.
            val current = _records.value.firstOrNull { it.id == normalizedHistoryId } ?: return false
            // Attaching the same clip again counts as committed, with no write and no onMutate.
            if (current.audioClipId == normalizedClipId) {
                true
            } else {
                val candidate = _records.value.map {
                    if (it.id == normalizedHistoryId) {
                        // Only the target row's modifiedAt is bumped; ordered then reapplies the
                        // cap with the current protected set.
                        it.copy(audioClipId = normalizedClipId, modifiedAt = now())
                    } else {
                        it
                    }
                }.let(::ordered)
                val candidateIds = candidate.mapTo(mutableSetOf()) { it.id }
                val nextDurability = durabilityTakeIds.intersect(candidateIds)
                val nextProtection = durabilityProtectedIds.intersect(candidateIds)
                if (save(candidate, nextDurability, nextProtection)) {
                    durabilityTakeIds.clear()
                    durabilityTakeIds.addAll(nextDurability)
                    durabilityProtectedIds.clear()
                    durabilityProtectedIds.addAll(nextProtection)
                    _records.value = candidate
                    publish = true
                    true
                } else {
                    false
                }
            }
        }
        if (committed && publish) onMutate?.invoke()
        return committed
    }

    /**
     * Drop the durability protection of [id] so the ordinary History limit applies to it again;
     * its take marker stays. Returns true when nothing needs releasing or the change was saved.
     */
    fun releaseDurabilityProtection(id: String): Boolean {
        val normalizedId = id.lowercase()
        return synchronized(lock) {
            // A missing row or one that is not protected needs no release; both report success.
            if (_records.value.none { it.id == normalizedId }
                || normalizedId !in durabilityProtectedIds) {
                true
            } else {
                // Unprotecting can put the row back under the cap. With cap 200 and 200
                // unprotected rows, releasing a protected row older than all of them drops it, and
                // intersect then discards its take marker.
                val candidateProtection = durabilityProtectedIds - normalizedId
                val candidateOrder = ordered(_records.value, candidateProtection)
                val candidateIds = candidateOrder.mapTo(mutableSetOf()) { it.id }
                val retainedDurability = durabilityTakeIds.intersect(candidateIds)
                val retainedProtection = candidateProtection.intersect(candidateIds)
                if (save(candidateOrder, retainedDurability, retainedProtection)) {
                    durabilityTakeIds.clear()
                    durabilityTakeIds.addAll(retainedDurability)
                    durabilityProtectedIds.clear()
                    durabilityProtectedIds.addAll(retainedProtection)
                    // No onMutate fires from this method, even when rows are dropped.
                    _records.value = candidateOrder
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Replace the transcript of [id] with a reprocessed result, keeping the row's identity and
     * other values. Returns the previous cleaned text, or null if the row is missing.
     */
    fun updateReprocessed(id: String, result: DictationResult): String? {
        val normalizedId = id.lowercase()
        val previousCleaned = synchronized(lock) {
            // A missing row returns null from the function, with no save and no notification.
            val current = _records.value.firstOrNull { it.id == normalizedId } ?: return null
            // Only the transcript fields and modifiedAt change; taught, createdAt, clip and origin
            // stay as stored.
            val candidate = _records.value.map {
                if (it.id == normalizedId) {
                    it.copy(
                        raw = result.rawTranscript,
                        cleaned = result.cleanedText,
                        usedLlm = result.usedLLM,
                        modifiedAt = now(),
                    )
                } else {
                    it
                }
            }
            // commit publishes and saves, but its result is not returned; onMutate fires below
            // even when the new text equals the old.
            commit(candidate)
            current.cleaned
        }
        onMutate?.invoke()
        return previousCleaned
    }

    /**
     * Cleaned-text-only edit. Bumps [HistoryRecord.modifiedAt] and sets [HistoryRecord.taught].
     * Returns the previous cleaned text, or null if nothing changed.
     */
    fun teach(id: String, newCleaned: String): String? {
        val result = synchronized(lock) {
            val lowerId = id.lowercase()
            val cur = _records.value.firstOrNull { it.id == lowerId }
                ?: return@synchronized null
            // Unchanged text also returns null, so callers cannot tell it apart from a missing
            // row.
            if (cur.cleaned == newCleaned) return@synchronized null
            val prev = cur.cleaned
            commit(_records.value.map {
                // Every edit sets taught to true; nothing here clears it.
                if (it.id == lowerId) it.copy(cleaned = newCleaned, modifiedAt = now(), taught = true) else it
            })
            prev
        }
        if (result != null) onMutate?.invoke()
        return result
    }

    /**
     * Per-id delete; [onDelete] is notified when [notifyDelete] is set.
     */
    fun delete(id: String, notifyDelete: Boolean = true): String? {
        val result = synchronized(lock) {
            val lowerId = id.lowercase()
            val remaining = _records.value.filter { it.id != lowerId }
            // An unchanged size means no row had this id.
            if (remaining.size == _records.value.size) return@synchronized null
            // Markers are removed before commit so the saved JSON no longer carries them.
            durabilityTakeIds.remove(lowerId)
            durabilityProtectedIds.remove(lowerId)
            commit(remaining)
            lowerId
        }
        // onDelete receives the lowercased id.
        if (notifyDelete && result != null) onDelete?.invoke(result)
        return result
    }

    /**
     * Durable version of [delete]: the removal and its durability markers are saved before the
     * in-memory flow advances. Returns null if the row is missing or the save fails.
     */
    fun deleteDurably(id: String, notifyDelete: Boolean = false): String? {
        val result = synchronized(lock) {
            val normalizedId = id.lowercase()
            val candidate = _records.value.filter { it.id != normalizedId }
            if (candidate.size == _records.value.size) return@synchronized null
            // The file gets these sets with only this id removed; memory keeps them intersected
            // with the surviving ids.
            val candidateDurability = durabilityTakeIds - normalizedId
            val candidateProtection = durabilityProtectedIds - normalizedId
            val candidateOrder = ordered(candidate, candidateProtection)
            val candidateIds = candidateOrder.mapTo(mutableSetOf()) { it.id }
            // If the save fails, rows, markers and flow stay as they were and null is returned.
            if (!save(candidateOrder, candidateDurability, candidateProtection)) return@synchronized null
            durabilityTakeIds.clear()
            durabilityTakeIds.addAll(candidateDurability.intersect(candidateIds))
            durabilityProtectedIds.clear()
            durabilityProtectedIds.addAll(candidateProtection.intersect(candidateIds))
            _records.value = candidateOrder
            normalizedId
        }
        if (notifyDelete && result != null) onDelete?.invoke(result)
        return result
    }

    /**
     * Merge a remote delta into History and persist it inside the lock. Returns the merged rows
     * and whether they were saved.
     */
    fun applyRemoteDelta(
        remoteRecords: List<HistoryRecord>, remoteDeleted: List<String>, pendingLocalDeletes: Set<String>,
    ): MergeResult = synchronized(lock) {
        // HistoryMerge.merge combines local rows, remote rows and the deletion lists; commit then
        // orders, caps, publishes and saves the result.
        val merged = HistoryMerge.merge(_records.value, remoteRecords, remoteDeleted, pendingLocalDeletes)
        val persisted = commit(merged)
        // The returned rows are the flow value after commit, so rows cut by the cap are absent.
        // The flow advances even when persisted is false, and onMutate is not called here.
        MergeResult(_records.value, persisted)
    }

    /** Wipe local History and its file. */
    fun wipeLocal() {
        // Memory is cleared under the lock; a failure to delete the file is swallowed and no
        // callback fires.
        synchronized(lock) {
            durabilityTakeIds.clear()
            durabilityProtectedIds.clear()
            _records.value = emptyList()
            runCatching { Files.deleteIfExists(file) }
            runCatching { Files.deleteIfExists(file.resolveSibling(file.fileName.toString() + ".unreadable")) }
        }
    }

    // Shared path for the non-durable mutations: order and cap, prune markers to the surviving
    // ids, publish, then save with the pruned sets. Observers see the new list even if the save
    // then returns false.
    private fun commit(records: List<HistoryRecord>): Boolean {
        val ordered = ordered(records)
        val newIds = ordered.mapTo(mutableSetOf()) { it.id }
        durabilityTakeIds.retainAll(newIds)
        durabilityProtectedIds.retainAll(newIds)
        _records.value = ordered
        return save(ordered)
    }

    /** Newest first; only unprotected rows count against [cap]. */
    private fun ordered(
        records: List<HistoryRecord>,
        protectedIds: Set<String> = durabilityProtectedIds,
    ): List<HistoryRecord> {
        // Sorting newest first before take makes the cap keep the newest unprotected rows; all
        // protected rows are kept and the union is sorted again. Example: cap 200 with 5 protected
        // and 210 unprotected rows gives 205 rows, dropping the 10 oldest unprotected.
        val rows = HistoryMerge.normalized(records).sortedByDescending { it.createdAt }
        return (rows.filter { it.id in protectedIds }
            + rows.filterNot { it.id in protectedIds }.take(cap))
            .sortedByDescending { it.createdAt }
    }

    private fun load(): LoadedHistory {
        // A missing file means an empty History.
        if (!Files.exists(file)) {
            return LoadedHistory(emptyList(), emptySet(), emptySet())
        }
        // Any read or parse failure yields an empty History, after the file is copied aside since
        // the next save overwrites it; entries that are not objects are skipped individually.
        return runCatching {
            val arr = JSONArray(Files.readString(file))
            val records = mutableListOf<HistoryRecord>()
            val durableIds = mutableSetOf<String>()
            val protectedIds = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val record = fromJson(obj) ?: continue
                records += record
                // A take marker counts only when, lowercased, it equals the row's own id.
                val marked = obj.optString("durabilityTakeId", "")
                    .lowercase()
                    .takeIf { it == record.id }
                marked?.let(durableIds::add)
                // A missing durabilityProtected flag defaults to whether the take marker matched,
                // so a row with only a matching take id loads as protected.
                if (obj.optBoolean("durabilityProtected", marked != null)) {
                    protectedIds += record.id
                }
            }
            LoadedHistory(records, durableIds, protectedIds)
        }.getOrElse {
            runCatching { Files.copy(file, file.resolveSibling(file.fileName.toString() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING) }
            LoadedHistory(emptyList(), emptySet(), emptySet())
        }
    }

    /** Writes [records] through a temp file; returns false on a write failure or a rejected [saveOverride]. */
    private fun save(
        records: List<HistoryRecord>,
        durableIds: Set<String> = durabilityTakeIds,
        protectedIds: Set<String> = durabilityProtectedIds,
    ): Boolean {
        val arr = JSONArray()
        // Markers come from the given sets rather than the fields, so the durable paths can save a
        // candidate state before adopting it.
        records.forEach { arr.put(toJson(it, it.id.takeIf { id -> id in durableIds }, it.id in protectedIds)) }
        val serialized = arr.toString()
        // saveOverride gates the write: a false result or an exception returns false before the
        // file is touched, while true still continues to the file write.
        saveOverride?.let { save ->
            if (!runCatching { save(serialized) }.getOrDefault(false)) return false
        }
        // Directory creation runs outside runCatching, so an exception from it reaches the caller
        // instead of returning false.
        file.parent?.let { Files.createDirectories(it) }
        return runCatching {
            // The array goes to a sibling file with a .tmp suffix, which then replaces the target.
            // If the atomic move throws, a replacing move is tried, and failure of both makes the
            // save return false.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(tmp, serialized)
            runCatching {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess
    }

    // Returned by applyRemoteDelta: the stored rows after ordering and capping, plus whether they
    // reached the file.
    data class MergeResult(val merged: List<HistoryRecord>, val persisted: Boolean)
}
