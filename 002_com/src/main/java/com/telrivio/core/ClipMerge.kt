/*
 * Reconciles a local clip cache with one server delta. Both lists are first collapsed to lowercase
 * ids by normalized. Remote upserts then replace local entries by modifiedAt, and remote deletes
 * remove entries, while pending local deletes shield ids from both steps. Output order follows the
 * local list, with new remote ids appended.
 */
package com.telrivio.core

/**
 * Pure, offline conflict resolution for the clip library. Last-writer-wins is
 * decided by [DictationClipRecord.modifiedAt]. Kept free of IO.
 */
object ClipMerge {
    /**
     * Fold [remoteClips] (upserts from the server) and [remoteDeleted] (ids the
     * server deleted) into the [local] cache, returning the new cache state.
     *
     *  - Remote upserts win on modifiedAt (LWW). A local copy that is newer
     *    than the remote copy is kept as-is.
     *  - Ids in [pendingLocalDeletes] are neither upserted from remote nor
     *    removed by remote deletes.
     */
    fun merge(
        local: List<DictationClipRecord>,
        remoteClips: List<DictationClipRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): List<DictationClipRecord> {
        // Lowercasing is needed because normalized lowercases every record id, so a mixed-case
        // pending id would otherwise never match.
        val pendingLower = pendingLocalDeletes.map { it.lowercase() }.toSet()
        val byId = linkedMapOf<String, DictationClipRecord>()
        for (clip in normalized(local)) byId[clip.id] = clip

        for (remote in normalized(remoteClips)) {
            if (remote.id in pendingLower) continue // do not resurrect a local delete
            val existing = byId[remote.id]
            // Equal modifiedAt values tie and the remote copy wins.
            byId[remote.id] = when {
                existing == null -> remote
                // For example, a local clip at modifiedAt 100 is replaced by a remote one at 100
                // but kept against a remote one at 90.
                remote.modifiedAt >= existing.modifiedAt -> remote
                else -> existing
            }
        }
        for (deletedId in remoteDeleted) {
            val lower = deletedId.lowercase()
            if (lower in pendingLower) continue // our delete wins this round
            // Deletes run after upserts, so an id both upserted and deleted in the same delta ends
            // up removed.
            byId.remove(lower)
        }
        return byId.values.toList()
    }

    /**
     * Collapses ids case-insensitively to lowercase. Among equal ids, keeps
     * the record with the greatest modifiedAt; on ties the first one seen stays.
     */
    fun normalized(records: List<DictationClipRecord>): List<DictationClipRecord> {
        val byId = linkedMapOf<String, DictationClipRecord>()
        for (record in records) {
            // Output ids are lowercase even when input ids were not.
            val canonical = record.copy(id = record.id.lowercase())
            val existing = byId[canonical.id]
            when {
                existing == null -> byId[canonical.id] = canonical
                // Strict greater-than keeps the earlier record on ties, unlike merge, where the
                // remote copy wins ties.
                canonical.modifiedAt > existing.modifiedAt -> byId[canonical.id] = canonical
            }
        }
        return byId.values.toList()
    }
}
