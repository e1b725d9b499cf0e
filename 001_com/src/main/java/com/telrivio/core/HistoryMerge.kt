package com.telrivio.core

object HistoryMerge {

    fun normalized(records: List<HistoryRecord>): List<HistoryRecord> {
        val byId = mutableMapOf<String, HistoryRecord>()
        for (raw in records) {
            // Ids match case-insensitively, and every stored id is lowercased.
            val key = raw.id.lowercase()
            val record = raw.copy(id = key)
            val existing = byId[record.id]
            if (existing == null) {
                byId[record.id] = record
                continue
            }
            // Strict comparison, so on equal modifiedAt the first duplicate seen is kept.
            if (record.modifiedAt > existing.modifiedAt) byId[record.id] = record
        }
        return byId.values.toList()
    }

    fun merge(
        local: List<HistoryRecord>,
        remoteRecords: List<HistoryRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): List<HistoryRecord> {
        val pending = pendingLocalDeletes.map { it.lowercase() }.toSet()
        val byId = mutableMapOf<String, HistoryRecord>()
        for (record in normalized(local)) byId[record.id] = record

        // Ids with a pending local delete ignore both remote records and remote deletions.
        for (remote in normalized(remoteRecords)) {
            if (pending.contains(remote.id)) continue
            val existing = byId[remote.id]
            if (existing == null) {
                byId[remote.id] = remote
                continue
            }
            // On equal modifiedAt the remote copy replaces the local one.
            byId[remote.id] = if (remote.modifiedAt >= existing.modifiedAt) remote else existing
        }

        // Deletions run after upserts, so a remote delete removes the id even when the same delta
        // also sent that record.
        for (id in remoteDeleted) {
            val key = id.lowercase()
            if (pending.contains(key)) continue
            byId.remove(key)
        }

        return byId.values.toList()
    }
}
