/*
 * Records monotonic nanosecond timestamps for one take's lifecycle stages and per-chunk stages in
 * lock-free atomic arrays, then reports them two ways. Each slot is written once by a
 * compare-and-set from zero, so the first mark wins and zero means the stage was not reached.
 * flushMarkers logs every recorded stage as microseconds since the trace was built. gateJsonLine
 * turns pairs of stages into millisecond intervals inside one JSON record. Volatile fields carry
 * labels that other threads may set at any time, and flushGateRecord passes the whole trace to
 * ConnectivityGateRuntime.
 */
package com.telrivio.core

import java.util.concurrent.atomic.AtomicLongArray
import org.json.JSONObject

/**
 * startedNanos is the baseline for flushMarkers offsets, so any explicit nowNanos passed to mark
 * should come from the same System.nanoTime clock.
 */
class TakeTimingTrace(
    val takeId: String = WeakConnectivityFeature.newTakeId(),
    private val startedNanos: Long = System.nanoTime(),
) {
    /**
     * Each ordinal indexes a slot in stageNanos, while the wire string is what appears in logged
     * lines.
     */
    enum class Stage(val wire: String) {
        RECORD_ACTION("record_action"),
        MIC_OPEN_BEGIN("mic_open_begin"),
        MIC_ARMED("mic_armed"),
        FIRST_FRAME("first_frame"),
        STOP_INTENT("stop_intent"),
        ASR_TASK_START("asr_task_start"),
        ASR_UPLOAD_EXECUTE("asr_upload_execute"),
        ASR_FIRST_UPLOAD_BYTE("asr_first_upload_byte"),
        CHUNK_READY("chunk_ready"),
        CHUNK_ASR_TASK_START("chunk_asr_task_start"),
        CHUNK_UPLOAD_EXECUTE("chunk_upload_execute"),
        CHUNK_FIRST_UPLOAD_BYTE("chunk_first_upload_byte"),
        RAW_READY("raw_ready"),
        FINAL_READY("final_ready"),
        LOCAL_SEAL_COMMITTED("local_seal_committed"),
        STOP_ENTRY("stop_entry"),
        CAPTURE_FINAL("capture_final"),
        EOS_SENT("eos_sent"),
        STREAM_FINISHED("stream_finished"),
        FLOOR_PERSISTED("floor_persisted"),
        COMPLETION_RESOLVED("completion_resolved"),
        EVIDENCE_ACCEPTED("evidence_accepted"),
        CLEANUP_START("cleanup_start"),
        CLEANUP_END("cleanup_end"),
        INSERT_DISPATCHED("insert_dispatched"),
    }

    /**
     * One slot per Stage ordinal, all starting at 0, which is read everywhere as "not recorded".
     */
    private val stageNanos = AtomicLongArray(Stage.entries.size)

    @Volatile var routeDecision: SonioxRouteDecision? = null

    @Volatile var ownerKey: String? = null

    @Volatile var destination: TakeDestination? = null

    @Volatile var specGroup: String? = null

    @Volatile var openingCheckGroup: String? = null

    @Volatile var sonioxAdmission: String? = null

    @Volatile var sonioxDrain: String? = null

    /**
     * Recomputed on every read from the two volatile fields, which are read separately rather than
     * as one atomic pair.
     */
    val sonioxGroup: String?
        get() = PrevLatencyReport.sxGroup(sonioxAdmission, sonioxDrain)

    @Volatile var liveLagGroup: String? = null

    /**
     * The compare-and-set succeeds only while the slot is still 0, so repeated marks of a stage
     * keep the earliest time.
     */
    fun mark(stage: Stage, nowNanos: Long = System.nanoTime()) {
        stageNanos.compareAndSet(stage.ordinal, 0L, nowNanos)
    }

    /**
     * Sequences outside 0..255 are dropped silently. The slot index is sequence times 5 plus the
     * stage ordinal, so chunk 3 at FIRST_UPLOAD_BYTE lands in slot 3*5+3 = 18.
     */
    fun markChunk(sequence: Int, stage: ChunkStage, nowNanos: Long = System.nanoTime()) {
        if (sequence !in 0 until MAX_TRACKED_CHUNKS) return
        chunkNanos.compareAndSet(sequence * ChunkStage.entries.size + stage.ordinal, 0L, nowNanos)
    }

    fun has(stage: Stage): Boolean = stageNanos.get(stage.ordinal) != 0L

    fun tickNanos(stage: Stage): Long? = stageNanos.get(stage.ordinal)
        .takeIf { it != 0L }

    /**
     * Returns null unless both stages are recorded. A negative span clamps to 0, and integer
     * division truncates, so 1,999,999 ns reports as 1 ms.
     */
    fun elapsedMs(from: Stage, to: Stage): Long? {
        val start = stageNanos.get(from.ordinal).takeIf { it != 0L } ?: return null
        val end = stageNanos.get(to.ordinal).takeIf { it != 0L } ?: return null
        return (end - start).coerceAtLeast(0L) / 1_000_000L
    }

    /**
     * Stages are logged in enum order, then chunks 0..255 in order. Offsets below startedNanos
     * clamp to 0.
     */
    fun flushMarkers() {
        for (stage in Stage.entries) {
            val at = stageNanos.get(stage.ordinal)
            if (at == 0L) continue
            val elapsedUs = (at - startedNanos).coerceAtLeast(0L) / 1_000L
            LatencyLog.log("take=$takeId stage=${stage.wire} elapsed_us=$elapsedUs")
        }
        for (sequence in 0 until MAX_TRACKED_CHUNKS) {
            for (stage in ChunkStage.entries) {
                val at = chunkNanos.get(sequence * ChunkStage.entries.size + stage.ordinal)
                if (at == 0L) continue
                val elapsedUs = (at - startedNanos).coerceAtLeast(0L) / 1_000L
                LatencyLog.log("take=$takeId chunk=$sequence stage=${stage.wire} elapsed_us=$elapsedUs")
            }
        }
    }

    fun flushGateRecord(
        integrity: CaptureIntegrity = CaptureIntegrity(),
    ) {
        ConnectivityGateRuntime.append(this, integrity)
    }

    fun gateJsonLine(
        phase: String,
        platform: String,
        provider: String,
        scenario: String,
        pairId: String,
        arm: String,
        featureEnabled: Boolean,
        binaryId: String,
        deviceId: String,
        inputRoute: String,
        pairOrder: String,
        pairIndex: Int,
        integrity: CaptureIntegrity = CaptureIntegrity(),
    ): String {
        // Any failed require throws IllegalArgumentException before any JSON is built.
        require(provider == "groq" || provider == "deterministic_local")
        require(binaryId.isNotBlank() && deviceId.isNotBlank() && inputRoute.isNotBlank())
        require(pairOrder == "control_candidate" || pairOrder == "candidate_control")
        require(pairIndex >= 0)
        // A scenario ending in "_long" adds the chunk metrics and renames the raw and final
        // metrics with a long_ prefix.
        val isLong = scenario.endsWith("_long")
        val metrics = org.json.JSONObject()
        // A metric whose stages are not both recorded is left out of the object rather than
        // written as null.
        fun put(label: String, value: Double?) {
            if (value != null) metrics.put(label, value)
        }
        put("action_to_microphone_armed", deltaMs(Stage.RECORD_ACTION, Stage.MIC_ARMED))
        put("action_to_first_frame", deltaMs(Stage.RECORD_ACTION, Stage.FIRST_FRAME))
        put("stop_to_asr_task_start", deltaMs(Stage.STOP_INTENT, Stage.ASR_TASK_START))
        put("stop_to_first_upload", deltaMs(Stage.STOP_INTENT, Stage.ASR_FIRST_UPLOAD_BYTE))
        if (isLong) {
            // Only chunks that reached READY count toward the worst-case chunk metrics.
            val readySequences = (0 until MAX_TRACKED_CHUNKS)
                .filter { chunkNanos.get(it * ChunkStage.entries.size + ChunkStage.READY.ordinal) != 0L }
            put("chunk_ready_to_asr_task", completeWorst(readySequences, ChunkStage.ASR_TASK_START))
            put("chunk_ready_to_upload", completeWorst(readySequences, ChunkStage.FIRST_UPLOAD_BYTE))
        }
        put(if (isLong) "long_stop_to_raw" else "stop_to_raw",
            deltaMs(Stage.STOP_INTENT, Stage.RAW_READY))
        put(if (isLong) "long_stop_to_final" else "stop_to_final",
            deltaMs(Stage.STOP_INTENT, Stage.FINAL_READY))
        return org.json.JSONObject()
            .put("phase", phase)
            .put("platform", platform)
            .put("provider", provider)
            .put("scenario", scenario)
            .put("pair_id", pairId)
            .put("arm", arm)
            .put("feature_enabled", featureEnabled)
            .put("binary_id", binaryId)
            .put("device_id", deviceId)
            .put("input_route", inputRoute)
            .put("pair_order", pairOrder)
            .put("pair_index", pairIndex)
            .put("metrics_ms", metrics)
            .put("integrity", integrity.toJson())
            .toString()
    }

    /**
     * Same rule as elapsedMs, but the result keeps fractions, so 1,500,000 ns gives 1.5.
     */
    private fun deltaMs(from: Stage, to: Stage): Double? {
        val start = stageNanos.get(from.ordinal).takeIf { it != 0L } ?: return null
        val end = stageNanos.get(to.ordinal).takeIf { it != 0L } ?: return null
        return (end - start).coerceAtLeast(0L) / 1_000_000.0
    }

    private fun chunkDeltaMs(sequence: Int, from: ChunkStage, to: ChunkStage): Double? {
        val start = chunkNanos.get(sequence * ChunkStage.entries.size + from.ordinal)
            .takeIf { it != 0L } ?: return null
        val end = chunkNanos.get(sequence * ChunkStage.entries.size + to.ordinal)
            .takeIf { it != 0L } ?: return null
        return (end - start).coerceAtLeast(0L) / 1_000_000.0
    }

    /**
     * Returns the worst READY-to-target delay across ready chunks, e.g. deltas of 12.0 and 30.5
     * give 30.5. It returns null if any ready chunk lacks the target stage, so the metric appears
     * only when every ready chunk reached it.
     */
    private fun completeWorst(readySequences: List<Int>, to: ChunkStage): Double? {
        if (readySequences.isEmpty()) return null
        val values = readySequences.map { chunkDeltaMs(it, ChunkStage.READY, to) }
        return if (values.any { it == null }) null else values.filterNotNull().maxOrNull()
    }

    /**
     * The ordinals fix the layout of chunkNanos, and the entry count is the stride per sequence.
     */
    enum class ChunkStage(val wire: String) {
        READY("chunk_ready"),
        ASR_TASK_START("chunk_asr_task_start"),
        UPLOAD_EXECUTE("chunk_upload_execute"),
        FIRST_UPLOAD_BYTE("chunk_first_upload_byte"),
        RESPONSE_RECEIVED("chunk_response_received"),
    }

    /**
     * This declaration follows the methods in source, but it is initialized during construction,
     * before any method can run. It holds 256 × 5 = 1280 slots.
     */
    private val chunkNanos = AtomicLongArray(MAX_TRACKED_CHUNKS * ChunkStage.entries.size)

    companion object {
        // Caps both the chunk sequences that are recorded and the range that is scanned when
        // flushing.
        private const val MAX_TRACKED_CHUNKS = 256
    }
}
