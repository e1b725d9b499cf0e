/*
 * Keeps one swappable cleanup host that callers read through current; after fallBackToSupabase
 * runs, every later read returns SUPABASE.
 */
package com.telrivio.core

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the current cleanup host. Thread-safe: [host] is an [AtomicReference].
 */
class CleanupRoute(initial: CleanupHost) {
    private val host = AtomicReference(initial)

    val current: CleanupHost
        get() = host.get()

    /** Switches to Supabase. Idempotent. */
    fun fallBackToSupabase() {
        host.set(CleanupHost.SUPABASE)
    }
}
