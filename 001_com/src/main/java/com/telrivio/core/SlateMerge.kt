package com.telrivio.core

/**
 * Pure, side-effect-free merge/normalization for synced SLATE notes. All record
 * identity comparisons use the LOWERCASE id form; case variants of the same id
 * collapse deterministically by modified_at.
 */
object SlateMerge {

    /** Rewrites every id to LOWERCASE and deterministically collapses duplicate
     *  normalized ids keeping the HIGHEST modified_at (ties keep the earlier
     *  record). Preserves first-seen order. */
    fun normalized(records: List<SlateNoteRecord>): List<SlateNoteRecord> {
        val acc = LinkedHashMap<String, SlateNoteRecord>()
        for (raw in records) {
            val r = raw.copy(id = raw.id.lowercase())
            val prior = acc[r.id]
            if (prior == null) {
                acc[r.id] = r
            } else if (r.modifiedAt > prior.modifiedAt) {
                // Only a strictly newer record replaces. On equal modified_at the first-seen
                // record's fields stay, e.g. "AB"@5 then "ab"@5 keeps the first.
                acc[r.id] = r
            }
        }
        return acc.values.toList()
    }

    /**
     * Deterministic merge of an inbound decrypted remote batch with the local SLATE map.
     * [pendingLocalDeletes] are ids of local deletes not yet published; remote upserts and
     * remote deletes for those ids are ignored. Per-id last-write-wins by modified_at
     * (remote wins ties[>=]).
     */
    fun merge(
        local: List<SlateNoteRecord>,
        remoteNotes: List<SlateNoteRecord>,
        remoteDeleted: List<String>,
        pendingLocalDeletes: Set<String>,
    ): List<SlateNoteRecord> {
        // Lowercased so a pending id in any case still matches the normalized ids.
        val pending = pendingLocalDeletes.map { it.lowercase() }.toSet()
        val merged = LinkedHashMap<String, SlateNoteRecord>()
        // Local records go in first. A remote update replaces the value in place, so local order
        // holds and new remote ids are appended.
        for (r in normalized(local)) merged[r.id] = r
        for (remote in normalized(remoteNotes)) {
            if (remote.id in pending) continue // local delete wins until it is published
            val existing = merged[remote.id]
            merged[remote.id] = when {
                existing == null -> remote
                // Ties go to remote, but the older side can still supply a manual title.
                remote.modifiedAt >= existing.modifiedAt -> resolvingTitle(remote, existing)
                else -> resolvingTitle(existing, remote)
            }
        }
        // Deletes run after upserts, so they drop an id even when it is newer locally or in this
        // batch.
        for (rawDeleted in remoteDeleted) {
            val id = rawDeleted.lowercase()
            if (id in pending) continue // pending local deletes are left to the local side
            merged.remove(id)
        }
        return merged.values.toList()
    }

    /** Title resolution: a winner with an automatic title takes the loser's non-blank manual
     *  title; otherwise the winner is kept as is. */
    internal fun resolvingTitle(winner: SlateNoteRecord, loser: SlateNoteRecord): SlateNoteRecord =
        when {
            winner.titleSource != "auto" -> winner
            loser.titleSource == "manual" && loser.title.isNotBlank() ->
                winner.copy(title = loser.title, titleSource = "manual")
            else -> winner
        }
}
