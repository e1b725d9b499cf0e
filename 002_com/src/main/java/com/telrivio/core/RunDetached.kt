package com.telrivio.core

import kotlinx.coroutines.CoroutineScope

// Runs the operation and yields its result, or null if it failed for any reason.
private suspend fun <T> CoroutineScope.runDetached(operation: suspend () -> T): T? =
    runCatching { operation() }.getOrNull()
