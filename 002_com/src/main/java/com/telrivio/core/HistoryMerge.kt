/*
 * Merges local history with a remote delta: ids are lowercased and deduplicated, remote records
 * replace local ones unless pending local delete, then unprotected remote deletions remove ids.
 */
package com.telrivio.core

/**
 * LWW by modifiedAt merge with id case-folding; ids pending local delete are
 * ignored in both remote records and remote deletions. Pure value logic, no I/O.
 */
object HistoryMerge {

    /** Lowercase ids and collapse duplicates to the latest modifiedAt (tie → first kept). */
    fun normalized(records: List<HistoryRecord>): List<HistoryRecord> {
        // strict > keeps the FIRST occurrence on ties.
        val byId = LinkedHashMap<String, HistoryRecord>()
        for (r in records) {
            // Lowercasing first makes ids differing only in case share one key.
            val rec = r.copy(id = r.id.lowercase())
            val existing = byId[rec.id]
            if (existing == null || rec.modifiedAt > existing.modifiedAt) {
                // Replacing an existing key keeps its original position in the LinkedHashMap, so
                // output order follows first appearance.
                byId[rec.id] = rec
            }
        }
        return byId.values.toList()
    }

    /**
     * Merge [local] with [remoteRecords]/[remoteDeleted], protecting keys pending local delete.
     * Order: local first, then (remote, then deletions) with remote winning ties (>=).
     */
    fun merge(
        local: List<HistoryRecord>,
        remoteRecords: List<HistoryRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): List<HistoryRecord> {
        val pending = pendingLocalDeletes.map { it.lowercase() }.toSet()
        val byId = LinkedHashMap<String, HistoryRecord>()

        for (record in normalized(local)) byId[record.id] = record

        for (record in normalized(remoteRecords)) {
            if (record.id in pending) continue
            val existing = byId[record.id]
            // >= lets remote win equal timestamps: local and remote both at 10.0 keep the remote
            // copy.
            if (existing == null || record.modifiedAt >= existing.modifiedAt) {
                byId[record.id] = record
            }
        }

        for (id in remoteDeleted) {
            val lower = id.lowercase()
            // Deletion ignores modifiedAt, so even a newer local edit is removed unless its id is
            // pending.
            if (lower !in pending) byId.remove(lower)
        }
        return byId.values.toList()
    }
}
