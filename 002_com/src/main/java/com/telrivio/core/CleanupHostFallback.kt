/*
 * Decides which cleanup failures may be retried on the other host and which stop there.
 * Cancellation never crosses.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException

/**
 * Classifies cleanup failures for falling back to another host.
 *
 * `crossesHost` true: network errors, timeouts, and Http 3xx/401/5xx.
 *
 * `crossesHost` false: Http 4xx other than 401, cancellation, and any
 * other error.
 */
object CleanupHostFallback {

    /**
     * CancellationException here is the java.util.concurrent one, which Kotlin coroutine
     * cancellation also uses on the JVM.
     */
    fun isCancellation(error: Throwable): Boolean =
        error is CancellationException || error is DictateException.Cancelled

    /**
     * Http examples: 302, 401 and 503 give true, while 400, 404 and any status below 300 give
     * false.
     */
    fun crossesHost(error: Throwable): Boolean = when (error) {
        is CancellationException -> false
        is DictateException.Cancelled -> false
        is DictateException.Http -> error.status == 401 || error.status in 300..399 || error.status >= 500
        is DictateException.Network -> true
        is DictateException.Timeout -> true
        else -> false
    }
}
