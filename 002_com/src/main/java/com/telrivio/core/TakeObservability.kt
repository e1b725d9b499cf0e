/*
 * Produces the log lines for a take: route decision, per-stage timings and latency. Each line
 * starts with a fixed prefix and holds only enum wire values, numbers, and a take id reduced to a
 * lowercase canonical form or `-`. The latency line is delegated to TakeLatencyReport, while
 * stageLine and routeLine are built here. UNKNOWN and dash supply the shared `-` for missing
 * values.
 */
package com.telrivio.core

/**
 * Privacy-safe route accounting. Emits only fixed categories and a validated
 * take id, never transcript text or provider payloads.
 */
object TakeObservability {
    const val ROUTE_PREFIX = "soniox route"
    const val LATENCY_PREFIX = "latency"
    const val UNKNOWN = "-"

    // Fail closed: anything that is not a bare canonical take id has no safe representation.
    private val TAKE_ID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /**
     * Lowercasing happens before the match, so an uppercase id such as "ABCDEF01-…" is accepted
     * and emitted in lowercase. Anything else, including braces or surrounding whitespace,
     * collapses to `-`.
     */
    fun safeTakeId(takeId: String): String {
        val normalized = takeId.lowercase()
        return if (TAKE_ID_RE.matches(normalized)) normalized else UNKNOWN
    }

    internal fun dash(value: Long?): String = value?.toString() ?: UNKNOWN

    fun latencyLine(
        trace: TakeTimingTrace,
        route: TakeRoute,
        completion: SonioxCompletion,
        result: DictationResult?,
        clock: LatencyClock = LatencyClock.MONO,
    ): String = TakeLatencyReport.fromTrace(trace, route, completion, result, clock).line()

    // Stages dumped as elapsed-from-stop-entry; absent stages are emitted as '-' rather than omitted,
    // so the column set is stable across takes.
    val STAGE_LINE_KEYS: List<TakeTimingTrace.Stage> = listOf(
        TakeTimingTrace.Stage.CAPTURE_FINAL,
        TakeTimingTrace.Stage.EOS_SENT,
        TakeTimingTrace.Stage.STREAM_FINISHED,
        TakeTimingTrace.Stage.FLOOR_PERSISTED,
        TakeTimingTrace.Stage.EVIDENCE_ACCEPTED,
        TakeTimingTrace.Stage.COMPLETION_RESOLVED,
        TakeTimingTrace.Stage.CLEANUP_START,
        TakeTimingTrace.Stage.CLEANUP_END,
        TakeTimingTrace.Stage.INSERT_DISPATCHED,
    )

    /**
     * Every value is measured from STOP_ENTRY, so STOP_ENTRY has no column of its own; columns
     * follow STAGE_LINE_KEYS order.
     */
    fun stageLine(trace: TakeTimingTrace): String = buildString {
        append("stages")
        append(" take=").append(safeTakeId(trace.takeId))
        for (stage in STAGE_LINE_KEYS) {
            append(' ').append(stage.wire).append('=')
            append(dash(trace.elapsedMs(TakeTimingTrace.Stage.STOP_ENTRY, stage)))
        }
    }

    fun routeLine(
        takeId: String,
        decision: SonioxRouteDecision?,
    ): String {
        // A null decision is reported as the groq route, the same as GroqOnly.
        val decisionWire = when (decision) {
            is SonioxRouteDecision.AttemptSoniox -> "attempt"
            is SonioxRouteDecision.GroqOnly, null -> TakeRoute.GROQ.wire
        }
        // reason is filled only for GroqOnly and config only for AttemptSoniox. Example: a null
        // decision prints "decision=groq reason=- config=-".
        val reason = (decision as? SonioxRouteDecision.GroqOnly)?.reason?.wire ?: UNKNOWN
        val config = (decision as? SonioxRouteDecision.AttemptSoniox)?.configVersion?.toString() ?: UNKNOWN
        return "$ROUTE_PREFIX take=${safeTakeId(takeId)} decision=$decisionWire reason=$reason config=$config"
    }
}
