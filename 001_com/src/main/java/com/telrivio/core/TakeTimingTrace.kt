package com.telrivio.core

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLongArray

/**
 * Timing trace for one dictation take. Markers are written to the latency log by
 * [flushMarkers]; gate records are appended only when the caller calls [flushGateRecord].
 */
class TakeTimingTrace(
    val takeId: String = WeakConnectivityFeature.newTakeId(),
    private val startedNanos: Long = System.nanoTime(),
) {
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
    }

    /**
     * Ordinals index this array, and the entry count sets its size.
     */
    private val stageNanos = AtomicLongArray(Stage.entries.size)
    private val chunkNanos = AtomicLongArray(
        MAX_TRACKED_CHUNKS * ChunkStage.entries.size,
    )

    /** Records the first instant for a stage; later marks keep the original. */
    fun mark(stage: Stage, nowNanos: Long = System.nanoTime()) {
        // Zero means unmarked, so only the first mark wins; a later mark, even an earlier instant,
        // is ignored. A clock reading of exactly 0 is never stored.
        stageNanos.compareAndSet(stage.ordinal, 0L, nowNanos)
    }

    fun markChunk(sequence: Int, stage: ChunkStage, nowNanos: Long = System.nanoTime()) {
        // Sequences outside 0..255 are dropped without error.
        if (sequence !in 0 until MAX_TRACKED_CHUNKS) return
        // Flat slot index: sequence times the chunk stage count plus ordinal, e.g. sequence 2,
        // FIRST_UPLOAD_BYTE gives 2*5+3 = 13.
        chunkNanos.compareAndSet(
            sequence * ChunkStage.entries.size + stage.ordinal,
            0L,
            nowNanos,
        )
    }

    /**
     * Marks are never cleared, so each call logs every set marker again.
     */
    fun flushMarkers() {
        Stage.entries.forEach { stage ->
            val at = stageNanos.get(stage.ordinal).takeIf { it != 0L } ?: return@forEach
            // A mark passed in before the start time logs 0; e.g. 2_500_000 ns logs 2500 us.
            val elapsedUs = (at - startedNanos).coerceAtLeast(0L) / 1_000L
            LatencyLog.log("take=$takeId stage=${stage.wire} elapsed_us=$elapsedUs")
        }
        for (sequence in 0 until MAX_TRACKED_CHUNKS) {
            ChunkStage.entries.forEach { stage ->
                val at = chunkNanos.get(
                    sequence * ChunkStage.entries.size + stage.ordinal,
                ).takeIf { it != 0L } ?: return@forEach
                val elapsedUs = (at - startedNanos).coerceAtLeast(0L) / 1_000L
                LatencyLog.log(
                    "take=$takeId chunk=$sequence stage=${stage.wire} " +
                        "elapsed_us=$elapsedUs",
                )
            }
        }
    }

    /** Appends one connectivity-gate record for this take. */
    fun flushGateRecord(integrity: CaptureIntegrity = CaptureIntegrity()) {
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
        // Each failed check throws IllegalArgumentException before any JSON is built.
        require(provider == "groq" || provider == "deterministic_local")
        require(binaryId.isNotBlank() && deviceId.isNotBlank() && inputRoute.isNotBlank())
        require(pairOrder == "control_candidate" || pairOrder == "candidate_control")
        require(pairIndex >= 0)
        val metrics = JSONObject()
        // Each metric is added only when both of its stages were marked.
        deltaMs(Stage.RECORD_ACTION, Stage.MIC_ARMED)?.let {
            metrics.put("action_to_microphone_armed", it)
        }
        deltaMs(Stage.RECORD_ACTION, Stage.FIRST_FRAME)?.let {
            metrics.put("action_to_first_frame", it)
        }
        deltaMs(Stage.STOP_INTENT, Stage.ASR_TASK_START)?.let {
            metrics.put("stop_to_asr_task_start", it)
        }
        deltaMs(Stage.STOP_INTENT, Stage.ASR_FIRST_UPLOAD_BYTE)?.let {
            metrics.put("stop_to_first_upload", it)
        }
        // Only scenarios ending in "_long" get chunk metrics and the "long_" key names.
        val isLong = scenario.endsWith("_long")
        if (isLong) {
            val readySequences = (0 until MAX_TRACKED_CHUNKS).filter {
                chunkNanos.get(it * ChunkStage.entries.size + ChunkStage.READY.ordinal) != 0L
            }
            completeWorst(readySequences, ChunkStage.ASR_TASK_START)?.let {
                metrics.put("chunk_ready_to_asr_task", it)
            }
            completeWorst(readySequences, ChunkStage.FIRST_UPLOAD_BYTE)?.let {
                metrics.put("chunk_ready_to_upload", it)
            }
        }
        deltaMs(Stage.STOP_INTENT, Stage.RAW_READY)?.let {
            metrics.put(if (isLong) "long_stop_to_raw" else "stop_to_raw", it)
        }
        deltaMs(Stage.STOP_INTENT, Stage.FINAL_READY)?.let {
            metrics.put(if (isLong) "long_stop_to_final" else "stop_to_final", it)
        }
        return JSONObject()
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

    private fun deltaMs(from: Stage, to: Stage): Double? {
        val a = stageNanos.get(from.ordinal).takeIf { it != 0L } ?: return null
        val b = stageNanos.get(to.ordinal).takeIf { it != 0L } ?: return null
        // Out-of-order marks report 0, e.g. 1_500_000 ns gives 1.5 ms.
        return (b - a).coerceAtLeast(0L) / 1_000_000.0
    }

    /**
     * The entry count is the per-chunk stride, so adding an entry changes every flat index.
     */
    enum class ChunkStage(val wire: String) {
        READY("chunk_ready"),
        ASR_TASK_START("chunk_asr_task_start"),
        UPLOAD_EXECUTE("chunk_upload_execute"),
        FIRST_UPLOAD_BYTE("chunk_first_upload_byte"),
        RESPONSE_RECEIVED("chunk_response_received"),
    }

    private fun chunkDeltaMs(sequence: Int, from: ChunkStage, to: ChunkStage): Double? {
        val a = chunkNanos.get(sequence * ChunkStage.entries.size + from.ordinal)
            .takeIf { it != 0L } ?: return null
        val b = chunkNanos.get(sequence * ChunkStage.entries.size + to.ordinal)
            .takeIf { it != 0L } ?: return null
        return (b - a).coerceAtLeast(0L) / 1_000_000.0
    }

    // Worst chunk delta, or null unless every ready chunk reached the target stage.
    private fun completeWorst(readySequences: List<Int>, to: ChunkStage): Double? {
        // No ready chunks means the chunk metric keys are left out.
        if (readySequences.isEmpty()) return null
        val values = readySequences.map {
            chunkDeltaMs(it, ChunkStage.READY, to)
        }
        // One unfinished ready chunk withholds the metric instead of reporting a smaller worst
        // value.
        return if (values.any { it == null }) null else values.filterNotNull().maxOrNull()
    }

    companion object {
        private const val MAX_TRACKED_CHUNKS = 256
    }
}
