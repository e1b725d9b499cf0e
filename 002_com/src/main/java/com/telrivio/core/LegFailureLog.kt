/*
 * Gathers every Throwable a leg ends with into one synchronized list, whether it escaped a wrapped
 * flow or was handed in directly, so everyTerminalFailureCrosses can judge all of them together.
 */
package com.telrivio.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.Collections

/**
 * Collects the terminal failures of a leg. Failures come from two sources: [observe] wraps a
 * leg flow and records whatever it throws, and [record] takes an abort reported directly by
 * the caller.
 */
class LegFailureLog {
    private val failures: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    /**
     * True when every recorded failure is either a cancellation or crosses the host
     * ([CleanupHostFallback.crossesHost]); vacuously true when nothing was recorded.
     */
    val everyTerminalFailureCrosses: Boolean
        get() = synchronized(failures) {
            // Iterating a synchronizedList requires holding its monitor, which is why the
            // synchronized block wraps this all.
            failures.all { CleanupHostFallback.isCancellation(it) || CleanupHostFallback.crossesHost(it) }
        }

    /** Record an abort that escaped a leg's top-level collection. */
    fun record(error: Throwable) { failures.add(error) }

    /** Wrap a leg flow so its failure is recorded before it propagates. */
    fun <T> observe(flow: Flow<T>): Flow<T> = flow {
        // The error is recorded and then rethrown, so downstream collectors still see it; a
        // cancellation thrown through this collect is recorded too.
        try { flow.collect { emit(it) } } catch (err: Throwable) { record(err); throw err }
    }
}
