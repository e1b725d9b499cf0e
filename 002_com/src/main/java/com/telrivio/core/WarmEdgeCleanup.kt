/*
 * Runs a blocking OkHttp call inside a coroutine scope, with a sibling coroutine that turns
 * cancellation of the scope into call.cancel().
 */
package com.telrivio.core

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import okhttp3.Call

/** Executes the cleanup call and discards its body; the call is cancelled if the
 *  surrounding coroutine is cancelled while it runs. */
private suspend fun warmEdgeCleanup(call: Call) = coroutineScope {
    // Undispatched, so the bridge is already waiting before execute blocks this thread.
    val bridge = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (cancelled: Throwable) {
            call.cancel()
            throw cancelled
        }
    }
    try {
        coroutineContext.ensureActive()
        call.execute().use { response ->
            response.body?.close()
        }
    } finally {
        // Lets coroutineScope return. The bridge's catch then also cancels the call, which has
        // already finished.
        bridge.cancel()
    }
}
