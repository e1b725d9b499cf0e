/*
 * Tracks a backoff window after capacity-exhaustion errors, for one account and generation pair at
 * a time. record climbs a ladder of 5, 15 and 30 minutes, isOpen checks whether the window is
 * still running for the given pair, and wipe clears everything. All state is guarded by one lock.
 */
package com.telrivio.core

class SonioxProviderDegradation {
    private val lock = Any()
    private var account = ""
    private var generation = ""
    private var level = 0
    private var trippedAtMs: Long? = null
    private var openUntilMs: Long? = null

    fun record(type: SonioxProviderErrorType, account: String, generation: String, nowMs: Long) {
        if (!type.isCapacityExhaustion || account.isEmpty() || generation.isEmpty()) return
        synchronized(lock) {
            if (this.account != account || this.generation != generation) {
                // While the tracked pair's window is open, an error from a different pair is
                // dropped rather than replacing it.
                if (openUntilMs != null && nowMs < openUntilMs!!) return
                this.account = account
                this.generation = generation
                level = 0
                trippedAtMs = null
                openUntilMs = null
            }
            // If more than an hour has passed since the last trip, the ladder restarts at 5
            // minutes.
            if (trippedAtMs?.let { nowMs - it > LEVEL_DECAY_MS } == true) {
                level = 0
            }
            // The level is capped at the ladder length. For example, trips at 0, 10 and 20 minutes
            // open windows of 5, 15 and 30 minutes, and later trips stay at 30.
            level = (level + 1).coerceAtMost(LADDER_MS.size)
            trippedAtMs = nowMs
            openUntilMs = nowMs + LADDER_MS[level - 1]
        }
    }

    fun isOpen(account: String, generation: String, nowMs: Long): Boolean = synchronized(lock) {
        if (account.isEmpty() || generation.isEmpty()) return false
        if (this.account != account || this.generation != generation) return false
        val until = openUntilMs ?: return false
        nowMs < until
    }

    fun wipe() = synchronized(lock) {
        account = ""
        generation = ""
        level = 0
        trippedAtMs = null
        openUntilMs = null
    }

    companion object {
        val LADDER_MS = longArrayOf(5 * 60_000L, 15 * 60_000L, 30 * 60_000L)
        const val LEVEL_DECAY_MS = 60 * 60_000L
    }
}
