package com.telrivio.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Take-scoped discovery loader that loads at most once per take and must not be
 * shared across different take ids. Failures classified as retryable are absorbed
 * and yield no discovery; any other failure is kept and rethrown on every later call.
 */
class DurableOperationDiscoveryCache(
    private val load: suspend (String) -> DurableTakeOperationDiscovery?,
) {
    private val mutex = Mutex()
    private var loadedTakeId: String? = null
    private var loaded: DurableTakeOperationDiscovery? = null
    private var terminalFailure: Throwable? = null

    suspend fun get(takeId: String): DurableTakeOperationDiscovery? = mutex.withLock {
        when (loadedTakeId) {
            // Same take: rethrow the stored terminal failure on every call, otherwise return the
            // cached result, which may be null, without calling load again.
            takeId -> terminalFailure?.let { throw it } ?: loaded
            null -> {
                // The take is recorded before loading, so a retryable failure still uses up the
                // single load and later calls get null.
                loadedTakeId = takeId
                try {
                    loaded = load(takeId)
                } catch (error: Throwable) {
                    if (AsrRetryPolicy.classify(error) is AsrRetryPolicy.Decision.Retryable) {
                        loaded = null
                    } else {
                        terminalFailure = error
                        throw error
                    }
                }
                loaded
            }
            else -> {
                // Any other take id is rejected, even after a failed load.
                throw IllegalStateException("one recovery discovery cache cannot cross takes")
            }
        }
    }
}
