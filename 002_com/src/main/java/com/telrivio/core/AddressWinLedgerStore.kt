/*
 * Keeps one AddressWinLedger in memory and mirrors it to a JSON file. The file is read once at
 * construction. After that, every read and write goes through a single lock, so snapshots, commits
 * and wipes run one at a time. Each accepted change is persisted while the lock is still held, so
 * file writes happen in the same order as commits.
 */
package com.telrivio.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class AddressWinLedgerStore(private val file: File) {
    private val lock = Any()
    /**
     * load() runs during construction, so value is set before any other method can see it.
     */
    private var value = load()

    fun snapshot(): AddressWinLedger = synchronized(lock) { value }

    fun commit(ledger: AddressWinLedger) = synchronized(lock) {
        // Relies on AddressWinLedger equality to skip disk writes when nothing changed.
        if (ledger != value) {
            value = ledger
            persist()
        }
    }

    fun commitIfAdmitted(ledger: AddressWinLedger, admit: () -> Boolean) = synchronized(lock) {
        // admit() runs under the lock, so its decision and the write are atomic with respect to
        // other commits; when it returns false nothing changes.
        if (admit() && ledger != value) {
            value = ledger
            persist()
        }
    }

    fun wipe() {
        synchronized(lock) {
            value = AddressWinLedger()
            runCatching { Files.deleteIfExists(file.toPath()) }
            // Deletion errors are ignored, and the temp file is removed too so a leftover from an
            // interrupted persist does not stay behind.
            runCatching { Files.deleteIfExists(tempFile().toPath()) }
        }
    }

    /**
     * A missing file, bad JSON, a missing key, more than 2 events in a record or more than 16
     * records all throw, and the whole file is replaced by an empty ledger.
     */
    private fun load(): AddressWinLedger = runCatching {
        val root = JSONObject(file.readText())
        val records = root.getJSONArray("records")
        AddressWinLedger((0 until records.length()).map { index ->
            val item = records.getJSONObject(index)
            val events = item.getJSONArray("events")
            require(events.length() <= 2)
            AddressWinLedger.Record(
                address = item.getString("address"),
                events = (0 until events.length()).map { events.getString(it) },
                updatedAt = item.getDouble("updatedAt"),
            )
        }.also { require(it.size <= 16) })
    }.getOrDefault(AddressWinLedger())

    /**
     * Any write or move failure is swallowed, so the in-memory value can be ahead of the file
     * until the next successful persist.
     */
    private fun persist() {
        val records = JSONArray()
        value.records.forEach { record ->
            records.put(JSONObject().apply {
                put("address", record.address)
                put("events", JSONArray().apply { record.events.forEach { put(it) } })
                put("updatedAt", record.updatedAt)
            })
        }
        file.parentFile?.mkdirs()
        val temp = tempFile()
        runCatching {
            // Writing to the temp file first means the real file is only replaced by a fully
            // written document.
            temp.writeText(JSONObject().put("records", records).toString())
            try {
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: Exception) {
                // Plain replace where an atomic move is not possible.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * The temp file sits in the same directory, so the move stays on one filesystem.
     */
    private fun tempFile() = File(file.parentFile, "${file.name}.tmp")
    companion object { const val FILENAME = "address-wins.json" }
}
