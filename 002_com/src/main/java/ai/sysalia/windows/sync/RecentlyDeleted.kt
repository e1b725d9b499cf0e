/*
 * Records deletion times of entry ids under one lock for ttlSeconds, so an imported row for a
 * recently deleted id can be judged a stale echo.
 */
package ai.sysalia.windows.sync

import com.telrivio.core.EntryId
import java.util.HashMap

// The same-session echo-resurrection tombstone: a deleted id lingers here for a short window; an
// imported row for it is only a STALE pre-delete echo as decided by `StaleDeletedEcho`.
class RecentlyDeleted(private val ttlSeconds: Double = 120.0, private val now: () -> Double = {
    System.currentTimeMillis() / 1000.0
}) {

    private val lock = Any()
    private val deletedAt = HashMap<String, Double>()

    fun mark(ids: Collection<EntryId>) {
        synchronized(lock) {
            val t = now()
            // Expired entries are pruned on each mark. With ttl 120, an id marked at 0 is dropped
            // by a mark at 120.
            deletedAt.entries.removeIf { (t - it.value) >= ttlSeconds }
            for (id in ids) deletedAt[id.value] = t
        }
    }

    fun isStaleEcho(idRaw: String, rowLastSeen: Double): Boolean {
        synchronized(lock) {
            // An id that was never marked, or has already been pruned, is never a stale echo.
            val d = deletedAt[idRaw] ?: return false
            if ((now() - d) >= ttlSeconds) { // window elapsed: forget
                deletedAt.remove(idRaw)
                return false
            }
            return StaleDeletedEcho.isStaleDeletedEcho(rowLastSeen, d)
        }
    }
}
