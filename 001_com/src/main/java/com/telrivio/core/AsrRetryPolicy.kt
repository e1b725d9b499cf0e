package com.telrivio.core

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.random.Random
import org.json.JSONObject

object AsrRetryPolicy {
    sealed class Decision {
        object RefreshAuthentication : Decision()
        object WaitingForQuota : Decision()
        object Permanent : Decision()
        object DeferredByLifecycle : Decision()
        data class Retryable(val retryAfterMs: Long? = null) : Decision()
    }

    /**
     * Cancellation is treated as deferral, not failure; unknown error types are permanent.
     */
    fun classify(error: Throwable, now: Instant = Instant.now()): Decision = when (error) {
        is CancellationException, DictateException.Cancelled -> Decision.DeferredByLifecycle
        is DictateException.Tls -> Decision.Permanent
        DictateException.Timeout, is DictateException.Network -> Decision.Retryable()
        is DictateException.QuotaExceeded -> Decision.WaitingForQuota
        is DictateException.Http -> classifyHttp(error, now)
        else -> Decision.Permanent
    }

    private fun classifyHttp(error: DictateException.Http, now: Instant): Decision = when {
        error.status == 401 -> Decision.RefreshAuthentication
        error.status == 402 -> Decision.WaitingForQuota
        error.status == 408 || error.status == 425 || error.status == 429 ||
            error.status == 500 || error.status == 502 || error.status == 503 ||
            error.status == 504 -> Decision.Retryable(parseRetryAfter(error.retryAfter, now))
        // A 409 is retried only when the body names operation_in_progress.
        error.status == 409 && isOperationInProgress(error.body) ->
            Decision.Retryable(parseRetryAfter(error.retryAfter, now))
        else -> Decision.Permanent
    }

    /**
     * A malformed or non-object body yields false instead of throwing.
     */
    fun isOperationInProgress(body: String): Boolean =
        runCatching { JSONObject(body).opt("error") as? String == "operation_in_progress" }
            .getOrDefault(false)

    /**
     * A 409 that is not operation_in_progress: the server holds a conflicting operation.
     */
    fun isOperationConflict(error: Throwable): Boolean =
        error is DictateException.Http && error.status == 409 && !isOperationInProgress(error.body)

    fun parseRetryAfter(value: String?, now: Instant = Instant.now()): Long? {
        if (value == null) return null
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        // Either delta-seconds or an HTTP date.
        val milliseconds = trimmed.toLongOrNull()?.let { seconds ->
            if (seconds < 0L) return null
            // Overflow becomes Long.MAX_VALUE, which the clamp below turns into 24 h.
            runCatching { Math.multiplyExact(seconds, 1_000L) }.getOrDefault(Long.MAX_VALUE)
        } ?: runCatching {
            Duration.between(now, ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())
                .toMillis()
        }.getOrNull() ?: return null
        // A date already in the past gives a negative delta and is ignored.
        if (milliseconds < 0L) return null
        // For example, "0" becomes 1000 ms and "100000" becomes 86,400,000 ms.
        return milliseconds.coerceIn(MIN_RETRY_AFTER_MS, MAX_RETRY_AFTER_MS)
    }

    fun foregroundDelayMs(
        decision: Decision.Retryable,
        retryNumber: Int,
        random: Random = Random.Default,
    ): Long? {
        require(retryNumber >= 1)
        // A server delay above 5 s gives null, meaning no foreground retry.
        decision.retryAfterMs?.let { return it.takeIf { delay -> delay <= MAX_FOREGROUND_DELAY_MS } }
        val exponent = (retryNumber - 1).coerceAtMost(20)
        val cap = minOf(BASE_BACKOFF_MS shl exponent, MAX_FOREGROUND_DELAY_MS)
        // The bound is inclusive: retry 1 gives 0..1000 ms, and retry 4 gives 0..5000 ms, not
        // 8000.
        return if (cap <= 0L) 0L else random.nextLong(cap + 1L)
    }

    fun backgroundDelayMs(
        decision: Decision.Retryable,
        attemptNumber: Int,
        createdAtMs: Long,
        nowMs: Long,
        random: Random = Random.Default,
    ): Long? {
        require(attemptNumber >= 1)
        // Work older than 30 days is never retried.
        if (nowMs - createdAtMs >= MAX_BACKGROUND_AGE_MS) return null
        // A server delay of up to 24 h is used as is, beyond the 6 h cap.
        decision.retryAfterMs?.let { return it }
        val exponent = (attemptNumber - 1).coerceAtMost(30)
        // From attempt 13 on (10 s shl 12 is 40,960,000 ms), the 6 h cap applies.
        val capacity = if (exponent >= 21) Long.MAX_VALUE else BACKGROUND_BASE_MS shl exponent
        val cap = minOf(capacity, BACKGROUND_CAP_MS)
        return random.nextLong(cap + 1L)
    }

    const val MIN_RETRY_AFTER_MS = 1_000L
    const val MAX_RETRY_AFTER_MS = 24 * 60 * 60_000L
    const val MAX_FOREGROUND_DELAY_MS = 5_000L
    const val BACKGROUND_BASE_MS = 10_000L
    const val BACKGROUND_CAP_MS = 6 * 60 * 60_000L
    const val MAX_BACKGROUND_AGE_MS = 30 * 24 * 60 * 60_000L
    private const val BASE_BACKOFF_MS = 1_000L
}
