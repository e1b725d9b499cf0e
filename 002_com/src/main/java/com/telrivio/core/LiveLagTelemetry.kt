/*
 * Measures how far live transcription trails the captured audio, along with the worst UI apply
 * delay and the largest queued byte count, and reports them once as a snapshot. noteStreamZero
 * fixes the capture start a single time. After that, observeFrame turns each advance of the token
 * end-time frontier into a lag sample, kept by reservoir sampling under the lock. freeze stops all
 * recording. finish copies the state under the lock, sorts outside it, and caches the first
 * snapshot so that every later call returns it.
 */
package com.telrivio.core

import java.util.concurrent.atomic.AtomicLong

class LiveLagTelemetry(
    private val capacity: Int = DEFAULT_CAPACITY,
    seed: Long = DEFAULT_SEED,
) {
    private val zero = AtomicLong(UNSET)
    private val lock = Any()
    private val samples = LongArray(capacity)
    private var n = 0
    private var count = 0L
    private var maxLag = UNSET
    private var frontierMs = UNSET
    /**
     * -1 marks "never observed", and finish turns it into null. The queue maximum uses the same
     * convention.
     */
    private var uiMaxNanos = -1L
    private var queueMaxBytes = -1L
    private var frozen = false
    /**
     * Xorshift started from zero would stay zero forever, so a zero seed falls back to the
     * default.
     */
    private var rng = if (seed == 0L) DEFAULT_SEED else seed
    private var result: Snapshot? = null

    fun noteStreamZero(captureStartNanos: Long) {
        zero.compareAndSet(UNSET, captureStartNanos)
    }

    val streamZeroNanos: Long?
        get() = zero.get().takeIf { it != UNSET }

    fun observeFrame(tickNanos: Long, tokens: List<SonioxToken>) {
        // Tokens without an end time count as UNSET, so a frame in which no token has ended is
        // ignored.
        val frameFrontier = tokens.maxOfOrNull { it.endMs?.toLong() ?: UNSET } ?: UNSET
        if (frameFrontier == UNSET) return
        val zeroNanos = zero.get()
        if (zeroNanos == UNSET) return
        synchronized(lock) {
            // Only a strictly advancing frontier is recorded, so a resent or stale frame adds no
            // sample.
            if (frozen || frameFrontier <= frontierMs) return
            frontierMs = frameFrontier
            // Lag is wall-clock ms since zero minus the audio ms already transcribed. For example,
            // a tick 5200 ms after zero with frontier 4800 gives a lag of 400.
            record((tickNanos - zeroNanos) / 1_000_000L - frameFrontier)
        }
    }

    fun observeUi(tickNanos: Long, appliedNanos: Long) {
        val dt = (appliedNanos - tickNanos).coerceAtLeast(0)
        synchronized(lock) {
            if (!frozen && dt > uiMaxNanos) uiMaxNanos = dt
        }
    }

    fun observeQueue(queuedBytes: Long) {
        synchronized(lock) {
            if (!frozen && queuedBytes > queueMaxBytes) queueMaxBytes = queuedBytes.coerceAtLeast(0)
        }
    }

    fun freeze() {
        synchronized(lock) { frozen = true }
    }

    fun finish(): Snapshot {
        val sorted: LongArray
        val liveCount: Long
        val liveMax: Long
        val uiMax: Long
        val queueMax: Long
        synchronized(lock) {
            result?.let { return it }
            frozen = true
            sorted = samples.copyOf(n)
            liveCount = count
            liveMax = maxLag
            uiMax = uiMaxNanos
            queueMax = queueMaxBytes
        }
        // Sorting happens outside the lock, so observers are not blocked by it.
        sorted.sort()
        val result = Snapshot(
            p50Ms = percentile(sorted, 50),
            p90Ms = percentile(sorted, 90),
            maxMs = if (liveCount > 0) liveMax else 0L,
            n = liveCount,
            uiMaxMs = uiMax.takeIf { it >= 0 }?.div(1_000_000L),
            queueKbMax = queueMax.takeIf { it >= 0 }?.div(1024L),
        )
        // If two finish calls race, the first stored snapshot wins and both callers get it.
        return synchronized(lock) { this.result ?: result.also { this.result = it } }
    }

    // Reservoir sampling: keeps a uniform sample of at most `capacity` lags.
    private fun record(lag: Long) {
        count++
        if (lag > maxLag) maxLag = lag
        if (n < capacity) {
            samples[n++] = lag
            return
        }
        // Once the buffer is full, the count-th lag replaces a slot with probability
        // capacity/count. floorMod keeps the index non-negative even though the random value may
        // be negative.
        val j = Math.floorMod(nextRandom(), count)
        if (j < capacity) samples[j.toInt()] = lag
    }

    // xorshift64 step.
    private fun nextRandom(): Long {
        var x = rng
        x = x xor (x shl 13)
        x = x xor (x ushr 7)
        x = x xor (x shl 17)
        rng = x
        return x
    }

    data class Snapshot(
        val p50Ms: Long,
        val p90Ms: Long,
        val maxMs: Long,
        val n: Long,
        val uiMaxMs: Long?,
        val queueKbMax: Long?,
    ) {
        /**
         * Returns null when no lag sample was ever recorded.
         */
        fun group(): String? =
            if (n <= 0) null
            else "lv=${clamp(p50Ms)}/${clamp(p90Ms)}/${clamp(maxMs)}/${clamp(n)}/${dash(uiMaxMs)}/${dash(queueKbMax)}"

        fun logLine(): String =
            "live_lag p50=${if (n > 0) clamp(p50Ms) else "-"}" +
                " p90=${if (n > 0) clamp(p90Ms) else "-"}" +
                " max=${if (n > 0) clamp(maxMs) else "-"}" +
                " n=${clamp(n)}" +
                " ui_max=${dash(uiMaxMs)}" +
                " q_kb_max=${dash(queueKbMax)}"
    }

    companion object {
        const val DEFAULT_CAPACITY = 4096
        const val FIELD_MAX = 999_999L

        private const val UNSET = Long.MIN_VALUE
        private const val DEFAULT_SEED = 0x2545F4914F6CDD1DL

        // Nearest-rank percentile over an ascending array.
        fun percentile(sorted: LongArray, p: Int): Long {
            if (sorted.isEmpty()) return 0L
            // Rank is ceil(p*size/100). For example, size 10 at p=90 gives (900+99)/100 = 9, which
            // selects sorted[8].
            val rank = ((p.toLong() * sorted.size + 99) / 100).toInt().coerceIn(1, sorted.size)
            return sorted[rank - 1]
        }

        /**
         * Negative lags print as 0, and large values cap at FIELD_MAX.
         */
        private fun clamp(v: Long): String = v.coerceIn(0, FIELD_MAX).toString()

        private fun dash(v: Long?): String = v?.let { clamp(it) } ?: "-"
    }
}
