/*
 * Builds one space-separated key=value latency line per dictation take. fromTrace derives the
 * report from a timing trace and an optional dictation result: stage-to-stage durations come from
 * trace.elapsedMs, while effort, skip and server metadata come from the result's cleanup fields.
 * line() then renders every field in a fixed order, printing absent values as the shared UNKNOWN
 * marker. TakeObservability.latencyLine chains the two calls.
 */
package com.telrivio.core

/**
 * One privacy-safe latency line per take. Fields that were not captured stay `-`/null
 * rather than being guessed.
 */
data class TakeLatencyReport(
    val takeId: String,
    val route: TakeRoute,
    val completion: SonioxCompletion,
    /** Cleanup effort reported by the LLM response, `skip` when no LLM was invoked, or `-` when unknown. */
    val effort: String,
    val skip: CleanupSkip,
    val stopToEvidenceMs: Long?,
    val cleanupMs: Long?,
    val evidenceToInsertMs: Long?,
    val stopToInsertedMs: Long?,
    val serverTotalMs: Long?,
    val bootMs: Long?,
    val cold: Boolean?,
    val clock: LatencyClock,
) {
    /**
     * Keys are always appended in the same order, so every take yields the same columns; the take
     * id passes through safeTakeId, so a malformed id prints as `-`.
     */
    fun line(): String = buildString {
        append(TakeObservability.LATENCY_PREFIX)
        append(" take=").append(TakeObservability.safeTakeId(takeId))
        append(" route=").append(route.wire)
        append(" completion=").append(completion.wire)
        append(" effort=").append(effort)
        append(" skip=").append(skip.wire)
        append(" stop_to_evidence_ms=").append(TakeObservability.dash(stopToEvidenceMs))
        append(" cleanup_ms=").append(TakeObservability.dash(cleanupMs))
        append(" evidence_to_insert_ms=").append(TakeObservability.dash(evidenceToInsertMs))
        append(" stop_to_inserted_ms=").append(TakeObservability.dash(stopToInsertedMs))
        append(" server_total_ms=").append(TakeObservability.dash(serverTotalMs))
        append(" boot_ms=").append(TakeObservability.dash(bootMs))
        // cold is tri-state: true or false when the cleanup metadata reported it, `-` when there
        // was no metadata.
        append(" cold=").append(cold?.toString() ?: TakeObservability.UNKNOWN)
        append(" clock=").append(clock.wire)
    }

    companion object {
        fun fromTrace(
            trace: TakeTimingTrace,
            route: TakeRoute,
            completion: SonioxCompletion,
            result: DictationResult?,
            clock: LatencyClock = LatencyClock.MONO,
        ): TakeLatencyReport {
            // A null result gives skip NONE and null meta, so server_total_ms, boot_ms and cold
            // all print `-`.
            val skip = result?.cleanupSkip ?: CleanupSkip.NONE
            val meta = result?.cleanupMeta
            // `-` covers both "no result" and "LLM invoked but no effort reported".
            val effort = when {
                result == null -> TakeObservability.UNKNOWN
                // Example: with a result whose skip reports llmInvoked false, effort is "skip"
                // even if the metadata carries an effort value.
                !skip.llmInvoked -> "skip"
                else -> meta?.effort ?: TakeObservability.UNKNOWN
            }
            // The four durations all come from trace.elapsedMs; stop_to_inserted spans the same
            // interval that EVIDENCE_ACCEPTED splits into stop_to_evidence and evidence_to_insert.
            return TakeLatencyReport(
                takeId = trace.takeId,
                route = route,
                completion = completion,
                effort = effort,
                skip = skip,
                stopToEvidenceMs = trace.elapsedMs(TakeTimingTrace.Stage.STOP_ENTRY, TakeTimingTrace.Stage.EVIDENCE_ACCEPTED),
                cleanupMs = trace.elapsedMs(TakeTimingTrace.Stage.CLEANUP_START, TakeTimingTrace.Stage.CLEANUP_END),
                evidenceToInsertMs = trace.elapsedMs(TakeTimingTrace.Stage.EVIDENCE_ACCEPTED, TakeTimingTrace.Stage.INSERT_DISPATCHED),
                stopToInsertedMs = trace.elapsedMs(TakeTimingTrace.Stage.STOP_ENTRY, TakeTimingTrace.Stage.INSERT_DISPATCHED),
                serverTotalMs = meta?.serverTotalMs,
                bootMs = meta?.bootMs,
                cold = meta?.cold,
                clock = clock,
            )
        }
    }
}
