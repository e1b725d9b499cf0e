/*
 * Keeps one anchor offset per device key in a HashMap guarded by a single lock: publishIfNewer
 * writes entries and seed reads them. A write is accepted only when its verification timestamp is
 * strictly newer than the stored one. Each write records a store time from elapsedMillis, and seed
 * measures age from that time to report HIT or EXPIRED. Entries are removed only when seed finds
 * them expired, so the map holds every distinct key published since then.
 */
package ai.sysalia.windows.platform

import java.util.HashMap

/**
 * Bounded, thread-safe carry of a verified anchor offset across recording
 * reopens, keyed per input device. Each device's entry stands alone; the
 * carried value is only the offset plus freshness.
 *
 * Bounded lifetime: entries expire after [TTL_MILLIS] (30 min); an expired
 * entry is dropped rather than used.
 *
 * [elapsedMillis] is injectable so tests can drive expiry by advancing a
 * fake clock instead of sleeping for real.
 */
class WindowsAnchorCarry(
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // verifiedAtNanos orders competing writers, while storedAtMillis, taken from elapsedMillis,
    // drives the TTL. The TTL therefore counts from publish time, not from verification time.
    private class Entry(
        val offsetSamples: Int,
        val verifiedAtNanos: Long,
        val storedAtMillis: Long,
    )

    /** Outcome of one [seed] lookup. */
    enum class SeedOutcome { HIT, ABSENT, EXPIRED, NO_KEY }

    /**
     * Result of one [seed] lookup: the carried offset when usable (else
     * null) plus the outcome, and the store's entry count at lookup.
     */
    class SeedResult(
        val offsetSamples: Int?,
        val outcome: SeedOutcome,
        val entryCount: Int,
    )

    private val lock = Any()
    private val byDevice = HashMap<String, Entry>()

    /**
     * Seed lookup for [deviceKey] — the carried offset when an entry exists
     * AND is within TTL, else null. Expired entries are removed on sight.
     */
    fun seed(deviceKey: String?): SeedResult {
        synchronized(lock) {
            // Every outcome reports the map size, taken after any removal.
            if (deviceKey.isNullOrBlank()) return SeedResult(null, SeedOutcome.NO_KEY, byDevice.size)
            val entry = byDevice[deviceKey] ?: return SeedResult(null, SeedOutcome.ABSENT, byDevice.size)
            // The test is strictly greater, so an entry aged exactly 1,800,000 ms is still a HIT.
            // For example, stored at 1,000 and seeded at 1,801,001 gives 1,800,001 > TTL_MILLIS,
            // so the result is EXPIRED and the entry is removed.
            if (elapsedMillis() - entry.storedAtMillis > TTL_MILLIS) {
                byDevice.remove(deviceKey)
                return SeedResult(null, SeedOutcome.EXPIRED, byDevice.size)
            }
            return SeedResult(entry.offsetSamples, SeedOutcome.HIT, byDevice.size)
        }
    }

    /**
     * Publishes a verified anchor's offset for [deviceKey]. Last verified
     * writer wins within a device only; an older `verifiedAtNanos` never
     * overwrites a newer one. Returns whether the store accepted the value
     * (false = null/blank key, or an older-or-equal timestamp).
     */
    fun publishIfNewer(deviceKey: String?, offsetSamples: Int, verifiedAtNanos: Long): Boolean {
        // A blank key is rejected before taking the lock, since only the argument is read.
        if (deviceKey.isNullOrBlank()) return false
        synchronized(lock) {
            val current = byDevice[deviceKey]
            // An equal timestamp is rejected: with 500 stored, publishing 500 returns false, while
            // 501 replaces the entry and resets its store time. The TTL is not checked here, so an
            // expired but unseen entry still blocks an older publish.
            if (current != null && current.verifiedAtNanos >= verifiedAtNanos) return false
            byDevice[deviceKey] = Entry(offsetSamples, verifiedAtNanos, elapsedMillis())
            return true
        }
    }

    companion object {
        /** 30 minutes: the entry's maximum trusted age. */
        const val TTL_MILLIS: Long = 30 * 60 * 1000L
    }
}
