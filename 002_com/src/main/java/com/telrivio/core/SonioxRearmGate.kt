/*
 * Rate-limits re-arm attempts per owner key; every successful claim must be balanced by a later
 * finish.
 */
package com.telrivio.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Lease + cooldown guard for re-arming: at most one in-flight re-arm per owner, and a minimum
 * interval between attempts of the same owner. Lock-free via [ConcurrentHashMap].
 */
class SonioxRearmGate(private val minIntervalMs: Long = 30_000L) {
    private val inFlight = ConcurrentHashMap<String, Boolean>()
    private val lastAttempt = ConcurrentHashMap<String, Long>()

    /**
     * Claims the right to re-arm for [ownerKey]; false if one is already in flight or the cooldown
     * hasn't elapsed. A claimed lease is released by [finish].
     */
    fun claim(ownerKey: String, nowMs: Long): Boolean {
        // The cooldown is checked first, and a rejected claim leaves lastAttempt unchanged. With
        // 30000 ms, a claim at 10000 after one at 0 fails.
        lastAttempt[ownerKey]?.let { if (nowMs - it < minIntervalMs) return false }
        if (inFlight.putIfAbsent(ownerKey, true) != null) return false
        // Written only once the lease is won, so the cooldown runs from the last successful claim.
        lastAttempt[ownerKey] = nowMs
        return true
    }

    /** Releases the lease held by [ownerKey]. */
    fun finish(ownerKey: String) {
        inFlight.remove(ownerKey)
    }
}
