/*
 * Caches the routing hint parsed from a successful hint response for the current owner, and tracks
 * provider failures in a breaker keyed by user and session generation. All state sits behind one
 * lock. Each write is checked against ownerProvider, so results for a replaced owner are dropped.
 * Breaker records need a BreakerSession from beginBreakerSession, and wipe clears everything and
 * invalidates outstanding sessions.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.CleanupHost
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SonioxHintResponse
import com.telrivio.core.SonioxProviderDegradation
import com.telrivio.core.SonioxProviderErrorType
import com.telrivio.core.SonioxRoutingHint

/**
 * Windows Soniox routing cache: keeps the parsed routing hint for the current
 * owner, ignores any hint response other than HTTP 200, records provider
 * terminals in a per-session breaker, owner-checks every write and wipes on
 * invalidation.
 */
class WindowsSonioxRoutingCache(private val ownerProvider: () -> DurableTakeOwner?) {
    private val lock = Any()
    private var entry: Entry? = null
    private val degradation = SonioxProviderDegradation()
    /**
     * Raised on each wipe so that sessions issued afterwards never equal earlier ones.
     */
    private var breakerEpoch = 0L
    private var liveBreakerSession: BreakerSession? = null

    @Volatile
    internal var insideBreakerLockForTests: (() -> Unit)? = null

    fun update(owner: DurableTakeOwner, response: SonioxHintResponse) {
        // A non-200 status or an unparseable body leaves any existing entry in place.
        if (response.status != 200) return
        val hint = SonioxRoutingHint.parse(response.body, owner.userId) ?: return
        synchronized(lock) {
            // Parsing happens outside the lock, so the owner is rechecked here and a response that
            // arrives after the owner changed is discarded.
            if (ownerProvider() == owner) entry = Entry(owner, hint)
        }
    }

    fun snapshot(owner: DurableTakeOwner): SonioxRoutingHint? = synchronized(lock) {
        val current = entry
        if (current?.owner == owner) current.hint else null
    }

    fun cleanupHost(owner: DurableTakeOwner?): CleanupHost =
        CleanupHost.resolve(owner?.let { snapshot(it) })

    fun beginBreakerSession(owner: DurableTakeOwner): BreakerSession? = synchronized(lock) {
        if (ownerProvider() != owner) null
        else BreakerSession(owner, breakerEpoch).also { liveBreakerSession = it }
    }

    fun recordProviderTerminal(
        type: SonioxProviderErrorType,
        session: BreakerSession,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        synchronized(lock) {
            // Sessions compare by value, so any session with the same owner and epoch as the live
            // one is accepted. After wipe the live session is null and every session is refused.
            if (liveBreakerSession != session || ownerProvider() != session.owner) return
            insideBreakerLockForTests?.invoke()
            degradation.record(type, session.owner.userId, session.owner.sessionGeneration.toString(), nowMs)
        }
    }

    fun providerDegraded(owner: DurableTakeOwner, nowMs: Long = System.currentTimeMillis()): Boolean =
        synchronized(lock) {
            degradation.isOpen(owner.userId, owner.sessionGeneration.toString(), nowMs)
        }

    fun wipe() {
        synchronized(lock) {
            entry = null
            breakerEpoch += 1
            liveBreakerSession = null
            degradation.wipe()
        }
    }

    data class BreakerSession(val owner: DurableTakeOwner, val epoch: Long)

    private data class Entry(val owner: DurableTakeOwner, val hint: SonioxRoutingHint)
}
