package com.telrivio.core

import java.util.concurrent.CancellationException

/**
 * Maps a recovery failure to whether it counts toward parking the take, parks it at once, or is
 * ignored.
 */
object DurableRecoveryPoisonPolicy {
    const val PARK_THRESHOLD = 3

    enum class Accounting {
        TERMINAL_IMMEDIATE,
        COUNT,
        DO_NOT_COUNT,
    }

    fun accounting(error: Throwable): Accounting = when (error) {
        is DictateException.ProtocolConflict,
        is DictateException.InvalidAudio -> Accounting.TERMINAL_IMMEDIATE

        is DictateException.Network,
        DictateException.Timeout,
        is DictateException.QuotaExceeded,
        DictateException.Cancelled,
        is CancellationException -> Accounting.DO_NOT_COUNT

        is DictateException.Http -> when (error.status) {
            401, 402, 408, 425, 429 -> Accounting.DO_NOT_COUNT
            in 500..599 -> Accounting.DO_NOT_COUNT
            // A 409 whose body reports an operation in progress does not count; any other 409
            // counts.
            409 -> if (AsrRetryPolicy.isOperationInProgress(error.body)) {
                Accounting.DO_NOT_COUNT
            } else {
                Accounting.COUNT
            }

            else -> Accounting.COUNT
        }

        else -> Accounting.COUNT
    }

    fun shouldPark(accounting: Accounting, passCount: Int): Boolean = when (accounting) {
        Accounting.TERMINAL_IMMEDIATE -> true
        // With PARK_THRESHOLD 3, passes 1 and 2 keep retrying and pass 3 parks.
        Accounting.COUNT -> passCount >= PARK_THRESHOLD
        Accounting.DO_NOT_COUNT -> false
    }

    fun shouldPark(error: Throwable, passCount: Int): Boolean =
        shouldPark(accounting(error), passCount)

    /**
     * Completed kinds are sorted, so the same set always yields the same string whatever its
     * iteration order.
     */
    fun fingerprint(
        takeId: String,
        generation: Int,
        stage: String,
        reason: String,
        planContentHash: String,
        completedOperationKinds: Set<String>,
    ): String =
        takeId +
            "|" + generation +
            "|" + stage +
            "|" + reason +
            "|" + planContentHash +
            "|" + completedOperationKinds.sorted().joinToString(",")
}
