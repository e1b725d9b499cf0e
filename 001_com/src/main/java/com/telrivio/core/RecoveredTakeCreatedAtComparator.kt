package com.telrivio.core

/**
 * Sorts oldest take first; equal timestamps compare as 0, so stable sorts keep input order.
 */
private object RecoveredTakeCreatedAtComparator : Comparator<RecoveredTake> {
    override fun compare(a: RecoveredTake, b: RecoveredTake): Int {
        return compareValues(a.manifest.createdAtEpochMs, b.manifest.createdAtEpochMs)
    }
}
