package com.telrivio.core

/** Per-field last-write-wins merge of note metadata, keyed by normalized noteId. */
object SlateMetaMerge {
    /** Newer value per field by that field's own modified-at ([>=] remote wins ties).
     *  noteId is taken from [local]. */
    fun mergeOne(local: SlateNoteMeta, remote: SlateNoteMeta): SlateNoteMeta = SlateNoteMeta(
        noteId = local.noteId,
        collectionId = if (remote.collectionModifiedAt >= local.collectionModifiedAt) {
            // Each field is chosen on its own, so one result can mix sides. Timestamps take the
            // max, so merging again gives the same result.
            remote.collectionId
        } else {
            local.collectionId
        },
        collectionModifiedAt = maxOf(local.collectionModifiedAt, remote.collectionModifiedAt),
        pinned = if (remote.pinnedModifiedAt >= local.pinnedModifiedAt) {
            remote.pinned
        } else {
            local.pinned
        },
        pinnedModifiedAt = maxOf(local.pinnedModifiedAt, remote.pinnedModifiedAt),
        archived = if (remote.archivedModifiedAt >= local.archivedModifiedAt) {
            remote.archived
        } else {
            local.archived
        },
        archivedModifiedAt = maxOf(local.archivedModifiedAt, remote.archivedModifiedAt),
    )

    fun merge(local: List<SlateNoteMeta>, remote: List<SlateNoteMeta>): List<SlateNoteMeta> {
        val byId = LinkedHashMap<String, SlateNoteMeta>()
        fun add(m: SlateNoteMeta) {
            val norm = m.normalizedIds()
            val prev = byId[norm.noteId]
            // Duplicate ids within one list also merge here. Remote is added after local, so
            // remote wins ties.
            byId[norm.noteId] = if (prev == null) norm else mergeOne(prev, norm)
        }
        local.forEach { add(it) }
        remote.forEach { add(it) }
        return byId.values.toList()
    }
}
