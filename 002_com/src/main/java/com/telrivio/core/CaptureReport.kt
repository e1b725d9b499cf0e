/*
 * Validates take and build, then formats every optional field through enum or int. Those helpers
 * print "-" for null or disallowed values, so an accepted line always carries the same sixteen
 * keys in the same order. zeroStats derives zero, dead-run and run-length figures from a 16 kHz
 * PCM16 buffer.
 */
package com.telrivio.core

/**
 * Pure renderer for the one-line capture post-mortem.
 *
 * Payload fields are low-cardinality primitives: take (UUID), build number,
 * topology, and enum/numeric producer facts. No paths, filenames, exception
 * text, or transcript data.
 */
object CaptureReport {

    /** Upper bound, in UTF-8 bytes, of a rendered line. */
    const val MAX_BYTES = 600

    /**
     * Only take, build and bridge are required; a null optional still prints its key, with "-" as
     * the value.
     */
    data class Fields(
        val take: String,
        val build: Int,
        val bridge: Boolean,
        val b1Source: String? = null,
        val b1Provenance: String? = null,
        val seam: String? = null,
        val cutMs: Long? = null,
        val zeroBp: Int? = null,
        val deadRuns: Int? = null,
        val deadMaxMs: Long? = null,
        val healthZeroMs: Long? = null,
        val healthLongestMs: Long? = null,
        val silenced: Int? = null,
        val holes: Int? = null,
        val patchedMs: Long? = null,
        val btFloorDb: Int? = null,
    )

    /**
     * Lowercase hex only, and matches must cover the whole string, so an uppercase or padded take
     * makes render return null.
     */
    private val UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    private fun enum(v: String?, allowed: Set<String>) =
        if (v != null && v in allowed) v else "-"

    /**
     * Inclusive bounds; e.g. cutMs 60_001 prints cut_ms=- instead of failing the render.
     */
    private fun int(v: Long?, lo: Long, hi: Long) =
        if (v != null && v in lo..hi) v.toString() else "-"

    /** null = payload fails its contract (bad take or build, or the line
     *  exceeds MAX_BYTES): no report rather than a wrong one. */
    fun render(f: Fields): String? {
        if (!f.take.matches(UUID)) return null
        if (f.build !in 0..999999) return null
        val line = listOf(
            "capture take=${f.take}",
            "build=${f.build}",
            "topo=${if (f.bridge) "bridge" else "single"}",
            "b1_src=${enum(f.b1Source, setOf("recognition", "mic", "mic_solo", "camcorder", "unprocessed"))}",
            "b1_prov=${enum(f.b1Provenance, setOf("adb", "hint", "default"))}",
            "seam=${enum(f.seam, setOf("cutover", "uncovered", "pause", "voided", "abandoned", "none"))}",
            "cut_ms=${int(f.cutMs, 0, 60_000)}",
            "zero_bp=${int(f.zeroBp?.toLong(), 0, 10_000)}",
            "dead_runs=${int(f.deadRuns?.toLong(), 0, 9999)}",
            "dead_max_ms=${int(f.deadMaxMs, 0, 1_200_000)}",
            "hlth_zero_ms=${int(f.healthZeroMs, 0, 1_200_000)}",
            "hlth_longest_ms=${int(f.healthLongestMs, 0, 1_200_000)}",
            "silenced=${int(f.silenced?.toLong(), 0, 9999)}",
            "holes=${int(f.holes?.toLong(), 0, 9999)}",
            "patched_ms=${int(f.patchedMs, 0, 1_200_000)}",
            "bt_floor_db=${int(f.btFloorDb?.toLong(), -100, 0)}",
        ).joinToString(" ")
        // Byte budget gate
        if (line.toByteArray().size > MAX_BYTES) return null
        return line
    }

    /** Zero-sample stats from a SHORT buffer. Runs of ≥3200 samples
     *  (200 ms @ 16 kHz) are dead air; a single zero sample does not
     *  count as one. */
    fun zeroStats(samples: ShortArray): Triple<Int, Int, Long> {
        // The early return also keeps the basis-point division below from dividing by zero.
        if (samples.isEmpty()) return Triple(0, 0, 0)
        var zeros = 0L
        var deadRuns = 0
        var longest = 0L
        var run = 0L
        // Only runs of 3200 or more count as dead, but longest tracks every run, so longest can be
        // nonzero while deadRuns is zero.
        fun closeRun() {
            if (run >= 3200) deadRuns++
            if (run > longest) longest = run
            run = 0
        }
        for (s in samples) {
            if (s.toInt() == 0) { zeros++; run++ } else closeRun()
        }
        // Closes a run of zeros that reaches the end of the buffer, which the loop alone never
        // closes.
        closeRun()
        // long arithmetic: zeros * 10000 overflows Int for long buffers
        val zeroBp = (zeros * 10000 / samples.size).toInt()
        // Converts the longest run from samples to milliseconds at 16 kHz, so 3200 samples becomes
        // 200.
        return Triple(zeroBp, deadRuns, longest * 1000 / 16000)
    }
}
