package ai.sysalia.windows.durability

/** Orders pending takes by their creation time, oldest first. */
internal class WindowsDurableRetryRunnerDrainOrder : Comparator<WindowsPendingTake> {
    /**
     * Ascending by createdAtEpochMs; equal timestamps compare as 0, not ordered further.
     */
    override fun compare(a: WindowsPendingTake, b: WindowsPendingTake): Int =
        compareValues(a.createdAtEpochMs, b.createdAtEpochMs)
}
