package ai.sysalia.windows.sync

/** Decides whether a row's delete is a stale echo: only when `deletedAt` is set and the row's
 * `rowLastSeen` predates it. A `null` `deletedAt` (a row never deleted) is never a stale echo. */
object StaleDeletedEcho {
    /**
     * The comparison is strict: a row last seen exactly at deletedAt is not stale.
     */
    fun isStaleDeletedEcho(rowLastSeen: Double, deletedAt: Double?): Boolean =
        deletedAt != null && rowLastSeen < deletedAt
}
