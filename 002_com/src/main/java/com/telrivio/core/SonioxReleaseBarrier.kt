/*
 * Tracks, per owner name, resource releases that are still in flight, so a caller can wait until
 * an owner has none left. A token starts PENDING, may be given a short deadline once its release
 * is confirmed, and is removed explicitly or lazily when isBlocking finds it past either limit.
 * All timing comes from the injected nowNanos clock, and the lock guards every access to the token
 * map.
 */
package com.telrivio.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Process-wide account of live-Soniox resources whose release has not
 * finished. Each owner brackets its release with [register]/[holdAfterConfirm].
 *
 * Every token carries a hard expiry ([registeredAtNanos] + [MAX_TOKEN_MS]),
 * evaluated at read time in [isBlocking], so tokens self-evict even when their
 * owner never releases them.
 */
class SonioxReleaseBarrier(
    private val nowNanos: () -> Long = { System.nanoTime() },
) {
    /** Handle for one reservation. Identity is the token object, not the owner
     * string, so repeated owner names stay independent. */
    class Token internal constructor(
        val owner: String,
        internal val registeredAtNanos: Long,
    )

    // Single monitor for the map; every method takes it, so eviction and the owner check in
    // isBlocking see one consistent state.
    private val lock = Object()
    /** token → release-deadline nanos, or [PENDING] while its close is in flight. */
    private val tokens = HashMap<Token, Long>() // GUARDED by lock

    /** Adds a pending token for [owner]. */
    fun register(owner: String): Token {
        synchronized(lock) {
            // The hard expiry counts from this timestamp, not from confirmation.
            val token = Token(owner, nowNanos())
            tokens[token] = PENDING
            return token
        }
    }

    /** Release confirmed: keep the token for [CONFIRM_ALLOWANCE_MS], then it
     * drops. Does nothing for a token that is already gone. */
    fun holdAfterConfirm(token: Token) {
        synchronized(lock) {
            // Example: now 10_000_000_000 gives a deadline of 11_000_000_000. A later call pushes
            // it forward, but the hard expiry still caps it.
            if (token in tokens) tokens[token] = nowNanos() + CONFIRM_ALLOWANCE_MS * 1_000_000L
        }
    }

    /** Removes the token outright. Idempotent. */
    fun abandon(token: Token) {
        synchronized(lock) { tokens.remove(token) }
    }

    /** Removes the token only while it is still [PENDING]; a token that already
     * holds a release deadline is left alone. Idempotent. */
    fun abandonIfPending(token: Token) {
        synchronized(lock) {
            // For an absent token the lookup is null, which never equals PENDING, so nothing
            // happens.
            if (tokens[token] == PENDING) tokens.remove(token)
        }
    }

    /** True while [owner] has a token that is neither past its hard expiry nor
     * past its confirm hold. Expired tokens are evicted on every call. */
    fun isBlocking(owner: String): Boolean {
        synchronized(lock) {
            val now = nowNanos()
            tokens.entries.removeAll { (token, holdUntil) ->
                val hardEnd = token.registeredAtNanos + MAX_TOKEN_MS * 1_000_000L
                // Writing now - end >= 0 instead of now >= end keeps the test correct if the clock
                // wraps. PENDING is excluded first because now - Long.MIN_VALUE would overflow.
                // Example: a token registered at 0 is evicted at now 5_500_000_000 even while
                // still PENDING.
                now - hardEnd >= 0L || (holdUntil != PENDING && now - holdUntil >= 0L)
            }
            // Owners match by string equality, so any live token with that name blocks.
            return tokens.keys.any { it.owner == owner }
        }
    }

    /**
     * Polls [isBlocking] for [owner] every [POLL_MS] until it clears or [capMs]
     * elapses; returns `true` only if cleared. A clear state returns
     * immediately.
     */
    suspend fun awaitClear(owner: String, capMs: Long = WAIT_CAP_MS): Boolean {
        // This fast path returns without starting a timeout.
        if (!isBlocking(owner)) return true
        // On the cap, withTimeoutOrNull yields null, which becomes false; a clear that happens
        // between polls is seen up to POLL_MS late.
        return withTimeoutOrNull(capMs) {
            while (isBlocking(owner)) delay(POLL_MS)
            true
        } ?: false
    }

    // shared uses System.nanoTime; any other instance keeps its own separate token map.
    companion object {
        /** The process-wide barrier. */
        val shared = SonioxReleaseBarrier()

        /** Hold after a confirmed release before the token drops. */
        const val CONFIRM_ALLOWANCE_MS = 1_000L

        const val PEER_CLOSE_TIMEOUT_MS = 1_500L

        const val CONFIRM_TIMEOUT_MS = 3_000L

        /** Hard lifetime of every token. */
        const val MAX_TOKEN_MS = 5_500L

        /** Default cap for [awaitClear]. */
        const val WAIT_CAP_MS = 2_500L

        /**
         * With the default cap, this allows about 125 checks (2_500 / 20).
         */
        const val POLL_MS = 20L

        /** Sentinel deadline meaning "in-flight and unconfirmed" — still blocks. */
        private const val PENDING = Long.MIN_VALUE
    }
}
