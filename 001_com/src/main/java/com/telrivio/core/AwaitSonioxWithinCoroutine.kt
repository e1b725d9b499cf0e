package com.telrivio.core

import kotlinx.coroutines.Deferred

/**
 * await rethrows the deferred's failure or cancellation; the result is untyped Any?.
 */
internal class AwaitSonioxWithinCoroutine(
    private val detached: Deferred<*>
) {
    suspend fun run() = detached.await()
}
