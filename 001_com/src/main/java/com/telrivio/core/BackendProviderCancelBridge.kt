package com.telrivio.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

/**
 * Bridges coroutine cancellation to an okhttp [Call]. Suspends until the
 * coroutine is cancelled; on cancellation, [Call.cancel] tears down the
 * in-flight HTTP request.
 *
 * `finishedNormally` is set by the caller once the request completes; the
 * cancellation this bridge then receives is its own wrap-up and must not
 * cancel the (already finished) call.
 */
internal suspend fun cancelBridge(finishedNormally: AtomicBoolean, call: Call) {
    // The AtomicBoolean makes the caller's write visible here even if this coroutine resumes on
    // another thread.
    try {
        awaitCancellation()
    } finally {
        // Only interrupt a request that has not finished yet.
        if (!finishedNormally.get()) call.cancel()
    }
}
