/*
 * Keeps, per entry ID, a short list of adverse-landing evidence and decides from it whether the
 * entry is suppressed. Every operation returns a new instance instead of changing this one.
 * Records are always built through bounded, so each holds at most two items. Clearing turns
 * evidence inactive, which blocks new landings until that evidence expires; prune then drops it.
 */
package com.telrivio.core

// An entry counts as suppressed once two active adverse landings are recorded; evidence below
// that threshold expires after 30 days.
data class SonioxContextSuppression(val records: Map<String, Record> = emptyMap()) {
  data class Evidence(val id: String, val timestamp: Double, val active: Boolean = true)

  class Record private constructor(val evidence: List<Evidence>) {
    override fun equals(other: Any?): Boolean = other is Record && evidence == other.evidence

    override fun hashCode(): Int = evidence.hashCode()

    companion object {
      // take keeps the first two items, so with evidence appended at the end the oldest two
      // survive.
      fun bounded(evidence: List<Evidence>) = Record(evidence.take(ADVERSE_THRESHOLD))
    }
  }

  /**
   * An unknown ID counts as zero active items, so it is never suppressed.
   */
  fun isSuppressed(id: String): Boolean = (records[id]?.evidence?.count { it.active } ?: 0) >= ADVERSE_THRESHOLD

  val suppressedCount: Int get() = records.values.count { it.evidence.count(Evidence::active) >= ADVERSE_THRESHOLD }

  fun lastEvidenceAt(id: String): Double? = records[id]?.evidence?.maxOfOrNull { it.timestamp }

  // A landing already recorded under the same evidence ID is not counted again.
  fun recordAdverseLanding(id: String, evidenceId: String, now: Double): SonioxContextSuppression {
    if (evidenceId.isEmpty()) return this
    val evidence = records[id]?.evidence.orEmpty()
    // A suppressed entry is left as it is; only clear can change it.
    if (evidence.any { it.id == evidenceId } || evidence.count(Evidence::active) >= ADVERSE_THRESHOLD) return this
    // With now at 31 days after a landing, that landing falls outside the window and is dropped.
    val retained = evidence.filter { now - it.timestamp < EVIDENCE_WINDOW_SECONDS }
    // Cleared evidence still inside the window blocks new landings; only the expired part is dropped.
    if (retained.any { !it.active }) return copy(if (retained.isEmpty()) records - id else records + (id to Record.bounded(retained)))
    return copy(records + (id to Record.bounded(retained + Evidence(evidenceId, now))))
  }

  // Marks all evidence for the entry inactive and restamps it with the current time.
  fun clear(id: String, now: Double): SonioxContextSuppression {
    val record = records[id] ?: return this
    if (record.evidence.none { it.active }) return this
    // Restamping with now restarts the 30-day window, so new landings stay blocked for 30 days
    // after the clear.
    val cleared = record.evidence.map { Evidence(it.id, now, active = false) }
    return copy(records + (id to Record.bounded(cleared)))
  }

  // Drops entries missing from validEntryIds and expired evidence of unsuppressed entries;
  // a null ID set keeps every entry and only drops expired evidence.
  fun prune(validEntryIds: Set<String>? = null, now: Double): SonioxContextSuppression {
    val pruned = records.mapNotNull { (id, record) ->
      when {
        validEntryIds != null && id !in validEntryIds -> null
        // Suppressed records are kept whole even when their evidence is old, so suppression
        // outlasts the window.
        record.evidence.count(Evidence::active) >= ADVERSE_THRESHOLD -> id to record
        else -> record.evidence.filter { now - it.timestamp < EVIDENCE_WINDOW_SECONDS }
          .takeIf(List<Evidence>::isNotEmpty)?.let { id to Record.bounded(it) }
      }
    }.toMap()
    return copy(records = pruned)
  }

  companion object {
    /**
     * 30 days in seconds, 2,592,000, so timestamps must be given in seconds.
     */
    const val EVIDENCE_WINDOW_SECONDS = 30 * 24 * 60 * 60.0
    const val ADVERSE_THRESHOLD = 2
  }

}
