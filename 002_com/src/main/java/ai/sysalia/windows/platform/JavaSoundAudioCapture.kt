/*
 * Runs one microphone capture at a time through Java Sound, turning a device line into a take that
 * is also resampled to a canonical rate. A caller first calls prepareTake to freeze a plan, then
 * passes that same plan to start(plan); start() does both steps at once. start hands the frozen
 * plan to a bridged path or a single-source path, and the single-source path opens the best line,
 * sets up the canonical resampler and launches a daemon capture thread. State is split across
 * three monitors: `lock` for plans, canonical history and chunks, `repairLane` for take ownership,
 * and `primaryPublicationLock` for the publication token.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicBridgePlan
import ai.sysalia.windows.settings.MicDevices
import ai.sysalia.windows.util.Log
import com.telrivio.core.BackstopRing
import com.telrivio.core.CaptureFrameCoalescer
import com.telrivio.core.WaveformLevelNormalizer
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// One live Java Sound capture. The device line runs at whatever rate it opened with; the canonical
// stream is resampled to targetRate.
class JavaSoundAudioCapture private constructor(
    private val targetRate: Int = 16000,
    // key of the microphone to capture from ("" = the Windows default device). A supplier, not a
    // value: every take reads it again in prepareTake.
    private val deviceKey: () -> String = { "" },
    private val lineAccess: JavaSoundLineAccess,
    // asked per take for the bridge plan covering the key; null means a single-source take.
    private val bridgePlanForKey: (String) -> MicBridgePlan?,
    private val bridgePrimaryFactory: BridgePrimaryCaptureFactory,
    private val bridgeBtTimeoutMs: Long,
) : AudioCapture {

    // Wires the production collaborators: system line access, the bridge plans from MicDevices,
    // the system bridge-primary factory and BRIDGE_BT_TIMEOUT_MS as the Bluetooth timeout.
    constructor(targetRate: Int = 16000, deviceKey: () -> String = { "" }) : this(
        targetRate,
        deviceKey,
        SystemJavaSoundLineAccess,
        MicDevices::bridgePlanForKey,
        SystemBridgePrimaryCaptureFactory,
        BRIDGE_BT_TIMEOUT_MS,
    )

    // Only LIVE lets commitToTake and takeIsLive succeed. startSingle marks its take DISCARDED.
    private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }

    @Volatile override var canonicalSink: CanonicalCaptureSink? = null

    // Canonical (targetRate) history of this capture, assembled under `lock`.
    private val canonicalBlocks = ArrayList<FloatArray>()
    // Built per take only when a canonical sink is attached at start, converting captureRate to
    // targetRate. It stays null otherwise.
    private var canonicalResampler: StreamingLinearResampler? = null

    // Timebase of the canonical stream; guarded by `lock`. canonicalValid is set per take from
    // whether a canonical sink is attached.
    private var canonicalEpochNanos: Long = 0L
    // Reset to zero at every single-source start, under `lock`.
    private var canonicalEmittedSamples: Long = 0L

    // Taken once per take from whether canonicalSink was non-null. Attaching a sink mid-take does
    // not change it.
    @Volatile private var canonicalValid: Boolean = false

    private val repairWatchdog: WindowsRepairWatchdog = WindowsRepairWatchdog()
    private var backstopRing: BackstopRing? = null
    private var backstopTap: WindowsBackstopTap? = null

    // Repair-lane ownership of the current take; guarded by `repairLane`.
    private var laneToken: Int = -1
    // Starts DISCARDED, and startSingle resets it to DISCARDED for the new token.
    private var laneDisposition: TakeDisposition = TakeDisposition.DISCARDED
    private var settledBluetoothPcm: ByteArray? = null
    private var bridgeRepair: WindowsBridgeDropoutRepair? = null

    private var qaHole: WindowsQaHoleInjector = WindowsQaHoleInjector()
    private val repairLane = Any()

    // Bumped on every start; identifies the current take.
    @Volatile private var takeToken: Int = 0

    @Volatile private var primaryGen: Int = 0

    @Volatile private var primaryReopened: Boolean = false
    @Volatile private var bridgePrimaryInfo: javax.sound.sampled.Mixer.Info? = null
    @Volatile private var bridgeBluetoothInfo: Mixer.Info? = null

    @Volatile private var primaryStarveWarned: Boolean = false

    @Volatile private var ffPrimary: BridgePrimaryCapture? = null

    @Volatile private var ffPrimarySettled: Boolean = false

    @Volatile private var ffmpegGateMillis: Int? = null

    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    // Sequence number of the most recently prepared start plan.
    private var planSequence: Long = 0

    // The pending plan and its inputs. Each prepareTake replaces it, and start takes it exactly
    // once.
    private var prepared: Prepared? = null
    private var singleSourceId: String = SOURCE_MAIN
    private var singleSourceSequence: Long = 0

    @Volatile private var bridging = false
    @Volatile private var bridgePrimarySourceId: String = SOURCE_MAIN
    private var bridgePrimarySequence: Long = 0
    private var bridgeCutSequence: Long = 0

    @Volatile private var frameCoalescer: CaptureFrameCoalescer? = null

    @Volatile override var durabilitySink: CaptureDurabilitySink? = null
    @Volatile override var onFirstFrame: (() -> Unit)? = null
    @Volatile override var engageTelemetry: WindowsEngageTakeTelemetry? = null

    // Telemetry frozen for the running take at start.
    @Volatile private var takeTelemetry: WindowsEngageTakeTelemetry? = null

    // Cleared at the top of every start so each take can report its first frame again.
    private val firstFrameDelivered = AtomicBoolean(false)
    private val levelNormalizer = WaveformLevelNormalizer()
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()
    // Guards planSequence, prepared, the canonical timebase, the resampler and `chunks`.
    private val lock = Any()
    private val primaryPublicationLock = Any()
    private var primaryPublicationToken: Int = -1
    private val chunks = ArrayList<ByteArray>()
    private val btChunks = ArrayList<ByteArray>()
    private var btThread: Thread? = null
    private var btLine: TargetDataLine? = null
    private var btTotalBytes = 0
    @Volatile private var btCaptureRate: Int = targetRate
    private val feedLock = Any()
    @Volatile private var activeIsBluetooth = false
    @Volatile private var primaryStartNanos: Long = 0L
    @Volatile private var btStartNanos: Long = 0L
    @Volatile private var cutoverNanos: Long = 0L
    @Volatile private var btDeliveredRealAudio = false
    @Volatile private var bridgeFallbackSignaled = false
    private var anchorCarryKey: String? = null
    private var regionSwitchLogged = false
    private var line: TargetDataLine? = null
    @Volatile private var captureRate: Int = targetRate      // actual device rate for the current take
    private var totalBytes = 0
    // Set only after the line has opened and started. While it is true, start returns at once
    // without touching the pending plan.
    @Volatile private var capturing = false
    private var thread: Thread? = null

    @Volatile override var onBuffer: ((Float, Int) -> Unit)? = null
    @Volatile override var onDeviceFallback: (() -> Unit)? = null
    @Volatile private var onDefaultDevice = false
    @Volatile private var hasTriedFallback = false

    // Runs body under the repair lane only while `token` still owns a live take; otherwise yields absent.
    private inline fun <T> commitToTake(token: Int, absent: T, body: () -> T): T =
        synchronized(repairLane) {
            // For example, with laneToken 3 and LIVE, a caller holding token 3 runs body, while a
            // stale token 2 gets `absent`.
            if (token == laneToken && laneDisposition == TakeDisposition.LIVE) body() else absent
        }

    // Same ownership test as commitToTake, but returns only the boolean.
    private fun takeIsLive(token: Int): Boolean = synchronized(repairLane) {
        token == laneToken && laneDisposition == TakeDisposition.LIVE
    }

    // The device key and bridge plan are read fresh each call. The first call yields sequence 1,
    // SINGLE_SOURCE when no bridge plan exists. A second call before start replaces the first, so
    // only the latest plan can start.
    override fun prepareTake(): CaptureStartPlan = synchronized(lock) {
        val key = deviceKey()
        val bridge = bridgePlanForKey(key)
        planSequence += 1L
        val plan = CaptureStartPlan(
            planSequence,
            if (bridge == null) CaptureTopology.SINGLE_SOURCE else CaptureTopology.D187B_BRIDGE,
        )
        prepared = Prepared(plan, key, bridge)
        plan
    }

    override fun start() {
        start(prepareTake())
    }

    // The capturing check runs before takeToken is bumped, so a redundant start leaves the token
    // and the prepared plan unchanged.
    override fun start(plan: CaptureStartPlan) {
        if (capturing) return
        firstFrameDelivered.set(false)
        takeToken++
        // The prepared plan is consumed exactly once and must match the caller's plan.
        val frozen = synchronized(lock) {
            val value = prepared
            prepared = null
            // prepared is cleared before the check, so a mismatched or stale plan throws
            // IllegalArgumentException and also discards the pending plan. The caller must prepare
            // again.
            require(value != null && value.public == plan) { "capture start plan is stale or mismatched" }
            value
        }
        val key = frozen.key
        val tele = engageTelemetry
        // Snapshot for the running take, so replacing engageTelemetry mid-take does not redirect
        // its events.
        takeTelemetry = tele
        tele?.recordTopology(
            if (frozen.bridge == null) WindowsEngageTakeTelemetry.Topology.SINGLE_SOURCE
            else WindowsEngageTakeTelemetry.Topology.BRIDGE
        )
        val bridge = frozen.bridge
        if (bridge != null) {
            startBridged(bridge, tele)
        } else {
            startSingle(key, tele)
        }
    }

    private fun startSingle(key: String, tele: WindowsEngageTakeTelemetry?) {
        // Clears bridge-only state that a previous bridged take may have left behind.
        bridging = false
        frameCoalescer = null
        // Claims the repair lane for this take's token, drops any settled Bluetooth audio and
        // bridge repair, and cancels the watchdog.
        synchronized(repairLane) {
            laneToken = takeToken
            laneDisposition = TakeDisposition.DISCARDED
            settledBluetoothPcm = null
            bridgeRepair = null
            repairWatchdog.cancel()
        }
        synchronized(primaryPublicationLock) {
            // -1 means no take currently owns primary publication.
            primaryPublicationToken = -1
        }
        val mixerInfo = lineAccess.mixerInfoForKey(key)
        // A null result means no candidate rate opened, and the message lists every rate tried.
        val (opened, format) = lineAccess.openBestLine(mixerInfo)
            ?: throw IllegalStateException(
                "no usable microphone line (tried ${JAVA_SOUND_CANDIDATE_RATES.joinToString()} Hz)"
            )
        // Taken from the format that actually opened. For example, 48000 Hz feeds a 48000 to 16000
        // resampler.
        captureRate = format.sampleRate.toInt()
        // The block resets canonical history and returns whether no specific mixer was found,
        // which marks the take as running on the default device.
        onDefaultDevice = synchronized(lock) {
            canonicalBlocks.clear()
            canonicalValid = canonicalSink != null
            canonicalResampler = if (canonicalValid) StreamingLinearResampler(captureRate, targetRate) else null
            canonicalEmittedSamples = 0L
            mixerInfo == null
        }
        hasTriedFallback = false
        Log.i(
            "audio",
            "start: device=${if (key.isEmpty()) "default" else "selected"} captureRate=${captureRate}Hz -> ${targetRate}Hz"
        )
        // On failure the line is closed and the error rethrown. capturing stays false so a later
        // start can retry, but the token bump and the consumed plan stand.
        try {
            opened.open(format)
            opened.start()
        } catch (t: Throwable) {
            runCatching { opened.close() }
            Log.w("audio", "open/start failed: ${t.message}")
            throw t
        }
        synchronized(lock) {
            // The canonical epoch is stamped only after the line is running, so it does not
            // include open latency.
            canonicalEpochNanos = System.nanoTime()
            chunks.clear()
            totalBytes = 0
        }
        tele?.markPrimaryOpen(System.nanoTime())
        singleSourceId = SOURCE_MAIN
        singleSourceSequence = 0L
        line = opened
        // Set before the thread starts, so the loop sees capturing as true from its first pass.
        capturing = true
        // A daemon thread, so an unfinished capture does not keep the JVM alive.
        thread = Thread({ captureLoop(opened) }, "sysalia-audio-capture").apply {
            isDaemon = true
            start()
        }
    }

    companion object {
        private const val SOURCE_MAIN = "main"
        private const val SOURCE_JAVA_PRIMARY = "java_primary"
        private const val SOURCE_FALLBACK = "fallback"
        private const val SOURCE_FFMPEG = "ffmpeg"
        private const val SOURCE_BLUETOOTH = "bluetooth"
        private const val SOURCE_BRIDGE_PRIMARY = "bridge_primary"
        private const val SOURCE_BRIDGE_CUT = "bridge_cut"
        private const val THREAD_JOIN_MS = 500L
        private const val MAX_CAPTURE_SECONDS = 1500
        private const val FALLBACK_SILENCE_RMS = 0.01f
        private const val FALLBACK_SILENT_BUFFERS = 40
        private const val BRIDGE_REAL_AUDIO_RMS = 0.01f
        /**
         * Default Bluetooth timeout passed by the public constructor.
         */
        private const val BRIDGE_BT_TIMEOUT_MS = 4000L
        private const val PRIMARY_STALL_MS = 300L
        private const val BT_OPEN_GATE_TIMEOUT_MS = 2500L

        /**
         * A single instance held in the companion object and shared by every capture in the
         * process.
         */
        private val PROCESS_ANCHOR_CARRY = WindowsAnchorCarry()
    }
}
