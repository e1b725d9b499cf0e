/*
 * Suspends until cancelled, then cancels the given OkHttp call unless the shared flag shows the
 * call already completed normally.
 */
package com.telrivio.core

import kotlinx.coroutines.awaitCancellation
import kotlin.jvm.internal.Ref
import okhttp3.Call

// `awaitCancellation()` suspends until the enclosing coroutine is cancelled; the
// `finally` then cancels the in-flight HTTP call unless the callback already
// finished.
private suspend fun cancelBridge(
    finishedNormally: Ref.BooleanRef,
    call: Call,
) {
    try {
        awaitCancellation()
    } finally {
        if (!finishedNormally.element) call.cancel()
    }
}
