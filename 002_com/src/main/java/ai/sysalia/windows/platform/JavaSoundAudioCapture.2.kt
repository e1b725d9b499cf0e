/*
 * Runs the bridged capture mode: it opens a primary line named by a MicBridgePlan and falls back
 * to single-line capture if that line cannot be found, opened or started. Once the line runs, it
 * resets the per-take state in a fixed order, each group under its own lock. It may build a
 * candidate whose outputs write recovery audio into the durability journal under named sources and
 * splice it into "main". It then starts a primary reader thread, an ffmpeg spawn thread and a
 * Bluetooth reader thread. Each thread gets a snapshot of takeToken so that work from an older
 * take can be told apart from the current one.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicBridgePlan
import ai.sysalia.windows.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.telrivio.core.BackstopRing
import com.telrivio.core.CaptureFrameCoalescer
import com.telrivio.core.CapturePcm16
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

/**
 * targetRate is the rate for every journaled recovery block and for the "ffmpeg" and "main"
 * coalescer sources, while the primary source registers at the rate the line actually opened at.
 * deviceKey is read again on each fallback.
 */
@StabilityInferred(parameters = 0)
class JavaSoundAudioCapture(
    private val targetRate: Int,
    private val deviceKey: () -> String,
    private val lineAccess: JavaSoundLineAccess,
    private val bridgePrimaryFactory: BridgePrimaryCaptureFactory
) : AudioCapture {

    /**
     * startBridged resets the resampler, blocks, emitted count and validity flag together under
     * lock. Blocks are added only by the candidate's audio() after the sink accepts them, and are
     * cleared by invalidate().
     */
    private var canonicalResampler: StreamingLinearResampler? = null
    private val canonicalBlocks: ArrayList<FloatArray> = ArrayList()
    private var canonicalEmittedSamples: Long = 0L
    @Volatile private var canonicalValid: Boolean = false
    /**
     * Set to "java_primary" when a candidate exists and to "main" otherwise; this id is registered
     * at captureRate.
     */
    @Volatile private var bridgePrimarySourceId: String = ""
    /**
     * Each recoveryPrime call takes the current value and then increments it, even when the
     * journal write is later rejected; two primes use sequences 0 and 1. Reset to 0 on every
     * bridged start.
     */
    private var bridgePrimarySequence: Long = 0L
    /**
     * Same scheme as bridgePrimarySequence, but only recoveryReplace advances it.
     */
    private var bridgeCutSequence: Long = 0L
    @Volatile private var frameCoalescer: CaptureFrameCoalescer? = null

    @Volatile private var capturing: Boolean = false
    private var line: TargetDataLine? = null
    private var thread: Thread? = null
    /**
     * Guards chunks, totalBytes, btChunks, btTotalBytes and the canonical fields.
     */
    private val lock: Any = Any()
    private val primaryPublicationLock: Any = Any()
    private val chunks: ArrayList<ByteArray> = ArrayList()
    private var totalBytes: Int = 0
    /** Sample rate the primary line actually opened at. */
    @Volatile private var captureRate: Int = 0

    /**
     * Set to true before the Bluetooth thread starts, so that thread sees the armed state.
     */
    @Volatile private var bridging: Boolean = false
    /** Bluetooth reader thread. */
    private var btThread: Thread? = null
    private val btChunks: ArrayList<ByteArray> = ArrayList()
    private var btTotalBytes: Int = 0
    @Volatile private var activeIsBluetooth: Boolean = false
    @Volatile private var primaryStartNanos: Long = 0L
    @Volatile private var btStartNanos: Long = 0L
    @Volatile private var cutoverNanos: Long = 0L
    @Volatile private var btDeliveredRealAudio: Boolean = false
    @Volatile private var bridgeFallbackSignaled: Boolean = false

    // ---- bridged-take generation gates ------------------------------------
    // Written on the starting thread and read by the capture threads.
    @Volatile private var takeToken: Int = 0
    /**
     * Incremented on each bridged start, and the primary loop receives the new value; a start that
     * finds 3 passes 4.
     */
    @Volatile private var primaryGen: Int = 0
    @Volatile private var primaryReopened: Boolean = false

    @Volatile private var bridgePrimaryInfo: Mixer.Info? = null
    @Volatile private var primaryStarveWarned: Boolean = false

    /** ffmpeg primary capture adopted for the current take. */
    @Volatile private var ffPrimary: BridgePrimaryCapture? = null

    /** True once this take's ffmpeg primary spawn attempt has finished. */
    @Volatile private var ffPrimarySettled: Boolean = false

    @Volatile private var ffmpegGateMillis: Int? = null

    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    // ---- repair lane state, guarded by [repairLane] -----------------------
    private val repairLane: Any = Any()
    /**
     * Copied from takeToken when a take starts. The ffmpeg spawn thread compares its own token
     * with this value before adopting a handle or marking the spawn settled.
     */
    private var laneToken: Int = 0
    private var laneDisposition: TakeDisposition = TakeDisposition.LIVE
    private var settledBluetoothPcm: ByteArray? = null
    private var bridgeRepair: WindowsBridgeDropoutRepair? = null
    private var backstopRing: BackstopRing? = null
    private var backstopTap: WindowsBackstopTap? = null
    private val repairWatchdog = WindowsRepairWatchdog()
    private var qaHole = WindowsQaHoleInjector()

    private var primaryPublicationToken: Int = 0

    @Volatile private var bridgeBluetoothInfo: Mixer.Info? = null

    private var anchorCarryKey: String? = null
    private var regionSwitchLogged: Boolean = false

    @Volatile private var onDefaultDevice: Boolean = false
    @Volatile private var hasTriedFallback: Boolean = false

    /**
     * Both the adoption check and the settled marking require LIVE, so any other value shuts out
     * stale spawn threads.
     */
    private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }

    /**
     * Tries the primary line first. Only after it is running does it reset state, publish flags
     * and start the threads, so a fallback leaves this take's bridged state untouched.
     */
    private fun startBridged(plan: MicBridgePlan, tele: WindowsEngageTakeTelemetry?) {
        tele?.recordRawDeviceKey(plan.bluetooth.name)
        // A null result means no usable primary line; single-line capture starts on the current
        // deviceKey() instead.
        val pair = lineAccess.openBestLine(plan.primary)
        if (pair == null) {
            Log.w("audio", "bridge: primary unavailable — single-line fallback")
            tele?.markBridgeFallbackToSingle()
            signalSingleSourceReady()
            startSingle(deviceKey(), tele)
            return
        }
        // The pair's elements are cast directly to the line and the format used to open it.
        val openedLine = pair.first as TargetDataLine
        val openedFormat = pair.second as AudioFormat
        try {
            openedLine.open(openedFormat)
            openedLine.start()
        } catch (t: Throwable) {
            // Closes the half-opened line before the fallback, so the failed device is released
            // before startSingle opens another.
            runCatching { openedLine.close() }
            Log.w("audio", "bridge: primary open/start failed (${t.message}) — single-line fallback")
            tele?.markBridgeFallbackToSingle()
            signalSingleSourceReady()
            startSingle(deviceKey(), tele)
            return
        }
        // Truncates the opened format's float rate, so 48000.0f becomes 48000.
        captureRate = openedFormat.sampleRate.toInt()
        primaryStartNanos = System.nanoTime()
        tele?.markPrimaryOpen(primaryStartNanos)

        synchronized(lock) {
            // Reset the canonical 16k state for this take.
            canonicalBlocks.clear()
            canonicalValid = false
            canonicalResampler = null
            canonicalEmittedSamples = 0L
            val sink = canonicalSink
            val durability = durabilitySink
            // A coalescer exists only when a durability sink is present, and it forwards frames to
            // that journal's audio().
            frameCoalescer = durability?.let { journal ->
                CaptureFrameCoalescer(journal::audio)
            }
            // The candidate is built only when both the canonical sink and the durability sink are
            // present; otherwise it is null.
            bridgeSonioxCandidate = if (sink != null && durability != null) {
                WindowsBluetoothSonioxCandidate(
                    captureRate,
                    primaryStartNanos,
                    object : WindowsBluetoothSonioxCandidate.Output {
                        // Start and append both encode the 16 kHz floats to PCM16 and journal them
                        // to "main" at targetRate.
                        override fun recoveryStart(samples16k: FloatArray): Boolean =
                            journalCoalesced("main", targetRate, CapturePcm16.encode(samples16k))

                        override fun recoveryAppend(samples16k: FloatArray): Boolean =
                            journalCoalesced("main", targetRate, CapturePcm16.encode(samples16k))

                        override fun recoveryPrime(samples16k: FloatArray):
                            WindowsBluetoothSonioxCandidate.RecoveryMutation {
                            // Pending coalesced "main" audio is flushed first so it lands before
                            // the splice; if the flush fails, nothing is written.
                            if (!flushCoalesced("main")) {
                                return WindowsBluetoothSonioxCandidate.RecoveryMutation.SOURCE_REJECTED
                            }
                            val encoded = CapturePcm16.encode(samples16k)
                            val sequence = bridgePrimarySequence
                            bridgePrimarySequence += 1
                            // A rejected journal write returns SOURCE_REJECTED, so the caller can
                            // tell a source failure from a splice failure.
                            if (!durability.audio("bridge_primary", sequence, targetRate, encoded)) {
                                return WindowsBluetoothSonioxCandidate.RecoveryMutation.SOURCE_REJECTED
                            }
                            // The splice takes the block's sample count for both lengths. A
                            // successful splice is reported as COMMITTED and a refused one as
                            // SPLICE_REJECTED.
                            return if (
                                durability.trySplice(
                                    "main",
                                    "bridge_primary",
                                    samples16k.size,
                                    "bridge_primary",
                                    samples16k.size
                                )
                            ) {
                                WindowsBluetoothSonioxCandidate.RecoveryMutation.COMMITTED
                            } else {
                                WindowsBluetoothSonioxCandidate.RecoveryMutation.SPLICE_REJECTED
                            }
                        }

                        // Follows the same flush, write and splice steps as recoveryPrime, but
                        // uses the "bridge_cut" source and its own sequence counter.
                        override fun recoveryReplace(samples16k: FloatArray):
                            WindowsBluetoothSonioxCandidate.RecoveryMutation {
                            if (!flushCoalesced("main")) {
                                return WindowsBluetoothSonioxCandidate.RecoveryMutation.SOURCE_REJECTED
                            }
                            val encoded = CapturePcm16.encode(samples16k)
                            val sequence = bridgeCutSequence
                            bridgeCutSequence += 1
                            if (!durability.audio("bridge_cut", sequence, targetRate, encoded)) {
                                return WindowsBluetoothSonioxCandidate.RecoveryMutation.SOURCE_REJECTED
                            }
                            return if (
                                durability.trySplice(
                                    "main",
                                    "bridge_cut",
                                    samples16k.size,
                                    "bridge_cut",
                                    samples16k.size
                                )
                            ) {
                                WindowsBluetoothSonioxCandidate.RecoveryMutation.COMMITTED
                            } else {
                                WindowsBluetoothSonioxCandidate.RecoveryMutation.SPLICE_REJECTED
                            }
                        }

                        // Delegates readiness to the canonical sink, always passing true.
                        override fun ready(): Boolean = sink.ready(true)
                        override fun audio(
                            samples16k: FloatArray,
                            captureStartNanos: Long
                        ): Boolean {
                            // A block is kept only when the sink accepts it. It is stored as a
                            // copy, so later changes to the caller's array do not alter
                            // canonicalBlocks.
                            val accepted = sink.audio(samples16k, captureStartNanos)
                            if (accepted) {
                                synchronized(lock) { canonicalBlocks.add(samples16k.copyOf()) }
                            }
                            return accepted
                        }

                        // Clears the canonical state under lock first, then forwards the
                        // revocation to the sink outside the lock.
                        override fun invalidate(reason: String) {
                            Log.w("audio", "bridge: Soniox candidate revoked ($reason)")
                            synchronized(lock) {
                                canonicalValid = false
                                canonicalBlocks.clear()
                            }
                            sink.invalidate(reason)
                        }
                    }
                )
            } else {
                null
            }
            bridgePrimarySourceId = if (bridgeSonioxCandidate != null) "java_primary" else "main"
            // With a 48000 Hz line and a 16000 targetRate, the primary source registers at 48000,
            // "ffmpeg" at 16000, and "main" at 16000 only when a candidate exists.
            frameCoalescer?.apply {
                register(bridgePrimarySourceId, captureRate)
                register("ffmpeg", targetRate)
                if (bridgeSonioxCandidate != null) register("main", targetRate)
            }
        }

        // Both flags are set on every bridged start that gets this far.
        onDefaultDevice = true
        hasTriedFallback = true

        // Publish the armed state before the Bluetooth thread starts.
        bridging = true
        activeIsBluetooth = false
        btDeliveredRealAudio = false
        bridgeFallbackSignaled = false
        btStartNanos = 0L
        cutoverNanos = 0L
        bridgePrimaryInfo = plan.primary
        bridgeBluetoothInfo = plan.bluetooth
        primaryReopened = false
        primaryStarveWarned = false
        // The snapshot taken next is the generation that this take's primary loop owns.
        primaryGen++
        val gen = primaryGen
        // The primary and Bluetooth buffers are emptied together under one lock, so no reader sees
        // one list cleared and the other not.
        synchronized(lock) { chunks.clear(); totalBytes = 0; btChunks.clear(); btTotalBytes = 0 }
        // The repair lane is bound to the current takeToken and set to LIVE before any thread can
        // check it.
        synchronized(repairLane) {
            laneToken = takeToken
            laneDisposition = TakeDisposition.LIVE
            settledBluetoothPcm = null
            bridgeRepair = null
            backstopRing = BackstopRing()
            backstopTap = WindowsBackstopTap(backstopRing!!)        // fresh ring and tap per take
            anchorCarryKey = null
            regionSwitchLogged = false
            qaHole = WindowsQaHoleInjector()
            // Cancels any watchdog still pending from an earlier take.
            repairWatchdog.cancel()
        }
        synchronized(primaryPublicationLock) { primaryPublicationToken = takeToken }
        // Both sequence counters restart at 0 for each take.
        bridgePrimarySequence = 0L
        bridgeCutSequence = 0L
        line = openedLine
        // capturing must be true before the spawn thread runs, because its adoption check requires
        // it.
        capturing = true
        Log.i("audio", "bridge: armed on primary (${captureRate}Hz), opening Bluetooth")

        // The primary loop gets the line, the generation and the token as values, not the live
        // fields.
        thread = Thread({ bridgedPrimaryLoop(openedLine, gen, takeToken) }, "dictation-audio-capture")
            .apply { isDaemon = true }.also { it.start() }
        // Drain any ffmpeg primary left from an earlier take before spawning this take's.
        ffPrimary?.stopAndDrain()
        ffPrimary = null
        ffPrimarySettled = false
        ffmpegGateMillis = null
        // The spawn thread keeps this snapshot to compare against laneToken later.
        val ffToken = takeToken
        Thread({
            try {
                // Each frame reaches the callback helper together with ffToken, so the handler
                // receives the token of the take that spawned it.
                val opened = bridgePrimaryFactory.start(plan.primary.name, 1500) { token, bytes, anchorNanos ->
                    startBridgedLambdaCallback(this, ffToken, token, bytes, anchorNanos)
                }
                // Returning here still runs the finally block, so a failed spawn is marked settled
                // as well.
                if (opened == null) return@Thread
                // Adopt the handle only while this take is still live;
                // otherwise drain it so it is never stranded.
                val adopted = synchronized(repairLane) {
                    // The handle is adopted only if the take is unchanged, still LIVE and still
                    // capturing.
                    if (ffToken == laneToken && laneDisposition == TakeDisposition.LIVE && capturing) {
                        ffPrimary = opened
                        true
                    } else {
                        false
                    }
                }
                if (!adopted) opened.stopAndDrain()
            } finally {
                // Mark the spawn settled on every exit while this take is still live.
                synchronized(repairLane) {
                    // A spawn thread left over from an older take cannot mark a newer take's spawn
                    // as settled.
                    if (ffToken == laneToken && laneDisposition == TakeDisposition.LIVE) {
                        ffPrimarySettled = true
                    }
                }
            }
        }, "dictation-audio-ffprimary-spawn").apply { isDaemon = true }.start()
        // The Bluetooth loop receives the plan's Bluetooth mixer, the current token and the
        // telemetry.
        btThread = Thread({ bridgedBluetoothLoop(plan.bluetooth, takeToken, tele) }, "dictation-audio-bt")
            .apply { isDaemon = true }.also { it.start() }
    }

}
