package com.telrivio.core

internal object ClipMerge {
  /**
   * Ids are lowercased so case variants collapse into one record. On equal modifiedAt the first
   * record seen stays.
   */
  fun normalized(records: List<DictationClipRecord>): List<DictationClipRecord> {
    val byId = LinkedHashMap<String, DictationClipRecord>()
    for (record in records) {
      val r = record.copy(id = record.id.lowercase())
      val existing = byId[r.id]
      if (existing == null || r.modifiedAt > existing.modifiedAt) {
        byId[r.id] = r
      }
    }
    return byId.values.toList()
  }

  fun merge(
    local: List<DictationClipRecord>,
    remoteClips: List<DictationClipRecord>,
    remoteDeleted: List<String>,
    pendingLocalDeletes: Set<String>,
  ): List<DictationClipRecord> {
    val pending = pendingLocalDeletes.map { it.lowercase() }.toSet()
    val byId = LinkedHashMap<String, DictationClipRecord>()
    for (r in normalized(local)) {
      byId[r.id] = r
    }
    for (remote in normalized(remoteClips)) {
      // Ids pending local deletion ignore both remote updates and remote deletes.
      if (pending.contains(remote.id)) continue
      val existing = byId[remote.id]
      byId[remote.id] = when {
        existing == null -> remote
        // Ties go to the remote copy.
        remote.modifiedAt >= existing.modifiedAt -> remote
        else -> existing
      }
    }
    // Deletes run after upserts, so they remove clips from the same batch too.
    for (id in remoteDeleted) {
      val lower = id.lowercase()
      if (pending.contains(lower)) continue
      byId.remove(lower)
    }
    return byId.values.toList()
  }
}
