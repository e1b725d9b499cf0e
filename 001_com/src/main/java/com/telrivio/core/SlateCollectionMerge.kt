package com.telrivio.core

object SlateCollectionMerge {

    /**
     * Lowercases ids and keeps one record per id, the one with the greatest modifiedAt. On a tie
     * the first one seen stays. Each id keeps the position of its first occurrence.
     */
    fun normalized(records: List<SlateCollectionRecord>): List<SlateCollectionRecord> {
        val byId = linkedMapOf<String, SlateCollectionRecord>()
        for (record in records) {
            val key = record.copy(id = record.id.lowercase())
            val existing = byId[key.id]
            if (existing == null) {
                byId[key.id] = key
            } else if (key.modifiedAt > existing.modifiedAt) {
                byId[key.id] = key
            }
        }
        return byId.values.toList()
    }

    /**
     * Remote wins ties on modifiedAt. Upserts are applied before deletes, so an id in both remote
     * lists ends up removed.
     */
    fun merge(
        local: List<SlateCollectionRecord>,
        remoteCollections: List<SlateCollectionRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): List<SlateCollectionRecord> {
        val pending = pendingLocalDeletes.map { it.lowercase() }.toSet()
        val byId = linkedMapOf<String, SlateCollectionRecord>()
        for (c in normalized(local)) byId[c.id] = c
        for (remote in normalized(remoteCollections)) {
            // Ids with a pending local delete ignore both remote upserts and remote deletes, so
            // any local entry stays.
            if (remote.id in pending) continue
            val existing = byId[remote.id]
            byId[remote.id] = if (existing == null) {
                remote
            } else {
                if (remote.modifiedAt >= existing.modifiedAt) remote else existing
            }
        }
        for (id in remoteDeleted.map { it.lowercase() }) {
            if (id in pending) continue
            byId.remove(id)
        }
        return byId.values.toList()
    }
}
