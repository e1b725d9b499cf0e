package com.telrivio.core

import kotlinx.coroutines.awaitCancellation
import kotlin.jvm.internal.Ref
import okhttp3.Call

/**
 * The flag is read only on cancellation, so set it before cancelling to keep a finished call.
 */
internal class CancelBridge(
    private val finishedNormally: Ref.BooleanRef,
    private val call: Call
) {
    // Suspends until cancelled, then cancels the HTTP call unless it already completed.
    suspend fun run() {
        try {
            awaitCancellation()
        } finally {
            if (!finishedNormally.element) call.cancel()
        }
    }
}
