/*
 * Passes one take report between threads through a lock-guarded slot that tracks both the bound
 * owner tag and the tag each report was stashed under. Callers bind an owner, stash a report that
 * passes the prefix and size gate, then claim it. Because every read rechecks both tags, a rebind,
 * revoke or invalidate in between leaves the old report unreachable. The companion holds two slots
 * with different prefixes and builds owner tags.
 */
package com.telrivio.core

/**
 * A **single-slot** handoff for a take's latency report, tagged with the owner it was stashed for.
 *
 * The producer and the consumer of the report run on different threads, so the report crosses
 * through this slot. There is one slot, keyed by a `userId:sessionGeneration` owner tag, so a
 * report can never be claimed under another owner's identity. With nothing stashed, [claim]
 * returns null.
 *
 * All state is guarded by one lock, held only for short reads and writes of the slot.
 * [invalidate] clears the binding and any pending report.
 */
class LatencyReportSlot(private val prefix: String = "latency take=", private val maxBytes: Int = 640) {
    /**
     * Every member that reads or writes owner or pending synchronizes on this object, so a stash
     * racing a bind cannot store a report under a stale owner.
     */
    private val lock = Any()

    /** Owner tag in the same `userId:generation` shape as [ownerKey]. */
    private var owner: String? = null
    private var pending: Pending? = null

    private data class Pending(val owner: String, val report: String)

    /**
     * Bind the slot to [owner] and drop a pending report that belongs to any other owner.
     *
     * Clearing here matters: without it, a rebind would leave the previous take's report in the
     * slot for the new binding.
     */
    fun bind(owner: String?) {
        synchronized(lock) {
            this.owner = owner
            // A rebind to the same tag keeps the report: with a report pending for "7:2",
            // bind("7:2") leaves it, while bind("7:3") or bind(null) drops it.
            if (pending?.owner != owner) pending = null
        }
    }

    /**
     * Hold [report] for [owner]. Nothing is stored unless [owner] is the currently bound owner.
     *
     * The report is gated here: one that does not start with this slot's prefix, or whose UTF-8
     * encoding exceeds `maxBytes`, is dropped.
     */
    fun stash(report: String?, owner: String?) {
        if (report == null || owner == null) return
        // Both checks read only the arguments, so they run before the lock is taken. Size counts
        // encoded bytes, not characters: 330 two-byte characters make 660 bytes, which is over the
        // default of 640.
        if (!report.startsWith(prefix) || report.toByteArray(Charsets.UTF_8).size > maxBytes) return
        synchronized(lock) {
            // This is rechecked under the lock so a report for an owner that was just bound away
            // is dropped; a newer stash for the same owner replaces the older report.
            if (owner != this.owner) return
            pending = Pending(owner, report)
        }
    }

    /**
     * Take the pending report and clear the slot. The report is returned only when it belongs to
     * the current owner; otherwise it is discarded and null is returned.
     */
    fun claim(): String? = synchronized(lock) { pending.also { pending = null }?.takeIf { it.owner == owner }?.report }

    /**
     * Claim the pending report for [owner] only when [owner] is both the report's owner and the
     * slot's current owner. On any mismatch the slot is left untouched and null is returned.
     */
    fun claimFor(owner: String): String? = synchronized(lock) {
        val p = pending
        // Unlike claim, a mismatch returns before pending is cleared, so the report stays for a
        // later call with the right owner.
        if (p == null || p.owner != owner || this.owner != owner) return null
        pending = null
        p.report
    }

    /** Clears the binding and any pending report. */
    fun invalidate() = bind(null)

    /**
     * Owner-gated clear: drop the slot's binding and its pending report only if the slot is
     * currently bound to [owner]. It never touches another owner's state.
     */
    fun revoke(owner: String) = synchronized(lock) {
        // Exact-owner match only; there is no wildcard for a null binding.
        if (owner == this.owner) {
            this.owner = null
            pending = null
        }
    }

    /** Whether a report is currently held for the current owner. */
    val isPending: Boolean
        get() = synchronized(lock) { pending.let { it != null && it.owner == owner } }

    companion object {
        /** The shared slot for decode latency reports (`latency take=` prefix). */
        val shared: LatencyReportSlot = LatencyReportSlot()

        /**
         * The slot for capture reports, with its own `capture take=` prefix so the two kinds of
         * report can never be stashed into each other's slot.
         */
        val capture: LatencyReportSlot = LatencyReportSlot(prefix = "capture take=", maxBytes = 600)

        /** Canonical owner tag, `userId:sessionGeneration`, or null for no owner. */
        fun ownerKey(owner: DurableTakeOwner?): String? = owner?.let { "${it.userId}:${it.sessionGeneration}" }
    }
}
