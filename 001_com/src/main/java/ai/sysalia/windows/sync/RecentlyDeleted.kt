package ai.sysalia.windows.sync

import com.telrivio.core.EntryId

/**
 * Recently-deleted tombstone tracking for anti-resurrection.
 *
 * When an entry is deleted locally, its id is marked here. A later pull may still carry the
 * entity from a peer that hadn't seen the delete yet. Apply-layer merge treats recently-deleted
 * ids as deleted for stale echoes until the TTL expires.
 */
class RecentlyDeleted(
    private val ttlSeconds: Double = 120.0,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    private val lock = Any()
    private val deletedAt = HashMap<String, Double>()

    fun mark(ids: Collection<EntryId>) = synchronized(lock) {
        val t = now()
        // Drop expired entries lazily to keep the map bounded
        deletedAt.entries.removeIf { (_, v) -> t - v >= ttlSeconds }
        for (id in ids) deletedAt[id.raw] = t
    }

    fun isStaleEcho(idRaw: String, rowLastSeen: Double): Boolean {
        synchronized(lock) {
            val deletedTs = deletedAt[idRaw] ?: return false
            // With a TTL of 120, an id marked at t=1000 expires at t=1120 and is forgotten, so an
            // echo at that point is accepted.
            if (now() - deletedTs >= ttlSeconds) {
                deletedAt.remove(idRaw)
                return false
            }
            return StaleDeletedEcho.isStaleDeletedEcho(rowLastSeen, deletedTs)
        }
    }
}
