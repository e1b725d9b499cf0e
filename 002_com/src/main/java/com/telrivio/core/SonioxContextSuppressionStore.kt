/*
 * Keeps one SonioxContextSuppression value in memory behind a single lock and mirrors each change
 * to a JSON file. Every mutator asks the value for an updated copy and compares it by equality.
 * Only a real change replaces the value and rewrites the file, so a call that changes nothing
 * writes nothing. The file is read once, at construction, and any read or parse failure starts the
 * store empty. Writes go to a sibling ".tmp" file first, which is then moved over the real one.
 */
package com.telrivio.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class SonioxContextSuppressionStore(private val file: File) {
    private val lock = Any()
    private var value = load()

    fun snapshot(): SonioxContextSuppression = synchronized(lock) { value }

    val suppressedCount: Int get() = synchronized(lock) { value.suppressedCount }

    fun recordAdverseLanding(id: EntryId, evidenceId: String, now: Double): Boolean =
        synchronized(lock) {
            val updated = value.recordAdverseLanding(id.raw, evidenceId, now)
            // Returns false without touching disk when the value reports no change. True means the
            // in-memory value changed, even if the write inside persistLocked failed and was
            // swallowed.
            if (updated == value) return@synchronized false
            value = updated; persistLocked(); true
        }

    fun clear(id: EntryId, now: Double = System.currentTimeMillis() / 1000.0): Boolean =
        synchronized(lock) {
            val updated = value.clear(id.raw, now)
            if (updated == value) return@synchronized false
            value = updated; persistLocked(); true
        }

    fun prune(validEntryIds: Set<String>? = null, now: Double = System.currentTimeMillis() / 1000.0) {
        synchronized(lock) {
            val updated = value.prune(validEntryIds, now)
            if (updated != value) { value = updated; persistLocked() }
        }
    }

    /**
     * Memory is reset before either delete. The returned Result reflects only the temporary file's
     * deletion, because the outcome of deleting the main file is discarded.
     */
    fun wipe(): Result<Boolean> = synchronized(lock) {
        value = SonioxContextSuppression()
        runCatching { Files.deleteIfExists(file.toPath()) }
        runCatching { Files.deleteIfExists(tempFile().toPath()) }
    }

    fun clearAffirmed(remoteEntries: List<DictionaryEntry>, local: UserDictionary) {
        synchronized(lock) {
            var updated = value
            for (remote in remoteEntries) {
                val localEntry = local.get(remote.id) ?: continue
                val evidenceAt = updated.lastEvidenceAt(remote.id.raw) ?: continue
                // A remote entry is skipped unless it exists locally, has suppression evidence,
                // and was seen strictly later than both the local copy and that evidence, without
                // carrying more reverts. For example, local 100, evidence 120, remote 130 passes,
                // while a remote at 120 does not.
                if (remote.lastSeenAt <= localEntry.lastSeenAt || remote.lastSeenAt <= evidenceAt || remote.reverts > localEntry.reverts) continue
                val positive = remote.confirmations > localEntry.confirmations
                val shapeChanged = remote.canonical != localEntry.canonical || remote.variants != localEntry.variants ||
                    remote.pinnedReplacement != localEntry.pinnedReplacement ||
                    (remote.provenance == EntryProvenance.manual && localEntry.provenance != EntryProvenance.manual)
                // The clear is stamped with the remote's lastSeenAt rather than the current time.
                if (positive || shapeChanged) updated = updated.clear(remote.id.raw, remote.lastSeenAt)
            }
            // Clears pile up in a local copy, so one batch costs at most one file write.
            if (updated != value) { value = updated; persistLocked() }
        }
    }

    private fun load(): SonioxContextSuppression = runCatching {
        val root = JSONObject(file.readText())
        val recordsObject = root.getJSONObject("records")
        SonioxContextSuppression(recordsObject.keys().asSequence().associateWith { id ->
            val items = recordsObject.getJSONArray(id)
            // More than two evidence items makes require throw, and that throw empties the whole
            // store, not just the one record. A missing "active" field reads as true.
            require(items.length() <= 2)
            val parsed = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                SonioxContextSuppression.Evidence(item.getString("id"), item.getDouble("timestamp"), item.optBoolean("active", true))
            }
            SonioxContextSuppression.Record.bounded(parsed)
        })
    }.getOrDefault(SonioxContextSuppression())

    /**
     * Must run while holding lock, since it reads value and shares one temp file across callers.
     */
    private fun persistLocked() {
        val records = JSONObject()
        for ((id, record) in value.records) {
            records.put(id, JSONArray().apply {
                for (evidence in record.evidence) put(JSONObject()
                    .put("id", evidence.id)
                    .put("timestamp", evidence.timestamp)
                    .put("active", evidence.active))
            })
        }
        file.parentFile?.mkdirs()
        val temp = tempFile()
        // Write and move failures are swallowed here, so the file can lag behind the in-memory
        // value until the next successful persist.
        runCatching {
            temp.writeText(JSONObject().put("records", records).toString())
            // The atomic replace is tried first, and a plain replacing move is used if the
            // filesystem refuses it.
            try { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
            catch (_: Exception) { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    private fun tempFile() = File(file.parentFile, "${file.name}.tmp")
}
