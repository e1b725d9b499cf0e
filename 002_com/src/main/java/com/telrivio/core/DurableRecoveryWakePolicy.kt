/*
 * Maps a failure streak to the next recovery wake delay and decides which wakes are logged.
 */
package com.telrivio.core

/**
 * Fixed recovery wake ladder, keyed by failure streak.
 */
internal object DurableRecoveryWakePolicy {

    /** 10 s, 1 min, 15 min, then hourly: the last rung repeats indefinitely. */
    val LADDER_MS: LongArray = longArrayOf(10_000, 60_000, 15 * 60_000L, 60 * 60_000L)

    /**
     * Counted failures use rung streak-1, clamped to the ladder: streak 3 waits 15 min, streak 7
     * clamps to the hourly rung, and streak 0 clamps to 10 s.
     */
    fun delayMs(accounting: DurableRecoveryPoisonPolicy.Accounting, streak: Int): Long = when (accounting) {
        // Uncounted failures always wake at the first rung.
        DurableRecoveryPoisonPolicy.Accounting.DO_NOT_COUNT -> LADDER_MS[0]
        else -> LADDER_MS[(streak - 1).coerceIn(0, LADDER_MS.size - 1)]
    }

    /** Which wake rungs log an ordinary event; the rest stay silent. */
    fun shouldLog(streak: Int): Boolean = streak == 1 || streak == 3 || streak == 10 || streak % 100 == 0
}
