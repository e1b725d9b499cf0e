package com.telrivio.core

/**
 * runCatching catches any Throwable, so cancellation also makes run return null.
 */
internal class DetachedOperation(
    private val operation: suspend () -> Any?
) {
    // Any failure of the operation is swallowed and reported as null.
    suspend fun run() = runCatching { operation() }.getOrNull()
}
