package ai.sysalia.windows.durability

/**
 * Orders the destructive half of completion-history deletion.
 *
 * For durable takes the durable ledger must be purged and the history
 * tombstone committed before local history and audio are removed. Failure at
 * any fence leaves the history visible and retryable.
 */
internal suspend fun commitCompletedHistoryDelete(
    isDurableTake: Boolean,
    durabilityDrainEnabled: Boolean,
    forceDurableLedger: suspend () -> Boolean,
    commitHistoryTombstone: suspend () -> Boolean,
    unlinkLocalHistoryAndAudio: suspend () -> Unit,
): Boolean {
    if (isDurableTake) {
        // A disabled drain refuses the delete outright; a throwing callback counts as false.
        if (!durabilityDrainEnabled ||
            !runCatching { forceDurableLedger() }.getOrDefault(false)
        ) return false
        // Runs only after the ledger purge succeeded; any failure returns before local data is
        // touched.
        if (!runCatching { commitHistoryTombstone() }.getOrDefault(false)) return false
    }
    // Reports whether the local cleanup itself succeeded.
    return runCatching { unlinkLocalHistoryAndAudio() }.isSuccess
}
