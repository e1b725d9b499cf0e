/*
 * Ends a bridged take by snapshotting per-take timing before teardown, resampling the primary PCM
 * to targetRate, composing it with the ffmpeg stream at its anchor, and splicing in Bluetooth
 * audio at the cutover only when the headset delivered real audio. The Soniox candidate runs
 * beside this path through candidateCall, which turns any throw into a rejection plus a fallback
 * value. Its outcome decides only whether canonicalBlocks are kept, never which samples are
 * returned. finalizeAsr normalises the chosen buffer, and cancel releases the same bridged state
 * without producing output; both terminals emit take telemetry last.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import com.telrivio.core.AudioNormalize
import com.telrivio.core.CaptureFrameCoalescer
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the JavaSoundAudioCapture class: the bridged stop-and-drain path,
// the helpers that run calls on the Soniox candidate, and the ASR finalisation and cancel logic.
// Members used here but declared in other parts of the class:
//   private fun closeCoalesced(vararg sourceIds: String): Boolean
//   private fun settleTakeAndSnapshotBluetooth(): ByteArray
//   private fun discardTakeThroughLane()
//   private fun finishRepairTelemetry()
//   private fun logJournalHealth()
//   private fun claimFfmpegPrimary(): BridgePrimaryCapture?
//   fun stopAndDrain(): FloatArray
//   private fun emitTakeTelemetry()
//   private fun teardown(): ByteArray
//   private fun peakOf(samples: FloatArray): Float
//   companion object (capturePcm16Identity, PcmIdentity)
class JavaSoundAudioCapture(
    private val targetRate: Int = 16_000,
) : AudioCapture {
    /** The take's canonical audio blocks, guarded by [lock]. */
    private val canonicalBlocks = ArrayList<FloatArray>()
    /**
     * Set true only when a candidate's PCM identity matched, and set false together with clearing
     * canonicalBlocks when a candidate was not accepted; with no candidate it is left unchanged.
     */
    @Volatile private var canonicalValid = false

    /** Per-take telemetry, emitted at each take terminal. */
    @Volatile private var takeTelemetry: WindowsEngageTakeTelemetry? = null
    /**
     * One of the source ids handed to closeCoalesced, alongside "ffmpeg" and "bluetooth".
     */
    @Volatile private var bridgePrimarySourceId = ""

    /** The take's frame coalescer; null when none is active. */
    @Volatile private var frameCoalescer: CaptureFrameCoalescer? = null
    /**
     * cancel returns at once while this is false.
     */
    @Volatile private var capturing = false
    /** Guards the canonical blocks and the Bluetooth chunks. */
    private val lock = Any()
    /**
     * Primary device rate in Hz, used as the source rate when resampling the primary PCM to
     * targetRate.
     */
    @Volatile private var captureRate = 0
    /** True while a bridged (primary + Bluetooth) take is active. */
    @Volatile private var bridging = false
    // Bluetooth PCM chunks, appended and cleared under [lock].
    private val btChunks = ArrayList<ByteArray>()
    /**
     * Reset to 0 together with btChunks under [lock] on cancel.
     */
    private var btTotalBytes = 0
    /**
     * Source rate for resampling the Bluetooth PCM.
     */
    @Volatile private var btCaptureRate = 0
    @Volatile private var activeIsBluetooth = false
    /** Start and cutover timestamps (nanos) used to align the splice in [stopAndDrainBridged]. */
    @Volatile private var primaryStartNanos = 0L
    @Volatile private var btStartNanos = 0L
    /**
     * Same clock as primaryStartNanos, so a difference divided by 1_000_000 gives milliseconds,
     * e.g. 3_200_000_000 ns after the primary start is 3200 ms.
     */
    @Volatile private var cutoverNanos = 0L
    /** True once the Bluetooth stream delivered real audio; only then is it spliced into the take. */
    @Volatile private var btDeliveredRealAudio = false

    /** The Soniox candidate for a bridged take; null when none is engaged. */
    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    /** Guards [bridgeRepair]. */
    private val repairLane = Any()
    /** The take's Bluetooth dropout repair, read under [repairLane]. */
    private var bridgeRepair: WindowsBridgeDropoutRepair? = null

    /**
     * Reset to 0f on both stop and cancel.
     */
    private val _level = MutableStateFlow(0f)

    private fun stopAndDrainBridged(): FloatArray {
        // Admission closes before any capture state is torn down.
        bridgeSonioxCandidate?.closeAdmission()
        // Snapshot the per-take values before teardown runs.
        val primaryRate = captureRate
        val btRate = btCaptureRate
        val pStart = primaryStartNanos
        val bStart = btStartNanos
        val cut = cutoverNanos
        // Gates the headset-success mark, the splice, and the value passed to the candidate's
        // finish.
        val cutover = btDeliveredRealAudio
        // The returned ByteArray is the primary's PCM16 little-endian audio at primaryRate.
        val primaryPcm = teardown()

        _level.value = 0f
        val btPcm = settleTakeAndSnapshotBluetooth()
        finishRepairTelemetry()

        // Record headset success and the take's dropout verdict.
        takeTelemetry?.let { sink ->
            if (cutover) sink.markHeadsetSuccess()
            // The repair is read under repairLane; with no repair the recorded verdict is null.
            sink.recordDropoutVerdict(synchronized(repairLane) { bridgeRepair }?.verdictSnapshot()?.verdict)
        }
        // The bridge is finished for this take.
        bridging = false
        activeIsBluetooth = false

        // Resample the primary to the target rate.
        val primary16k = AudioConversions.resampleLinear(
            AudioConversions.pcm16LeToFloat(primaryPcm),
            primaryRate,
            targetRate,
        )

        // Without an ffmpeg primary, empty PCM and anchor 0 are used; anchor 0 also makes the
        // logged ffFromMs -1.
        val ffmpegPrimary = claimFfmpegPrimary()
        val (ffPcm, ffAnchor) = ffmpegPrimary?.stopAndDrain() ?: (ByteArray(0) to 0L)
        // The field-based candidateCall still reaches the candidate here, since the field is only
        // cleared further down.
        if (!closeCoalesced(bridgePrimarySourceId, "ffmpeg", "bluetooth")) {
            candidateCall(Unit) { it.reject("durability_rejected_coalesced_tail") }
        }
        // Converted without resampling, so this stream is passed to composePrimary as if already
        // at targetRate.
        val ff16k = AudioConversions.pcm16LeToFloat(ffPcm)
        // Compose the primary with the ffmpeg stream at its anchor.
        val primaryComposed = MicBridgeSplice.composePrimary(primary16k, pStart, ff16k, ffAnchor, targetRate)

        // Splicing needs both the real-audio flag and non-empty Bluetooth PCM; either missing
        // keeps the composed primary.
        val rawCanonical = if (cutover && btPcm.isNotEmpty()) {
            val bt16k = AudioConversions.resampleLinear(
                AudioConversions.pcm16LeToFloat(btPcm), btRate, targetRate,
            )
            // Pad the composed primary out to the cutover before splicing in the Bluetooth audio.
            val primaryAligned = MicBridgeSplice.padToWindow(primaryComposed, cut - pStart, targetRate)
            val cutoverMs = (cut - pStart) / 1_000_000L
            val btOpenMs = (bStart - pStart) / 1_000_000L
            val ffFromMs = if (ffAnchor != 0L) (ffAnchor - pStart) / 1_000_000L else -1L
            Log.i("audio", "bridge: splice head=${primary16k.size} ff=${ff16k.size} " +
                "(from@${ffFromMs}ms) composed=${primaryComposed.size} " +
                "(${primaryComposed.size * 1000L / targetRate}ms, pad=+${primaryAligned.size - primaryComposed.size}, " +
                "cutover@${cutoverMs}ms) + bt=${bt16k.size} (open@${btOpenMs}ms) @ ${targetRate}Hz")
            MicBridgeSplice.spliceAt16kSeamed(primaryAligned, bt16k, pStart, bStart, cut, targetRate)
        } else {
            // No real headset audio to splice: keep the composed primary as the take.
            primaryComposed
        }

        // The candidate's outcome never gates the local transcript.
        val candidate = bridgeSonioxCandidate
        // Clearing the field first makes later field-based calls return their fallback; the local
        // copy goes through the explicit overload instead.
        bridgeSonioxCandidate = null
        // False when there is no candidate or finish throws.
        val candidateFinished = candidateCall(candidate, false) { it.finish(cutover) }
        val recoveryDrained = closeCoalesced("main")
        if (!recoveryDrained) {
            candidateCall(candidate, Unit) { it.reject("durability_rejected_coalesced_tail") }
        }
        logJournalHealth()
        // Compare the canonical blocks against the take's PCM once the candidate finished.
        val identity = if (candidateFinished && recoveryDrained) {
            runCatching {
                synchronized(lock) { capturePcm16Identity(canonicalBlocks, rawCanonical) }
            }.getOrElse {
                candidateCall(candidate, Unit) { it.reject("candidate_threw") }
                null
            }
        } else {
            null
        }
        val candidateMatches = identity?.matches ?: false
        // A mismatch is rejected with the emitted, expected and first-difference values; a null
        // identity is not reported here.
        if (candidateFinished && identity != null && !identity.matches) {
            candidateCall(candidate, Unit) {
                it.reject(
                    "bridge_canonical_identity_mismatch:" +
                        "emitted=${identity.emitted},expected=${identity.expected}," +
                        "firstDiff=${identity.firstDiff}")
            }
        }
        synchronized(lock) {
            // The take's canonical blocks are kept only when the candidate matched.
            if (candidate != null && candidateMatches) canonicalValid = true
            else if (candidate != null) {
                // The candidate was not accepted: drop the canonical blocks.
                canonicalBlocks.clear()
                canonicalValid = false
            }
        }
        // rawCanonical is normalised and returned whatever the candidate's verdict was.
        val output = finalizeAsr(resampled = rawCanonical, capturedAtLabel = "bridge")
        emitTakeTelemetry()
        return output
    }

    /** Runs [action] on the live Soniox candidate and returns [fallback] when there is none or it
     *  throws; a throw is logged and the candidate rejected. */
    private inline fun <T> candidateCall(fallback: T, action: (WindowsBluetoothSonioxCandidate) -> T): T {
        // Reads the field at call time, so after it is cleared this returns fallback without
        // running action.
        val candidate = bridgeSonioxCandidate ?: return fallback
        return try {
            action(candidate)
        } catch (t: Throwable) {
            // Log only the exception class, not its message.
            Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
            // runCatching keeps a throw from reject itself from escaping the handler.
            runCatching { candidate.reject("candidate_threw") }
            fallback
        }
    }

    /**
     * Same handling as the field-based overload, but for a candidate already taken out of the
     * field.
     */
    private inline fun <T> candidateCall(
        candidate: WindowsBluetoothSonioxCandidate?,
        fallback: T,
        action: (WindowsBluetoothSonioxCandidate) -> T,
    ): T {
        if (candidate == null) return fallback
        return try {
            action(candidate)
        } catch (t: Throwable) {
            Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
            runCatching { candidate.reject("candidate_threw") }
            fallback
        }
    }

    /** Normalises the take and logs its peak and applied gain. */
    private fun finalizeAsr(resampled: FloatArray, capturedAtLabel: String): FloatArray {
        val rawPeak = peakOf(resampled)
        val out = AudioNormalize.normalized(resampled)
        val outPeak = peakOf(out)
        // rawPeak is 0f for silent input; the reported gain is then nominal.
        val gain = if (rawPeak > 0f) outPeak / rawPeak else 1f
        // Seconds use integer division, so 40_000 samples at 16 000 Hz log as 2s.
        Log.i("audio", "stop: ${out.size} samples (~${if (out.isEmpty()) 0 else out.size / targetRate}s) " +
            "rawPeak=$rawPeak -> peak=$outPeak gain=$gain capturedAt=$capturedAtLabel")
        return out
    }

    override fun cancel() {
        if (!capturing) return
        // A bridged take also releases the Soniox candidate, the Bluetooth state and the ffmpeg primary.
        val wasBridged = bridging
        if (wasBridged) {
            bridgeSonioxCandidate?.closeAdmission()
            discardTakeThroughLane()
            finishRepairTelemetry()
        }
        // The captured PCM is discarded on cancel.
        teardown()
        if (wasBridged) {
            frameCoalescer?.discardAll()
            // Runs before the field is cleared on the next line, so the live candidate is reached.
            candidateCall(Unit) { it.cancel() }
            bridgeSonioxCandidate = null
            synchronized(lock) { btChunks.clear(); btTotalBytes = 0 }
            bridging = false
            activeIsBluetooth = false
            // The ffmpeg primary is claimed and stopped, and its drained audio is dropped.
            claimFfmpegPrimary()?.stopAndDrain()
        }
        _level.value = 0f
        // A cancelled take still emits its telemetry.
        emitTakeTelemetry()
    }
}
