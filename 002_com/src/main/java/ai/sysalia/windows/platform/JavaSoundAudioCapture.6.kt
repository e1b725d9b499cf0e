/*
 * Captures a take from a primary source and a Bluetooth source, journals owned PCM16 chunks
 * through a frame coalescer keyed by source id, and feeds a Soniox candidate. Bluetooth chunks
 * collect in btChunks under `lock` up to a byte cap. The mid-take dropout repair state lives under
 * `repairLane` and is gated by a lane token and a take disposition, so callbacks carrying an
 * earlier take's token do nothing. Repair is armed at most once per take over the backstop ring,
 * and its repaired blocks come back through publishRepairedBluetooth. Every candidate call is
 * wrapped so that a throw becomes a rejection.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import com.telrivio.core.BackstopRing
import com.telrivio.core.CaptureFrameCoalescer
import com.telrivio.core.CapturePcm16
import com.telrivio.core.CoalescedAppend
import com.telrivio.core.WaveformLevelNormalizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.sqrt

/**
 * targetRate is the rate that level sample counts are rescaled to before they reach the normalizer
 * and onBuffer.
 */
class JavaSoundAudioCapture(private val targetRate: Int) : AudioCapture {

    /**
     * With no coalescer, journaling reports not durable, while flush, close and the drained check
     * all report success.
     */
    @Volatile private var frameCoalescer: CaptureFrameCoalescer? = null
    @Volatile private var capturing = false
    private val lock = Any()
    /**
     * btChunks and btTotalBytes are read and written only under `lock`.
     */
    private val btChunks = ArrayList<ByteArray>()
    private var btTotalBytes = 0
    @Volatile private var primaryStartNanos: Long = 0L
    @Volatile private var btStartNanos: Long = 0L
    @Volatile private var cutoverNanos: Long = 0L
    @Volatile private var bridgeFallbackSignaled = false
    @Volatile private var ffPrimary: BridgePrimaryCapture? = null
    @Volatile private var ffPrimarySettled = false
    @Volatile private var ffmpegGateMillis: Int? = null

    // Every call into the Soniox candidate is guarded: a throw is logged and the candidate rejected.
    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    // --- Mid-take dropout repair seams ------------------------------------------------------
    // The repair state below is guarded by `repairLane`; none of it is `@Volatile`.
    private val repairLane = Any()
    /**
     * Callbacks capture the token that was current when they were created; any mismatch marks them
     * as stale.
     */
    private var laneToken = 0
    /**
     * Only LIVE lets backstop feeding and the Bluetooth fallback proceed.
     */
    private var laneDisposition: TakeDisposition = TakeDisposition.LIVE
    private var bridgeRepair: WindowsBridgeDropoutRepair? = null
    private var backstopRing: BackstopRing? = null
    private var backstopTap: WindowsBackstopTap? = null
    private lateinit var repairWatchdog: WindowsRepairWatchdog
    private lateinit var qaHole: WindowsQaHoleInjector
    private var anchorCarryKey: String? = null
    private lateinit var levelNormalizer: WaveformLevelNormalizer
    private lateinit var _level: MutableStateFlow<Float>
    @Volatile var onDeviceFallback: (() -> Unit)? = null

    private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }

    /**
     * Returns true for any append outcome except REJECTED. A false result makes
     * publishRepairedBluetooth reject the candidate instead of sending it audio.
     */
    private fun journalCoalesced(sourceId: String, sampleRate: Int, owned: ByteArray): Boolean {
        val coalescer = frameCoalescer ?: return false
        return coalescer.append(sourceId, sampleRate, owned) != CoalescedAppend.REJECTED
    }

    private fun flushCoalesced(sourceId: String): Boolean =
        frameCoalescer?.flush(sourceId) ?: true

    /**
     * Every id is closed even after one fails to drain, and the result is false if any of them
     * failed.
     */
    private fun closeCoalesced(vararg sourceIds: String): Boolean {
        val coalescer = frameCoalescer ?: return true
        var drained = true
        for (sourceId in sourceIds) {
            if (!coalescer.close(sourceId)) drained = false
        }
        return drained
    }

    override fun rawFrameCoalescingDrained(): Boolean =
        frameCoalescer?.isFullyDrained() ?: true

    internal fun bufferedCoalescedBytesForTest(sourceId: String): Int =
        frameCoalescer?.bufferedBytes(sourceId) ?: 0

    private fun rmsOf(samples: FloatArray): Float {
        var sum = 0f
        for (s in samples) sum += s * s
        return sqrt(sum / samples.size)
    }

    /**
     * Normalizes [rms] into the level flow and reports the raw rms to [onBuffer] with the
     * sample count rescaled to [targetRate].
     */
    private fun emitLevelAndWatchdog(rms: Float, sampleCount: Int, rate: Int) {
        // Example: 480 samples at 48000 Hz with a targetRate of 16000 gives 160. The Long product
        // avoids Int overflow, and the floor of 1 keeps tiny buffers counted, so 2 samples at 48
        // kHz give 1 rather than 0.
        val equivCount = ((sampleCount.toLong() * targetRate) / rate).toInt().coerceAtLeast(1)
        _level.value = levelNormalizer.normalize(rms, equivCount)
        onBuffer?.invoke(rms, equivCount)
    }

    private fun signalBridgeFallback(token: Int) {
        synchronized(repairLane) {
            // A stale token or a take that is no longer LIVE returns without any effect.
            if (token != laneToken || laneDisposition != TakeDisposition.LIVE) return
            // The flag makes the fallback fire at most once while it stays set.
            if (!capturing || bridgeFallbackSignaled) return
            bridgeFallbackSignaled = true
            // If abandon throws, the candidate is rejected instead.
            bridgeSonioxCandidate?.let { candidate ->
                runCatching { candidate.abandon() }.onFailure { e ->
                    Log.w("audio", "bridge: Soniox candidate threw (${e::class.simpleName ?: "unknown"})")
                    runCatching { candidate.reject("candidate_threw") }
                }
            }
            Log.i("audio", "bridge: Bluetooth never delivered audio — staying on the primary mic")
            // The fallback callback runs while `repairLane` is still held.
            onDeviceFallback?.invoke()
        }
    }

    private fun signalSingleSourceReady() {
        val sink = canonicalSink ?: return
        try {
            // A false from ready(false) invalidates the sink. A throw from either call invalidates
            // it with a different reason.
            if (!sink.ready(false)) {
                sink.invalidate("capture_ready_rejected")
            }
        } catch (e: Throwable) {
            Log.w("audio", "bridge: single-source Soniox readiness failed (${e::class.simpleName ?: "unknown"})")
            runCatching { sink.invalidate("capture_ready_failed") }
        }
    }

    private fun feedBackstop(token: Int, pcm16Le: ByteArray, arrivalNanos: Long) {
        synchronized(repairLane) {
            // Audio that reaches the backstop tap after the take settles, is discarded, or has
            // moved to a new token is dropped.
            if (token != laneToken || laneDisposition != TakeDisposition.LIVE) return
            backstopTap?.accept(pcm16Le, arrivalNanos)
        }
    }

    /** Test seam: the backstop ring. */
    internal fun backstopRingForTest(): BackstopRing? = synchronized(repairLane) { backstopRing }

    /** Test seam: the armed dropout repair, if any. */
    internal fun bridgeRepairForTest(): WindowsBridgeDropoutRepair? =
        synchronized(repairLane) { bridgeRepair }

    /** Test seam: whether the ffprimary capture has settled. */
    internal fun ffPrimarySettledForTest(): Boolean = ffPrimarySettled

    /** Test seam: the ffmpeg gate, in milliseconds. */
    internal fun ffmpegGateMillisForTest(): Int? = ffmpegGateMillis

    /**
     * Arms the dropout repair once per take. Refusals are logged as hints; a failed build is
     * logged as a warning.
     */
    private fun armBridgeRepairLocked(token: Int, btRate: Int, btMaxBytes: Int) {
        // The early return keeps the repair to one per take. A missing ring, a missing ffPrimary,
        // or a rate below 16 kHz leaves it unarmed.
        if (bridgeRepair != null) return
        val ring = backstopRing ?: return
        if (ffPrimary == null) {
            Log.i("audio", "bridge: dropout repair inactive — no ffprimary backstop")
            return
        }
        if (btRate < 16_000) {
            Log.i("audio", "bridge: dropout repair inactive — Bluetooth rate ${btRate}Hz below 16kHz")
            return
        }
        // The seed comes from the process-wide carry under a rate-derived key, and the key is kept
        // in anchorCarryKey.
        val key = anchorCarryKeyFor(btRate)
        anchorCarryKey = key
        val seed = PROCESS_ANCHOR_CARRY.seed(key)
        Log.i("audio", "bridge: carry_seed=${seed.outcome.name.lowercase()} entries=${seed.entryCount}")
        val repair = try {
            buildBridgeRepair(token, btRate, btMaxBytes, ring, seed, key)
        } catch (e: Throwable) {
            Log.w("audio", "bridge: dropout repair unavailable (${e::class.simpleName ?: "unknown"})")
            return
        }
        bridgeRepair = repair
        // The repair is non-null at this point, so the tap always gets a sink that forwards
        // envelopes to it.
        backstopTap?.setEnvelopeSink(repair?.let { r ->
            { samples: FloatArray, startNanos: Long, epoch: Int ->
                r.acceptEnvelope(samples, startNanos, epoch)
            }
        })
        // The QA hole is armed only once a repair was actually built.
        qaHole.armAtCutover(btRate)
    }

    /**
     * bluetoothStartSample example: a cutover 250 ms after the primary start gives 250,000,000 ×
     * 16,000 / 1,000,000,000 = 4000 samples. A cutover before the primary start clamps to 0.
     * Repaired frames ignore their second argument and are published at btRate.
     */
    private fun buildBridgeRepair(
        token: Int,
        btRate: Int,
        btMaxBytes: Int,
        ring: BackstopRing,
        seed: WindowsAnchorCarry.SeedResult,
        key: String?,
    ): WindowsBridgeDropoutRepair =
        WindowsBridgeDropoutRepair(
            ring = ring,
            parakeetRate = btRate,
            primaryStartNanos = primaryStartNanos,
            token = token,
            emitRepairedFrame = { block, _ -> publishRepairedBluetooth(block, btRate, btMaxBytes) },
            // Offset of the cutover from the primary's start, in 16 kHz samples.
            bluetoothStartSample = ((cutoverNanos - primaryStartNanos) * 16_000 / 1_000_000_000L).coerceAtLeast(0L),
            carrySeed = seed.offsetSamples,
            carryKeyed = key != null,
            onDiagnostic = { line -> Log.i("audio", line) },
            verdictMinOverlapMillis = ffmpegGateMillis,
        )

    /** Drops the dropout repair for the rest of the take and rejects the Soniox candidate. */
    private fun abandonRepairLocked(cause: Throwable) {
        // The repair is cleared, the envelope sink is detached and the watchdog is cancelled.
        // After this, later envelopes and watchdog activity no longer reach the abandoned repair.
        bridgeRepair = null
        backstopTap?.setEnvelopeSink(null)
        repairWatchdog.cancel()
        Log.w("audio", "bridge: dropout repair abandoned mid-take (${cause::class.simpleName ?: "unknown"})")
        bridgeSonioxCandidate?.let { candidate ->
            runCatching { candidate.reject("dropout_repair_threw") }.onFailure { e ->
                Log.w("audio", "bridge: Soniox candidate threw (${e::class.simpleName ?: "unknown"})")
                runCatching { candidate.reject("candidate_threw") }
            }
        }
    }

    /**
     * One repaired Bluetooth block: journals it (capped at [btMaxBytes]) and hands it to the
     * Soniox candidate, without touching the level or [onBuffer].
     */
    private fun publishRepairedBluetooth(block: FloatArray, btRate: Int, btMaxBytes: Int) {
        // Empty blocks are ignored, so they never count toward the byte cap.
        if (block.isEmpty()) return
        val owned = CapturePcm16.encode(block)
        // Decoding the encoded bytes hands the candidate exactly the quantised samples that were
        // journaled.
        val canonical = AudioConversions.pcm16LeToFloat(owned)
        var accepted = false
        synchronized(lock) {
            // The cap is checked before adding, so one chunk may overshoot it. With a cap of 100
            // and 90 bytes held, a 40-byte chunk is accepted for a total of 130, and every later
            // chunk is refused.
            if (btTotalBytes < btMaxBytes) {
                btChunks.add(owned)
                btTotalBytes += owned.size
                accepted = true
            }
        }
        // A block refused by the cap is neither journaled nor sent to the candidate.
        if (!accepted) return
        val durable = journalCoalesced("bluetooth", btRate, owned)
        bridgeSonioxCandidate?.let { candidate ->
            runCatching {
                // Only audio the coalescer accepted goes to the candidate, stamped with
                // btStartNanos. Otherwise the candidate is rejected.
                if (durable) {
                    candidate.bluetooth(canonical, btRate, btStartNanos)
                } else {
                    candidate.reject("durability_rejected_bluetooth")
                }
            }.onFailure { e ->
                Log.w("audio", "bridge: Soniox candidate threw (${e::class.simpleName ?: "unknown"})")
                runCatching { candidate.reject("candidate_threw") }
            }
        }
    }

    companion object {
        /**
         * A single carry is shared by every instance in the process, so seeds persist across takes
         * and captures.
         */
        private val PROCESS_ANCHOR_CARRY = WindowsAnchorCarry()
    }
}
