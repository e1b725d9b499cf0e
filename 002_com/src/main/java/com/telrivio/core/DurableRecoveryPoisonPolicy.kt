/*
 * Decides whether a failed recovery pass parks a take, and builds the key that identifies that
 * parked state. accounting sorts a failure into one of three buckets by exception type and HTTP
 * status. shouldPark combines that bucket with the caller's pass count. fingerprint joins the
 * identifying fields with '|', so equal inputs always give equal strings.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException

/**
 * Pure recovery parking taxonomy and fingerprint.
 * Only faults with positive failed-attempt evidence count through the
 * three-pass ladder; everything else has its own accounting or is
 * attemptless. Accounting is structural, keyed on classified fault families,
 * never on a message string.
 */
internal object DurableRecoveryPoisonPolicy {

    /**
     * Default parking threshold: after this many counted attempt failures,
     * the take parks.
     */
    const val PARK_THRESHOLD = 3

    internal enum class Accounting {
        /** Counted, but no ladder retry: parks on the first occurrence. */
        TERMINAL_IMMEDIATE,
        /** Counted through passes 1–[PARK_THRESHOLD]; parks at the threshold. */
        COUNT,
        /** Never parks on the ladder. */
        DO_NOT_COUNT,
    }

    /**
     * Maps a failure to how it counts toward parking: protocol conflicts and
     * invalid audio park at once; transport, timeout, quota, cancellation,
     * auth / payment, rate-limit, server errors and a held operation guard are
     * not counted; everything else counts.
     */
    fun accounting(error: Throwable): Accounting = when (error) {
        is DictateException.ProtocolConflict,
        is DictateException.InvalidAudio,
        -> Accounting.TERMINAL_IMMEDIATE
        is DictateException.Network, DictateException.Timeout -> Accounting.DO_NOT_COUNT
        is DictateException.QuotaExceeded -> Accounting.DO_NOT_COUNT
        // Matched by equality, so only that exact Cancelled instance lands here.
        DictateException.Cancelled -> Accounting.DO_NOT_COUNT
        is CancellationException -> Accounting.DO_NOT_COUNT
        is DictateException.Http -> when {
            // 401 and 402 are left uncounted, as are 408, 425 and 429 and every 5xx on the next
            // lines.
            error.status == 401 || error.status == 402 -> Accounting.DO_NOT_COUNT
            error.status == 408 || error.status == 425 || error.status == 429 -> Accounting.DO_NOT_COUNT
            error.status in 500..599 -> Accounting.DO_NOT_COUNT
            // A held ASR operation guard is transient coordination, not
            // poison; the shared classifier is the one matcher governing all
            // operation-in-progress decisions.
            error.status == 409 && AsrRetryPolicy.isOperationInProgress(error.body) -> Accounting.DO_NOT_COUNT
            else -> Accounting.COUNT
        }
        else -> Accounting.COUNT
    }

    /**
     * passCount is compared as given, so a COUNT failure with passCount 2 does not park and one
     * with 3 does; the other two buckets ignore passCount.
     */
    fun shouldPark(accounting: Accounting, passCount: Int): Boolean = when (accounting) {
        Accounting.TERMINAL_IMMEDIATE -> true
        Accounting.COUNT -> passCount >= PARK_THRESHOLD
        Accounting.DO_NOT_COUNT -> false
    }

    /**
     * Classifies the error first, so an Http 400 with passCount 3 falls to COUNT and parks.
     */
    fun shouldPark(error: Throwable, passCount: Int): Boolean = shouldPark(accounting(error), passCount)

    /**
     * Fingerprints include the take id, generation, stage, the rule's recovery
     * reason, the plan's content hash, and the sorted completed operation
     * kinds — never the classified status or the session id.
     */
    fun fingerprint(
        takeId: String,
        generation: Int,
        stage: String,
        reason: String,
        planContentHash: String,
        completedOperationKinds: Set<String>,
    ): String = buildString {
        append(takeId).append('|')
        append(generation).append('|')
        append(stage).append('|')
        append(reason).append('|')
        append(planContentHash).append('|')
        // Sorting makes the result independent of set iteration order: kinds {b, a} and {a, b}
        // both give t1|2|asr|r|h|a,b, and an empty set leaves a trailing '|'.
        append(completedOperationKinds.sorted().joinToString(","))
    }
}
