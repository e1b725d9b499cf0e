/*
 * Runs one microphone capture at a time through Java Sound, turning a device line into a take that
 * is also resampled to a canonical rate. A caller first calls prepareTake to freeze a plan, then
 * passes that same plan to start(plan); start() does both steps at once. start hands the frozen
 * plan to a bridged path or a single-source path, and the single-source path opens the best line,
 * sets up the canonical resampler and launches a daemon capture thread. State is split across
 * three monitors: `lock` for plans, canonical history and chunks, `repairLane` for take ownership,
 * and `primaryPublicationLock` for the publication token.
 *
 * Bridged capture mode: it opens a primary line named by a MicBridgePlan and falls back to
 * single-line capture if that line cannot be found, opened or started. Once the line runs, it
 * resets the per-take state in a fixed order, each group under its own lock. It may build a
 * candidate whose outputs write recovery audio into the durability journal under named sources and
 * splice it into "main". It then starts a primary reader thread, an ffmpeg spawn thread and a
 * Bluetooth reader thread. Each thread gets a snapshot of takeToken so that work from an older
 * take can be told apart from the current one.
 *
 * The capture loops read 16-bit little-endian PCM from Java Sound lines, publish a normalized level
 * per buffer, keep captured chunks up to a byte cap and hand each kept buffer to a durability sink.
 * captureLoop serves the single-source path and may switch once to the system default input after
 * a run of quiet buffers. bridgedPrimaryLoop serves the bridge-primary path, gated by a generation
 * number and a publication token. Both loops share chunks and totalBytes under lock, and share
 * firstFrameDelivered so that onFirstFrame fires only once across them.
 *
 * Healing a stalled bridged primary microphone line in the middle of a take: the stalled line is
 * retired by bumping the primary generation under `lock`, then closed. A fresh line is opened on
 * the recorded mixer and discarded if its rate differs from `captureRate`. Under `repairLane`,
 * `primaryPublicationLock` and `lock`, always taken in that order, the gap is filled with silence,
 * the generation is bumped and the line is swapped. The silence is then journaled and passed to
 * the Soniox candidate. A new producer thread starts only if the take, generation and line are
 * still unchanged.
 *
 * A Bluetooth input line runs alongside a primary capture, and the take is handed to Bluetooth
 * once its audio is loud enough. The Bluetooth thread first waits for the primary, then opens its
 * line, registers with the frame coalescer and reads 100 ms chunks until the take ends or a newer
 * take starts. Three monitors divide the shared state: repairLane decides whether a producer still
 * owns the take, lock guards the byte journals, and feedLock guards the cutover flags. Each
 * Bluetooth frame goes either to the armed dropout repair or to the journal, the coalescer and the
 * recovery candidate.
 *
 * Owned PCM16 chunks are journaled through a frame coalescer keyed by source id, and feed a Soniox
 * candidate. Bluetooth chunks collect in btChunks under `lock` up to a byte cap. The mid-take
 * dropout repair state lives under `repairLane` and is gated by a lane token and a take
 * disposition, so callbacks carrying an earlier take's token do nothing. Repair is armed at most
 * once per take over the backstop ring, and its repaired blocks come back through
 * publishRepairedBluetooth. Every candidate call is wrapped so that a throw becomes a rejection.
 *
 * A take is handed back resampled to targetRate, in either a direct path or a Bluetooth-bridged
 * path. The direct path in stopAndDrain tears down capture, converts the 16-bit little-endian PCM
 * to floats and resamples it linearly from the capture rate, while a parallel canonical stream is
 * resampled block by block through emitCanonical and flushed by finishCanonical. Bridged takes run
 * a repair lane: a watchdog tick verifies the dropout repair until the take is settled or
 * discarded, and settling moves the buffered Bluetooth PCM into a one-time snapshot. Three
 * monitors guard the state: repairLane is always taken before lock and primaryPublicationLock,
 * never inside them. Sink callbacks run after lock is released.
 *
 * A bridged take ends by snapshotting per-take timing before teardown, resampling the primary PCM
 * to targetRate, composing it with the ffmpeg stream at its anchor, and splicing in Bluetooth
 * audio at the cutover only when the headset delivered real audio. The Soniox candidate runs
 * beside this path through candidateCall, which turns any throw into a rejection plus a fallback
 * value. Its outcome decides only whether canonicalBlocks are kept, never which samples are
 * returned. finalizeAsr normalises the chosen buffer, and cancel releases the same bridged state
 * without producing output; both terminals emit take telemetry last.
 *
 * Captured audio is held in an in-memory byte buffer. The fields hold per-session state: the
 * primary line and its thread, a Bluetooth line and thread used only while `bridging` is set, and
 * byte chunks guarded by `lock`. teardown stops the lines, joins the threads, closes the lines,
 * joins again, and then drains the chunks under the lock. Each ffmpeg drain is written to the
 * journal before the Soniox candidate sees it, and then it feeds the backstop. Verified clock
 * anchors are kept in one carry shared across the whole process.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicBridgePlan
import ai.sysalia.windows.settings.MicDevices
import ai.sysalia.windows.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.telrivio.core.AudioNormalize
import com.telrivio.core.BackstopRing
import com.telrivio.core.CaptureFrameCoalescer
import com.telrivio.core.CapturePcm16
import com.telrivio.core.CoalescedAppend
import com.telrivio.core.WaveformLevelNormalizer
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Candidate rates listed highest first, ending at 16 kHz.
 */
internal val JAVA_SOUND_CANDIDATE_RATES = intArrayOf(48_000, 44_100, 32_000, 16_000)

// One live Java Sound capture. The device line runs at whatever rate it opened with; the canonical
// stream is resampled to targetRate.
//
// targetRate is the rate for every journaled recovery block and for the "ffmpeg" and "main"
// coalescer sources, while the primary source registers at the rate the line actually opened at.
// It also rescales sample counts, so that level normalization and onBuffer see counts at one fixed
// rate whatever rate the line runs at. deviceKey is read again on each fallback.
// bridgeBtTimeoutMs is how long Bluetooth may stay below the cutover level before the loop gives up
// and signals the fallback.
//
// The primary constructor is private: forTest is the builder that brings every dependency in
// through its parameters, and the public constructor wires the production collaborators.
@StabilityInferred(parameters = 0)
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
        MicDevices::bluetoothBridgePlan,
        SystemBridgePrimaryCaptureFactory,
        BRIDGE_BT_TIMEOUT_MS,
    )

    // Only LIVE lets commitToTake and takeIsLive succeed. startSingle marks its take DISCARDED.
    // The state of the take owning the repair lane: a producer only commits to the take while its
    // token matches laneToken and the take is still LIVE; both fields are read and written under
    // repairLane. Both the ffmpeg adoption check and the settled marking require LIVE, so any other
    // value shuts out stale spawn threads.
    private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }

    private data class Prepared(
        val `public`: CaptureStartPlan,
        val key: String,
        val bridge: MicBridgePlan?,
    )

    @Volatile override var canonicalSink: CanonicalCaptureSink? = null

    // Canonical (targetRate) history of this capture, assembled under `lock`. startBridged resets
    // the resampler, blocks, emitted count and validity flag together under lock. On a bridged take
    // blocks are added only by the candidate's audio() after the sink accepts them, and are
    // cleared by invalidate().
    private val canonicalBlocks = ArrayList<FloatArray>()
    // Built per take only when a canonical sink is attached at start, converting captureRate to
    // targetRate. It stays null otherwise.
    private var canonicalResampler: StreamingLinearResampler? = null

    // Timebase of the canonical stream; guarded by `lock`. canonicalValid is set per take from
    // whether a canonical sink is attached. Wall-clock origin of the canonical stream; block
    // timestamps are this plus the emitted sample count converted to nanoseconds at targetRate.
    private var canonicalEpochNanos: Long = 0L
    // Reset to zero at every single-source start, under `lock`. Samples already handed to the
    // canonical sink, advanced before each sink call so consecutive blocks get contiguous
    // timestamps.
    private var canonicalEmittedSamples: Long = 0L

    // Taken once per take from whether canonicalSink was non-null. Attaching a sink mid-take does
    // not change it. Once false, canonical emission stops and canonicalDrain returns null; only
    // invalidateCanonicalLocked clears it. On a bridged take it is set true only when a
    // candidate's PCM identity matched, and set false together with clearing canonicalBlocks when a
    // candidate was not accepted; with no candidate it is left unchanged.
    @Volatile private var canonicalValid: Boolean = false

    private val repairWatchdog: WindowsRepairWatchdog = WindowsRepairWatchdog()
    private var backstopRing: BackstopRing? = null
    private var backstopTap: WindowsBackstopTap? = null

    // Repair-lane ownership of the current take; guarded by `repairLane`. Copied from takeToken
    // when a take starts. The ffmpeg spawn thread compares its own token with this value before
    // adopting a handle or marking the spawn settled; callbacks capture the token that was current
    // when they were created, and any mismatch marks them as stale.
    private var laneToken: Int = -1
    // Starts DISCARDED, and startSingle resets it to DISCARDED for the new token. Only LIVE lets
    // backstop feeding and the Bluetooth fallback proceed.
    private var laneDisposition: TakeDisposition = TakeDisposition.DISCARDED
    // Null until settle runs, then holds the drained Bluetooth PCM so repeated settles return the
    // same bytes; reset to null by discard.
    private var settledBluetoothPcm: ByteArray? = null
    // The bridge's cutover dropout repair, fed Bluetooth frames; null when no repair is armed.
    private var bridgeRepair: WindowsBridgeDropoutRepair? = null

    // The QA hole injector, fed Bluetooth frames in stream order across the cutover.
    private var qaHole: WindowsQaHoleInjector = WindowsQaHoleInjector()
    // Serializes the take's repair lane: settle, discard and the watchdog tick. It is acquired
    // before `lock`, never while holding `lock`. The repair state it guards is not `@Volatile`.
    private val repairLane = Any()

    // Bumped on every start; identifies the current take. Written on the starting thread and read
    // by the capture threads; each loop keeps the token it started with, and a different value here
    // means a newer take has begun and the loop must stop committing. A heal issued for another
    // take is ignored.
    @Volatile private var takeToken: Int = 0

    // Generation of the bridge-primary stream; a primary loop started for another generation
    // stops. Incremented on each bridged start, and the primary loop receives the new value; a
    // start that finds 3 passes 4. Bumped on each reopen so stale producers stop.
    @Volatile private var primaryGen: Int = 0

    @Volatile private var primaryReopened: Boolean = false
    // Mixer of the bridged primary line, reopened by the heal; part of the anchor carry key.
    @Volatile private var bridgePrimaryInfo: javax.sound.sampled.Mixer.Info? = null
    // Devices and key used to carry the verified anchor forward.
    @Volatile private var bridgeBluetoothInfo: Mixer.Info? = null

    @Volatile private var primaryStarveWarned: Boolean = false

    // ffmpeg primary capture adopted for the current take, claimed under `repairLane`. While it
    // reports delivering, the heal leaves the javax line alone.
    @Volatile private var ffPrimary: BridgePrimaryCapture? = null

    // True once this take's ffmpeg primary spawn attempt has finished.
    @Volatile private var ffPrimarySettled: Boolean = false

    // How long the Bluetooth open waited on the fast primary, in milliseconds.
    @Volatile private var ffmpegGateMillis: Int? = null

    // The Soniox candidate for a bridged take; null when none is engaged. Every call into it is
    // guarded: a throw is logged and the candidate rejected.
    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    // Sequence number of the most recently prepared start plan.
    private var planSequence: Long = 0

    // The pending plan and its inputs. Each prepareTake replaces it, and start takes it exactly
    // once.
    private var prepared: Prepared? = null
    // Tag and per-buffer counter passed to the durability sink; the fallback resets both for the
    // new stream.
    private var singleSourceId: String = SOURCE_MAIN
    private var singleSourceSequence: Long = 0

    // True while a bridged (primary + Bluetooth) take is active. Set to true before the Bluetooth
    // thread starts, so that thread sees the armed state.
    @Volatile private var bridging = false
    // Durable source id under which bridge-primary frames (and the heal's silence fill) are
    // journalled: "java_primary" when a candidate exists and "main" otherwise; this id is
    // registered at captureRate. One of the source ids handed to closeCoalesced, alongside
    // "ffmpeg" and "bluetooth".
    @Volatile private var bridgePrimarySourceId: String = SOURCE_MAIN
    // Each recoveryPrime call takes the current value and then increments it, even when the
    // journal write is later rejected; two primes use sequences 0 and 1. Reset to 0 on every
    // bridged start.
    private var bridgePrimarySequence: Long = 0
    // Same scheme as bridgePrimarySequence, but only recoveryReplace advances it.
    private var bridgeCutSequence: Long = 0

    // The take's frame coalescer; null when none is active. With no coalescer, journaling reports
    // not durable, while flush, close and the drained check all report success.
    @Volatile private var frameCoalescer: CaptureFrameCoalescer? = null

    @Volatile override var durabilitySink: CaptureDurabilitySink? = null
    // Invoked once per take, when the first real audio frame is delivered.
    @Volatile override var onFirstFrame: (() -> Unit)? = null
    @Volatile override var engageTelemetry: WindowsEngageTakeTelemetry? = null

    // Telemetry frozen for the running take at start, emitted at each take terminal.
    @Volatile private var takeTelemetry: WindowsEngageTakeTelemetry? = null

    // Cleared at the top of every start so each take can report its first frame again. The
    // compareAndSet on this flag lets exactly one first buffer, from any producer, trigger
    // onFirstFrame, even when several producers deliver concurrently.
    private val firstFrameDelivered = AtomicBoolean(false)
    private val levelNormalizer = WaveformLevelNormalizer()
    // Reset to 0f on both stop and cancel.
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()
    // Guards planSequence, prepared, the canonical timebase, the resampler, `chunks`, totalBytes,
    // btChunks, btTotalBytes and the canonical fields, and `line`, `thread` and the generation
    // bumps; it is the innermost of the three locks the heal nests.
    private val lock = Any()
    // Held across both the heal's line swap and the journaling of its silence, so the two are
    // published together.
    private val primaryPublicationLock = Any()
    // A bridge-primary loop whose token no longer matches this value stops. Guarded by
    // `primaryPublicationLock`; -1 once the take is settled or discarded.
    private var primaryPublicationToken: Int = -1
    // Captured PCM chunks; the capture loops stop adding once totalBytes reaches their cap. Read
    // and cleared only under `lock`.
    private val chunks = ArrayList<ByteArray>()
    // Bluetooth PCM chunks, appended and cleared under `lock`; drained when the take settles. The
    // Bluetooth journal holds owned copies of each read, and btTotalBytes caps how much it will
    // hold.
    private val btChunks = ArrayList<ByteArray>()
    // Bluetooth reader thread.
    private var btThread: Thread? = null
    // Stopped by teardown() to unblock the Bluetooth worker's read.
    private var btLine: TargetDataLine? = null
    // Running byte count of btChunks, reset to zero together with the chunks when the take
    // settles or is cancelled.
    private var btTotalBytes = 0
    // Source rate for resampling the Bluetooth PCM.
    @Volatile private var btCaptureRate: Int = targetRate
    // Serializes the level and watchdog emission in bridgedPrimaryLoop against other feeders, and
    // guards the cutover flags.
    private val feedLock = Any()
    // Whether the active lane is the Bluetooth endpoint. While true, bridge-primary frames are read
    // and dropped.
    @Volatile private var activeIsBluetooth = false
    // Start and cutover timestamps (nanos) used to align the splice in stopAndDrainBridged. The
    // primary's is the clock base of the primary lane; the heal sizes its silence fill from it.
    @Volatile private var primaryStartNanos: Long = 0L
    @Volatile private var btStartNanos: Long = 0L
    // Same clock as primaryStartNanos, so a difference divided by 1_000_000 gives milliseconds,
    // e.g. 3_200_000_000 ns after the primary start is 3200 ms.
    @Volatile private var cutoverNanos: Long = 0L
    // True once the Bluetooth stream delivered real audio; only then is it spliced into the take.
    @Volatile private var btDeliveredRealAudio = false
    @Volatile private var bridgeFallbackSignaled = false
    private var anchorCarryKey: String? = null
    // Latches so the dropout escalation is logged once per take.
    private var regionSwitchLogged = false
    // Replaced by attemptFallbackToDefaultDevice; captureLoop re-reads it after a successful swap.
    private var line: TargetDataLine? = null
    // Actual device rate for the current take: the rate the primary line opened at. Each loop
    // reads it at start to size its buffer and cap, and it is compared against the canonical
    // resampler's source rate on every block.
    @Volatile private var captureRate: Int = targetRate
    // Bytes buffered before a mid-take device fallback, and the rate they were read at; -1 when
    // the take never switched lines.
    @Volatile private var preFallbackBytes = -1
    @Volatile private var preFallbackRate = targetRate
    // Sum of the byte lengths in chunks; read and written only under lock. The primary's delivered
    // bytes, so the Bluetooth loop can measure how far the primary trails the wall clock; the
    // heal's silence fill keeps it in step when it appends.
    private var totalBytes = 0
    // Set only after the line has opened and started. While it is true, start returns at once
    // without touching the pending plan. Volatile, so a false written by teardown is seen by other
    // threads without taking the lock; cancel returns at once while it is false.
    @Volatile private var capturing = false
    private var thread: Thread? = null

    @Volatile override var onBuffer: ((Float, Int) -> Unit)? = null
    @Volatile override var onDeviceFallback: (() -> Unit)? = null
    // hasTriedFallback is set before the attempt, so a failed fallback is never retried.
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
        preFallbackBytes = -1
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
                CaptureFrameCoalescer(object : CaptureFrameCoalescer.Sink {
                    override fun accepting(): Boolean = journal.journalAccepting()
                    override fun journal(sourceId: String, sourceSequence: Long, sampleRate: Int, pcm16Le: ByteArray): Boolean =
                        journal.audio(sourceId, sourceSequence, sampleRate, pcm16Le)
                })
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
                                    samples16k.size.toLong(),
                                    "bridge_primary",
                                    samples16k.size.toLong()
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
                                    samples16k.size.toLong(),
                                    "bridge_cut",
                                    samples16k.size.toLong()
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
                    onFfmpegBytes(ffToken, token, bytes, anchorNanos)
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

    /**
     * Reads the line while capturing: publishes the level, counts silent buffers to
     * trigger a one-shot fallback to the system default device, keeps the captured
     * chunks and hands each buffer to the durability sink.
     */
    private fun captureLoop(target: TargetDataLine) {
        // A fallback swap re-binds `current` to the new line.
        var current = target
        var dur = captureRate
        // 100 ms of 16-bit mono: at 16000 Hz, 16000 / 10 * 2 = 3200 bytes.
        var buf = ByteArray(dur / 10 * 2)
        // Cap for the kept chunks: 1500 seconds of 16-bit mono audio at the capture rate.
        val budgetSeconds = 1500
        // At 16000 Hz this is 16000 * 2 * 1500 = 48,000,000 bytes.
        var maxBytes = dur * 2 * budgetSeconds
        // 40 consecutive buffers below the noise floor trigger the fallback.
        var consecutiveQuietBuffers = 0
        while (capturing) {
            val n = current.read(buf, 0, buf.size)
            // Empty or failed reads are skipped, so the loop keeps polling until capturing turns
            // false.
            if (n <= 0) continue
            if (firstFrameDelivered.compareAndSet(false, true)) onFirstFrame?.invoke()
            // buf is reused by the next read, so the kept chunk and the sink need their own copy.
            val owned = buf.copyOf(n)
            // Id, sequence and rate are taken before a possible fallback, so this buffer stays
            // tagged with the stream it came from.
            val sourceIdForBuffer = singleSourceId
            val sequenceForBuffer = singleSourceSequence++
            val captureRateForBuffer = dur
            val f = AudioConversions.pcm16LeToFloat(buf, n)
            var switchedNow = false
            if (f.isNotEmpty()) {
                var sum = 0f
                for (s in f) {
                    sum += s * s
                }
                // Sample count the buffer would have at the target rate.
                val equivCount = (f.size.toLong() * targetRate / dur).toInt().coerceAtLeast(1)
                val rms = sqrt(sum / f.size)
                _level.value = levelNormalizer.normalize(rms, equivCount)
                onBuffer?.invoke(rms, equivCount)
                // With 100 ms buffers, 40 quiet buffers in a row is about 4 s below an RMS of
                // 0.01.
                if (rms < 0.01f) {
                    consecutiveQuietBuffers++
                } else {
                    consecutiveQuietBuffers = 0
                }
                if (!hasTriedFallback && !onDefaultDevice && consecutiveQuietBuffers >= 40) {
                    hasTriedFallback = true
                    if (attemptFallbackToDefaultDevice()) {
                        // The new line may run at another rate.
                        dur = captureRate
                        // If line is null, reading continues from the old line.
                        current = line ?: current
                        buf = ByteArray(dur / 10 * 2)
                        maxBytes = dur * 2 * budgetSeconds
                        consecutiveQuietBuffers = 0
                        // The new stream gets its own source id and restarts its sequence.
                        singleSourceId = "fallback"
                        singleSourceSequence = 0L
                        preFallbackRate = captureRateForBuffer
                        switchedNow = true
                        onDeviceFallback?.invoke()
                    }
                }
            }
            synchronized(lock) {
                // The cap is checked before adding, so totalBytes can pass maxBytes by less than
                // one buffer, then stops growing.
                if (totalBytes < maxBytes) {
                    chunks.add(owned)
                    totalBytes += n
                }
                if (switchedNow) preFallbackBytes = totalBytes
            }
            val d = durabilitySink
            // A missing sink yields null, which counts as a rejection below.
            val consumerVerdict = d?.audio(
                sourceIdForBuffer, sequenceForBuffer, captureRateForBuffer, owned,
            )
            // Canonical output follows only an explicit true; any other verdict invalidates a
            // valid canonical stream once.
            if (consumerVerdict == true) {
                emitCanonical(f, captureRateForBuffer)
            } else if (canonicalValid) {
                invalidateCanonical("durability_rejected")
            }
        }
    }

    /**
     * Opens and starts the system default input, then publishes it as the capture
     * line and stops and closes the old one. Returns false when no line is found or
     * opening fails.
     */
    private fun attemptFallbackToDefaultDevice(): Boolean = try {
        val old = line
        // The new line is opened and started before it replaces line, so the old line is released
        // only once the new one runs.
        val swapped = lineAccess.openBestLine(null)
        if (swapped == null) {
            false
        } else {
            val (l, fmt) = swapped
            try {
                l.open(fmt)
                l.start()
            } catch (t: Throwable) {
                runCatching { l.close() }
                throw t
            }
            // Canonical output is invalidated before the new rate is published, so no canonical
            // frame mixes the two sources.
            invalidateCanonical("capture_source_replaced")
            captureRate = fmt.sampleRate.toInt()
            line = l
            onDefaultDevice = true
            // Failures while releasing the old line are ignored.
            runCatching { old?.stop() }
            runCatching { old?.close() }
            Log.i("audio", "fallback: switched to system default (captureRate=${captureRate}Hz)")
            true
        }
    } catch (t: Throwable) {
        Log.w("audio", "fallback to default failed: ${t.message}")
        false
    }

    /**
     * Reads the bridge-primary line while capturing and [gen] is the current primary
     * generation. Frames are skipped while Bluetooth is active; the loop stops once
     * [genToken] no longer matches the publication token. Kept frames are journalled
     * and then handed to the Soniox candidate, or the candidate is rejected when the
     * journal refuses them.
     */
    private fun bridgedPrimaryLoop(target: TargetDataLine, gen: Int, genToken: Int) {
        // The rate is fixed for the loop's lifetime; a rate change needs a new loop and
        // generation.
        val dur = captureRate
        val buf = ByteArray(dur / 10 * 2)
        val maxBytes = dur * 2 * 1500
        while (capturing && gen == primaryGen) {
            val n = target.read(buf, 0, buf.size)
            if (n <= 0) continue
            // The read still drains the line while Bluetooth is active; the frame is just
            // discarded.
            if (activeIsBluetooth) continue
            val f = AudioConversions.pcm16LeToFloat(buf, n)
            if (f.isEmpty()) continue
            val rms = rmsOf(f)
            val owned = buf.copyOf(n)
            // Holding primaryPublicationLock makes the token check, staging and journalling one
            // step against a token change.
            val alive = synchronized(primaryPublicationLock) {
                if (primaryPublicationToken != genToken) {
                    false
                } else {
                    if (firstFrameDelivered.compareAndSet(false, true)) {
                        onFirstFrame?.invoke()
                    }
                    synchronized(feedLock) {
                        // Bluetooth state and generation are checked again here because they may
                        // have changed since the top of the loop.
                        if (!activeIsBluetooth && gen == primaryGen) {
                            emitLevelAndWatchdog(rms, f.size, dur)
                        }
                    }
                    val staged = synchronized(lock) {
                        // A null result means the frame was not kept, so it is neither journalled
                        // nor given to the candidate.
                        if (!activeIsBluetooth && gen == primaryGen && totalBytes < maxBytes) {
                            chunks.add(owned)
                            totalBytes += n
                            owned
                        } else null
                    }
                    if (staged != null) {
                        val verdict = journalCoalesced(bridgePrimarySourceId, dur, staged)
                        val candidate = bridgeSonioxCandidate
                        if (candidate != null) {
                            try {
                                if (verdict) {
                                    candidate.primary(f)
                                } else {
                                    candidate.reject("durability_rejected_primary")
                                }
                            } catch (ce: Throwable) {
                                Log.w("audio", "bridge: Soniox candidate threw (${ce::class.simpleName ?: "unknown"})")
                                runCatching { candidate.reject("candidate_threw") }
                            }
                        }
                    }
                    true
                }
            }
            // A stale token ends the loop at once, even while capturing is still true.
            if (!alive) break
        }
    }

    // Heals a stalled primary microphone line: it reopens the line, checks its sample rate, and
    // commits the replacement only if the take is still live.
    private fun reopenStalledPrimary(token: Int) {
        // With no mixer recorded there is nothing to reopen.
        val info = bridgePrimaryInfo ?: return
        if (ffPrimary?.isDelivering == true) {
            Log.i("audio", "bridge: primary deficit — ffprimary covering, no javax reopen")
            return
        }
        // Retire the stalled line: bump the generation under the lock, then stop and close
        // it outside the lock.
        val old = synchronized(lock) {
            // The `return` inside the inline `synchronized` block exits the whole method, so a
            // heal for another take, a stopped take or an active Bluetooth lane does nothing.
            if (token != takeToken || !capturing || activeIsBluetooth) return
            primaryGen++
            line
        }
        // Stop and close failures are ignored because the old line is dropped either way.
        runCatching { old?.stop() }
        runCatching { old?.close() }
        // `Log.w` returns `Unit`, so a null result both logs and exits.
        val (fresh, format) = lineAccess.openBestLine(info)
            ?: return Log.w(
                "audio",
                "bridge: primary heal — line unavailable (primary closed; drain pad + BT cover the take)",
            )
        try {
            fresh.open(format)
            fresh.start()
        } catch (t: Throwable) {
            runCatching { fresh.close() }
            return Log.w(
                "audio",
                "bridge: primary heal open/start failed: ${t.message} " +
                    "(primary closed; drain pad + BT cover the take)",
            )
        }
        // The silence fill covers the take up to the moment the fresh line started.
        val freshStart = System.nanoTime()
        // The rate is truncated to an integer, so 48000.0 becomes 48000 and a fractional rate
        // could never match.
        val freshRate = format.sampleRate.toInt()
        // A line at another rate than the take's cannot be spliced in; abandon it.
        if (freshRate != captureRate) {
            Log.w("audio", "bridge: primary heal rate mismatch ($freshRate vs $captureRate) — abandoned")
            runCatching { fresh.stop() }
            runCatching { fresh.close() }
            return
        }
        val freshLine = fresh
        // These are set inside the lock blocks and read later by the producer start and the final
        // log.
        var holeBytes = 0
        var hole: ByteArray? = null
        var gen = 0
        // The locks were released after the retire step, so the take's liveness is checked again
        // here.
        val committed = synchronized(repairLane) {
            // Fill, generation and line swap happen together under the publication lock,
            // and only while the take is still live.
            if (token == laneToken && laneDisposition == TakeDisposition.LIVE) {
                synchronized(primaryPublicationLock) {
                    val acceptedCommit = synchronized(lock) {
                        if (primaryPublicationToken != token || !capturing || activeIsBluetooth) {
                            return@synchronized false
                        }
                        // Bytes the take owes up to the reopen that the lanes did not
                        // deliver; they are filled with silence.
                        holeBytes = (
                            MicBridgeSplice.expectedBytes(freshStart - primaryStartNanos, captureRate) -
                                totalBytes
                            ).coerceAtLeast(0)
                        if (holeBytes > 0) {
                            val zeros = ByteArray(holeBytes)
                            hole = zeros
                            // Appended last, so the silence sits right after the audio already
                            // held.
                            chunks.add(zeros)
                            totalBytes += holeBytes
                        }

                        // The retire step's bump stopped the old producer. This bump gives the
                        // fresh line a generation of its own, which its producer is started with.
                        primaryGen += 1
                        gen = primaryGen
                        line = freshLine
                        true
                    }
                    if (acceptedCommit) {
                        // The silence is journaled as a copy; the Soniox candidate gets the
                        // same span as silent samples, or is rejected if the journal refused it.
                        hole?.let {
                            // Copied so the journal receives an array separate from the one in
                            // `chunks`.
                            val owned = it.copyOf()
                            val accepted = journalCoalesced(bridgePrimarySourceId, captureRate, owned)
                            bridgeSonioxCandidate?.let { candidate ->
                                if (accepted) {
                                    // Half the byte count gives one zero float for each two-byte
                                    // sample.
                                    try { candidate.primary(FloatArray(owned.size / 2)) }
                                    catch (t: Throwable) {
                                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                                        runCatching { candidate.reject("candidate_threw") }
                                    }
                                } else {
                                    try { candidate.reject("durability_rejected_primary") }
                                    catch (t: Throwable) {
                                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                                        runCatching { candidate.reject("candidate_threw") }
                                    }
                                }
                            }
                        }
                    }
                    acceptedCommit
                }
            } else {
                false
            }
        }
        // If the take was settled, discarded or taken over, no silence was added and the fresh
        // line is closed.
        if (!committed) {
            runCatching { fresh.stop() }
            runCatching { fresh.close() }
            return
        }
        // The locks were released again, so the take's liveness, its generation and the line's
        // identity are all re-checked before a producer is started.
        val producerStarted = synchronized(repairLane) {
            if (token == laneToken && laneDisposition == TakeDisposition.LIVE) synchronized(lock) {
                if (!capturing || activeIsBluetooth || gen != primaryGen || line !== freshLine) {
                    return@synchronized false
                }
                // Replaces `thread`. As a daemon thread it does not keep the JVM alive.
                Thread({ bridgedPrimaryLoop(freshLine, gen, token) }, "sysalia-audio-capture").apply {
                    isDaemon = true
                    start()
                }.also { thread = it }
                true
            } else false
        }
        if (!producerStarted) {
            // The take was settled or its line replaced before the producer could start.
            runCatching { freshLine.stop() }
            runCatching { freshLine.close() }
            return
        }
        // `capturing` may have cleared after the producer started, in which case the line is
        // closed here.
        if (!capturing) {
            runCatching { freshLine.stop() }
            runCatching { freshLine.close() }
        }
        // `holeBytes` is 0 when no silence was needed.
        Log.i("audio", "bridge: primary deficit healed — reopened '${info.name}' (+${holeBytes}B silence)")
    }

    /**
     * Runs one take's Bluetooth side in phases: gate on the primary, prime the candidate, open and
     * register the line, read frames, and finally flush and release. Every exit before cutover
     * records a refusal in the telemetry, and some exits signal the bridge fallback.
     */
    private fun bridgedBluetoothLoop(
        info: Mixer.Info,
        token: Int,
        tele: WindowsEngageTakeTelemetry?
    ) {
        // Hold the Bluetooth open until the fast primary is delivering, so Bluetooth
        // can only own time after the primary has started.
        val gateStart = System.nanoTime()
        // Polls every 25 ms, so the gate can overshoot the primary's start by up to one sleep.
        while (capturing && token == takeToken) {
            val fast = ffPrimary
            if (fast != null && fast.isDelivering) {
                val gateMs = ((System.nanoTime() - gateStart) / 1_000_000L).toInt()
                synchronized(repairLane) {
                    if (token == laneToken && laneDisposition == TakeDisposition.LIVE) {
                        ffmpegGateMillis = gateMs
                    }
                }
                Log.i(
                    "audio",
                    "bridge: BT open gated on ffprimary — ready after ${gateMs}ms"
                )
                break
            }
            // The gate stays closed while a primary may still start delivering, for at most 2.5s.
            val elapsed = System.nanoTime() - gateStart
            // The gate also opens when no primary will ever appear, or after 2.5 s, so Bluetooth can
            // still start without a primary.
            if ((ffPrimarySettled && ffPrimary == null) || elapsed > 2_500_000_000L) {
                Log.i(
                    "audio",
                    "bridge: BT open gate released without ffprimary (${elapsed / 1_000_000}ms) — pre-round-5 path"
                )
                break
            }
            Thread.sleep(25)
        }
        // Checked again because the take may end while the gate is waiting.
        if (!capturing || token != takeToken) {
            tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
            return
        }
        // A delivering primary primes recovery; otherwise the candidate's deadline path runs. Any
        // throw rejects the candidate, and the rejection itself is wrapped so it cannot escape.
        bridgeSonioxCandidate?.let { deadline ->
            if (ffPrimary?.isDelivering == true) {
                val started = runCatching { deadline.startRecovery() }
                    .getOrElse { cause ->
                        Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                        runCatching { deadline.reject("candidate_threw") }
                        false
                    }
                if (started) Log.i("audio", "bridge: canonical recovery primed after ${(System.nanoTime() - primaryStartNanos) / 1_000_000}ms")
            } else {
                runCatching { deadline.deadline() }
                    .onFailure { cause ->
                        Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                        runCatching { deadline.reject("candidate_threw") }
                    }
            }
        }
        if (!capturing || token != takeToken) {
            tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
            return
        }
        // Returns the line and its format, or null when no usable line exists.
        val opened = lineAccess.openBestLine(info)
        if (opened == null) {
            Log.w("audio", "bridge: Bluetooth line unavailable")
            tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_LINE_UNAVAILABLE)
            tele?.markAbandoned()
            signalBridgeFallback(token)
            return
        }
        val (btl, btFormat) = opened
        val btRate = btFormat.sampleRate.toInt()
        try {
            btl.open(btFormat)
            btl.start()
        } catch (t: Throwable) {
            // The line is closed before falling back so a half-opened device is not left held.
            runCatching { btl.close() }
            Log.w("audio", "bridge: Bluetooth open/start failed: ${t.message}")
            tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_OPEN_FAILED)
            tele?.markAbandoned()
            signalBridgeFallback(token)
            return
        }
        var timedOut = false
        try {
            // Assigning btLine and registering happen under repairLane, so a take that was settled or
            // discarded meanwhile never receives the line.
            val btOpened = synchronized(repairLane) {
                if (token != laneToken || laneDisposition != TakeDisposition.LIVE) { false }
                else if (!capturing) {
                    tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned(); false
                } else {
                    btLine = btl; btCaptureRate = btRate
                    // Register the Bluetooth source with the coalescer before the first read;
                    // a rejected registration refuses the take and the candidate.
                    val fast = frameCoalescer
                    if (fast != null && !fast.register("bluetooth", btRate)) {
                        bridgeSonioxCandidate?.let { deadline ->
                            runCatching { deadline.reject("durability_rejected_bluetooth") }
                                .onFailure { cause ->
                                    Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                                    runCatching { deadline.reject("candidate_threw") }
                                }
                        }
                        tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.DURABILITY_REJECTED)
                        tele?.markAbandoned()
                        false
                    } else {
                        // The BT clock is anchored immediately before its first read.
                        btStartNanos = System.nanoTime()
                        tele?.markBtOpen(btStartNanos)
                        true
                    }
                }
            }
            if (!btOpened) {
                tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
                return
            }
            // Holds rate/10 samples of two bytes each, which is 100 ms of audio; at 16000 Hz that is
            // 3200 bytes.
            val chunk = ByteArray(btRate / 10 * 2)
            // The journal cap is rate × 2 bytes × 1500; at 16000 Hz that is 48,000,000 bytes.
            val accumulate = btRate * 2 * 1500
            val btDeadlineNanos = System.nanoTime() + bridgeBtTimeoutMs * 1_000_000L
            var btFrameCount = 0L
            var tailSamples = 0L
            while (capturing && token == takeToken) {
                val n = btl.read(chunk, 0, chunk.size)
                // An empty read just loops again; the loop condition alone ends the reading.
                if (n <= 0) continue
                val floats = AudioConversions.pcm16LeToFloat(chunk, n)
                if (floats.isEmpty()) continue
                // The whole frame is processed under repairLane, so once the take is settled or discarded
                // no later frame can commit to it.
                val alive = synchronized(repairLane) {
                    if (token != laneToken || laneDisposition != TakeDisposition.LIVE) false else {
                    if (firstFrameDelivered.compareAndSet(false, true)) {
                        onFirstFrame?.invoke()
                    }
                    // The QA hole is applied before the frame reaches anything downstream.
                    val holeZeroed = qaHole.inject(floats, tailSamples)
                    if (holeZeroed > 0) {
                        Log.i("audio", "bridge: qa_hole injected=${holeZeroed * 1000L / btRate}ms")
                    }
                    // tailSamples is the post-cutover coordinate of the hole.
                    if (activeIsBluetooth) {
                        tailSamples += floats.size
                    }
                    val rms = rmsOf(floats)
                    val repair = bridgeRepair
                    if (repair != null) {
                        // Frame time comes from the sample count, not the wall clock; at 16000 Hz, 8000 prior
                        // samples put the frame 500 ms after btStartNanos.
                        val frameNanos = btStartNanos + (btFrameCount * 1_000_000_000L / btRate)
                        // A repair failure abandons only the repair; the take keeps capturing.
                        runCatching {
                            repair.frame(floats, frameNanos)
                            repair.tryVerify()
                            repair.adjudicateEvidenceDeadline()
                            noteRegionSwitchLocked(repair)
                            scheduleRepairWatchdogIfParked(token)
                        }.onFailure { cause ->
                            abandonRepairLocked(cause)
                        }
                    } else {
                        // Journal the bytes, then hand the same frame to the Soniox candidate;
                        // a coalescer rejection rejects the candidate instead.
                        val owned = chunk.copyOf(n)
                        var journaled = false
                        synchronized(lock) {
                            // Once the cap is reached, frames are no longer journaled, and they skip the
                            // coalescer and the candidate as well.
                            if (btTotalBytes < accumulate) { btChunks.add(owned); btTotalBytes += n; journaled = true }
                        }
                        if (journaled) {
                            val accepted = journalCoalesced("bluetooth", btRate, owned)
                            if (accepted) {
                                bridgeSonioxCandidate?.let { deadline ->
                                    runCatching { deadline.bluetooth(floats, btRate, btStartNanos) }
                                        .onFailure { cause ->
                                            Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                                            runCatching { deadline.reject("candidate_threw") }
                                        }
                                }
                            } else {
                                bridgeSonioxCandidate?.let { deadline ->
                                    runCatching { deadline.reject("durability_rejected_bluetooth") }
                                        .onFailure { cause ->
                                            Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                                            runCatching { deadline.reject("candidate_threw") }
                                        }
                                }
                            }
                        }
                    }
                    // Counts every frame, before and after cutover, unlike tailSamples.
                    btFrameCount += floats.size
                    // Cut over to Bluetooth on the first frame at or above the 0.01 RMS floor.
                    var promoted = 0L
                    var adopt = false
                    synchronized(feedLock) {
                        // Cutover happens only once, because activeIsBluetooth stays true. Levels and the
                        // watchdog are fed only after it, so earlier frames never drive them.
                        if (!activeIsBluetooth && rms >= 0.01f) {
                            cutoverNanos = System.nanoTime()
                            btDeliveredRealAudio = true
                            activeIsBluetooth = true
                            promoted = cutoverNanos
                            adopt = true
                            Log.i(
                                "audio",
                                "bridge: cutover to Bluetooth after ${(cutoverNanos - btStartNanos) / 1_000_000}ms (${btRate}Hz)"
                            )
                        }
                        if (activeIsBluetooth) emitLevelAndWatchdog(rms, floats.size, btRate)
                    }
                    // Arming the repair happens outside feedLock.
                    if (adopt) armBridgeRepairLocked(token, btRate, accumulate)
                    // promoted carries the cutover instant out of feedLock, so telemetry and the candidate
                    // record the same timestamp.
                    if (promoted != 0L) {
                        val instant = promoted
                        tele?.markBtValidated(instant)
                        tele?.markCutover(instant)
                        bridgeSonioxCandidate?.let { deadline ->
                            runCatching { deadline.cutover(instant) }
                                .onFailure { cause ->
                                    Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                                    runCatching { deadline.reject("candidate_threw") }
                                }
                        }
                    }
                    true
                }
                }
                if (!alive) break
                // Before cutover, the primary's health is checked against elapsed time since
                // primaryStartNanos.
                if (!activeIsBluetooth) {
                    // While the primary still feeds the take, reopen it once if its delivered bytes
                    // trail the wall clock by more than 300ms; warn if the deficit persists after that.
                    val deliveredBefore: Int
                    synchronized(lock) { deliveredBefore = totalBytes }
                    val expectedBefore = MicBridgeSplice.expectedBytes(
                        System.nanoTime() - primaryStartNanos, captureRate)
                    val deficit = expectedBefore - deliveredBefore
                    // 300 ms of 16-bit audio; at 48000 Hz this is 28800 bytes, and the warning needs more
                    // than 57600 bytes.
                    val thresholdBytes = (captureRate * 2L * 300L / 1000L).toInt()
                    if (deficit > thresholdBytes) {
                        synchronized(repairLane) {
                            if (token != laneToken || laneDisposition != TakeDisposition.LIVE) Unit
                            else if (!primaryReopened) {
                                primaryReopened = true
                                // The reopen runs on its own daemon thread so the Bluetooth reads are not blocked;
                                // primaryReopened limits it to one attempt per take.
                                Thread(
                                    { reopenStalledPrimary(token) },
                                    "vocalis-audio-primary-heal"
                                ).apply { isDaemon = true }.start()
                            } else if (!primaryStarveWarned &&
                                    deficit > 2 * thresholdBytes) {
                                primaryStarveWarned = true
                                Log.w(
                                    "audio",
                                    "bridge: primary deficit persists past its heal — opening words may be lost (DirectSound concurrency; WASAPI is the escalation)"
                                )
                            }
                        }
                    }
                }
                // The timeout applies only until the first cutover.
                if (!btDeliveredRealAudio && System.nanoTime() > btDeadlineNanos) {
                    // Bluetooth stayed silent past its deadline; the fallback is signalled once the line is released.
                    timedOut = true
                    tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_SILENT); tele?.markAbandoned()
                    break
                }
            }
            if (!btDeliveredRealAudio) {
                tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
            }
        } catch (t: Throwable) {
            // A failure after cutover marks the producer as failed; before cutover it marks the take
            // abandoned. The error is then rethrown.
            if (btDeliveredRealAudio) tele?.markProducerFailed() else tele?.markAbandoned()
            tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_READ_FAILED)
            throw t
        } finally {
            // Flush the Bluetooth coalescer for a still-live take; a failed flush rejects the candidate.
            val flushed = synchronized(repairLane) {
                if (token == laneToken && laneDisposition == TakeDisposition.LIVE) flushCoalesced("bluetooth") else true
            }
            if (!flushed) {
                bridgeSonioxCandidate?.let { deadline ->
                    runCatching { deadline.reject("durability_rejected_bluetooth") }
                        .onFailure { cause ->
                            Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                            runCatching { deadline.reject("candidate_threw") }
                        }
                }
            }
            runCatching { btl.stop() }
            runCatching { btl.close() }
            // Clear the handle so a later stop finds no line to close.
            if (token == takeToken) btLine = null
        }
        // Signalled after finally has stopped and closed the line, so the fallback never overlaps an
        // open Bluetooth device.
        if (timedOut) signalBridgeFallback(token)
    }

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
        backstopTap?.envelopeSink = repair?.let { r ->
            { samples: FloatArray, startNanos: Long, epoch: Int ->
                onBackstopFrames(r, samples, startNanos, epoch)
            }
        }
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
            nativeRate = btRate,
            takeStartNanos = primaryStartNanos,
            generation = token,
            deliver = { block, _ -> publishRepairedBluetooth(block, btRate, btMaxBytes) },
            // Offset of the cutover from the primary's start, in 16 kHz samples.
            initialDeliveredSamples16k = ((cutoverNanos - primaryStartNanos) * 16_000 / 1_000_000_000L).coerceAtLeast(0L),
            seedAnchorOffsetSamples = seed.offsetSamples,
            carryKeyResolved = key != null,
            wideScanLog = { line -> Log.i("audio", line) },
            ffmpegGateMillis = ffmpegGateMillis,
        )

    /** Drops the dropout repair for the rest of the take and rejects the Soniox candidate. */
    private fun abandonRepairLocked(cause: Throwable) {
        // The repair is cleared, the envelope sink is detached and the watchdog is cancelled.
        // After this, later envelopes and watchdog activity no longer reach the abandoned repair.
        bridgeRepair = null
        backstopTap?.envelopeSink = null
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

    /**
     * Builds the key that ties a carried anchor to a device pair and format, for example
     * "Headset|Mic|16000"; null when either device is unknown or its name is blank.
     */
    private fun anchorCarryKeyFor(btFormatRate: Int): String? {
        val bluetoothName = bridgeBluetoothInfo?.name ?: return null
        val primaryName = bridgePrimaryInfo?.name ?: return null
        if (bluetoothName.isBlank() || primaryName.isBlank()) return null
        return "$bluetoothName|$primaryName|$btFormatRate"
    }

    /** Marks and logs the repair's dropout escalation once per take. Diagnostics only. */
    // Must be called while holding repairLane.
    private fun noteRegionSwitchLocked(repair: WindowsBridgeDropoutRepair) {
        // Returns before touching telemetry if already logged, so a repair that keeps requesting a
        // region switch marks it only once.
        if (regionSwitchLogged) return
        if (!repair.regionSwitchRequested) return
        regionSwitchLogged = true
        takeTelemetry?.markRegionSwitched()
        Log.w(
            "audio",
            "bridge: dropout escalation latched (cause=${repair.escalation.cause}) " +
                "— no promotion target on Windows",
        )
    }

    /** Keeps the repair watchdog armed only while the repair awaits evidence. */
    private fun scheduleRepairWatchdogIfParked(token: Int) {
        val repair = bridgeRepair
        // Re-evaluated after every tick: the watchdog gets a tick bound to this take's token only
        // while a repair exists and still awaits evidence.
        repairWatchdog.sync(repair != null && repair.awaitingEvidence()) {
            repairWatchdogTick(token)
        }
    }

    private fun repairWatchdogTick(token: Int) {
        synchronized(repairLane) {
            // A tick scheduled for an earlier take carries an old token, and a tick after settle
            // or discard sees a non-LIVE disposition; both return without touching the current
            // repair.
            if (token != laneToken || laneDisposition != TakeDisposition.LIVE) {
                return
            }
            val repair = bridgeRepair ?: return
            try {
                // Verification runs before the deadline check, so evidence that arrived just in
                // time counts before the deadline is judged.
                repair.tryVerify()
                repair.adjudicateEvidenceDeadline()
                noteRegionSwitchLocked(repair)
                scheduleRepairWatchdogIfParked(token)
            } catch (t: Throwable) {
                // Any failure in verification, adjudication or rescheduling goes to
                // abandonRepairLocked while repairLane is still held, so no other lane step
                // interleaves.
                abandonRepairLocked(t)
            }
        }
    }

    /**
     * Settles a live take once: stops the watchdog, settles the repair and moves the buffered
     * Bluetooth PCM into [settledBluetoothPcm]. Returns that snapshot, or an empty array.
     */
    private fun settleTakeAndSnapshotBluetooth(): ByteArray = synchronized(repairLane) {
        // Only the first call from LIVE does the work; later calls, or calls after a discard, fall
        // through to the stored snapshot or an empty array.
        if (laneDisposition == TakeDisposition.LIVE) {
            laneDisposition = TakeDisposition.SETTLED
            repairWatchdog.cancel()
            // Setting the token to -1 under its own lock stops further primary publications for
            // this take.
            synchronized(primaryPublicationLock) { primaryPublicationToken = -1 }
            try {
                bridgeRepair?.settle()
            } catch (t: Throwable) {
                Log.w("audio", "bridge: repair settle failed (${t::class.simpleName ?: "unknown"})")
            }
            // Nested inside repairLane, following the order repairLane then lock; the chunks are
            // concatenated, then cleared so the buffer is released.
            val snapshot = synchronized(lock) {
                val pcm = AudioConversions.concatenate(btChunks)
                btChunks.clear()
                btTotalBytes = 0
                pcm
            }
            settledBluetoothPcm = snapshot
        }
        settledBluetoothPcm ?: ByteArray(0)
    }

    private fun discardTakeThroughLane() {
        synchronized(repairLane) {
            if (laneDisposition != TakeDisposition.LIVE) return
            laneDisposition = TakeDisposition.DISCARDED
            repairWatchdog.cancel()
            synchronized(primaryPublicationLock) { primaryPublicationToken = -1 }
            // Discard swallows any failure from fenceDiscard so the disposition and token changes
            // above always stick.
            try { bridgeRepair?.fenceDiscard() } catch (_: Throwable) {}
            settledBluetoothPcm = null
        }
    }

    /** Publishes the verified anchor, then logs the repair summary and the injected QA hole. */
    private fun finishRepairTelemetry() {
        // The repair and carry key are read in separate lane sections; if the key is null the
        // verified anchor is still offered but the process carry is left unchanged.
        val repair = synchronized(repairLane) { bridgeRepair } ?: return
        val key = synchronized(repairLane) { anchorCarryKey }
        publishVerifiedAnchor(repair) { offset, verifiedAt -> key?.let {
            publishAnchor(it, offset, verifiedAt)
        } }
        Log.i("audio", repair.summary())
        Log.i("audio", "bridge: qa_hole_ms=${qaHole.injectedMillis()}")
    }

    /** Logs the journal's integrity counters for this take. */
    private fun logJournalHealth() {
        // With no durability sink, or one reporting no health, nothing is logged.
        val health = durabilitySink?.journalHealth() ?: return
        Log.i(
            "audio",
            "journal_health overflows=${health.queueOverflows} dropped=${health.droppedFrames} " +
                "peak_q=${health.peakQueueDepth} accepting=${health.accepting} " +
                "fatal=${health.fatalReason ?: "none"} drained=${health.drainedFrames} " +
                "appended=${health.appendedFrames} first_drain_ms=${health.firstDrainMs}",
        )
    }

    /** Takes the FFmpeg primary capture out of [ffPrimary], leaving it empty. */
    private fun claimFfmpegPrimary(): BridgePrimaryCapture? = synchronized(repairLane) {
        // Swapping to null under repairLane means only one caller receives the capture; any later
        // caller gets null.
        val owner = ffPrimary
        ffPrimary = null
        owner
    }

    override fun stopAndDrain(): FloatArray {
        // A stop without an active capture yields an empty array rather than touching teardown.
        if (!capturing) return FloatArray(0)
        if (bridging) return stopAndDrainBridged()
        val rate = captureRate
        val pcm16LE = teardown()
        logJournalHealth()
        // The canonical residual is flushed after teardown, so no further native blocks can reach
        // emitCanonical behind it.
        finishCanonical()
        _level.value = 0f
        val native = AudioConversions.pcm16LeToFloat(pcm16LE)
        // Example: 32,000 samples captured at 32,000 Hz with targetRate 16,000 become about 16,000
        // samples; the rate label passed on is "32000Hz".
        // Audio buffered before a mid-take fallback is resampled from the rate it was read at.
        val split = preFallbackBytes
        val resampled = if (split < 0) AudioConversions.resampleLinear(native, rate, targetRate)
        else AudioConversions.resampleLinear(
            AudioConversions.pcm16LeToFloat(pcm16LE.copyOfRange(0, split)), preFallbackRate, targetRate) +
            AudioConversions.resampleLinear(
                AudioConversions.pcm16LeToFloat(pcm16LE.copyOfRange(split, pcm16LE.size)), rate, targetRate)
        return finalizeAsr(resampled, "${rate}Hz").also { emitTakeTelemetry() }
    }

    private fun emitTakeTelemetry() {
        val tele = takeTelemetry ?: return
        // The field is cleared before emitting, so each take's summary is emitted at most once.
        takeTelemetry = null
        tele.emitSummary()
    }

    override fun canonicalDrain(): List<FloatArray>? = synchronized(lock) {
        // Copies are returned so callers cannot alter the buffered blocks, which later sink calls
        // still append to.
        if (!canonicalValid) null else canonicalBlocks.map { it.copyOf() }
    }

    private fun emitCanonical(nativeSamples: FloatArray, sourceRate: Int) {
        var emitted = FloatArray(0)
        var target: CanonicalCaptureSink? = null
        var invalidReason: String? = null
        var invalidSink: CanonicalCaptureSink? = null
        var captureStart = 0L
        synchronized(lock) {
            if (!canonicalValid) return
            val resampler = canonicalResampler
            // A missing resampler or a native rate different from the one it was built for
            // invalidates the whole canonical stream rather than mixing rates.
            if (resampler == null || resampler.sourceRate != sourceRate) {
                invalidReason = "capture_rate_changed"
                invalidSink = invalidateCanonicalLocked("capture_rate_changed")
            } else {
                // A failing resampler invalidates the canonical stream instead of propagating.
                try {
                    emitted = resampler.append(nativeSamples)
                } catch (_: Throwable) {
                    invalidReason = "resampler_invariant"
                    invalidSink = invalidateCanonicalLocked("resampler_invariant")
                }
                // Empty resampler output advances no counters and makes no sink call; a missing
                // sink invalidates the stream.
                if (invalidSink == null && emitted.isNotEmpty()) {
                    target = canonicalSink
                    if (target == null) {
                        invalidReason = "canonical_sink_missing"
                        invalidSink = invalidateCanonicalLocked("canonical_sink_missing")
                    } else {
                        // Example: epoch 0, 32,000 samples already emitted at targetRate 16,000
                        // gives a start of 2,000,000,000 ns, which is 2 s.
                        captureStart = canonicalEpochNanos + canonicalEmittedSamples * 1_000_000_000L / targetRate
                        canonicalEmittedSamples += emitted.size
                        canonicalBlocks += emitted
                    }
                }
            }
        }
        // The sink's invalidate and audio callbacks are deliberately made after lock is released.
        invalidSink?.invalidate(invalidReason ?: "canonical_invalidated")
        val sink = target ?: return
        // A sink that rejects a block invalidates the canonical stream, though counters and blocks
        // were already advanced.
        if (!sink.audio(emitted, captureStart)) {
            invalidateCanonical("canonical_sink_rejected")
        }
    }

    private fun invalidateCanonical(reason: String) {
        val sink = synchronized(lock) {
            invalidateCanonicalLocked(reason)
        }
        sink?.invalidate(reason)
    }

    private fun finishCanonical() {
        val target: CanonicalCaptureSink?
        val residual: FloatArray
        val captureStart: Long
        synchronized(lock) {
            if (!canonicalValid) return
            // finish returns the resampler's remaining tail; an empty tail ends the flush with no
            // sink call.
            residual = canonicalResampler?.finish() ?: FloatArray(0)
            if (residual.isEmpty()) return
            target = canonicalSink
            captureStart = canonicalEpochNanos + canonicalEmittedSamples * 1_000_000_000L / targetRate
            canonicalEmittedSamples += residual.size
            canonicalBlocks += residual
        }
        // A null sink is treated like a rejection, so the canonical stream is invalidated.
        if (!(target?.audio(residual, captureStart) ?: false)) {
            invalidateCanonical("canonical_sink_rejected")
        }
    }

    private fun invalidateCanonicalLocked(@Suppress("UNUSED_PARAMETER") reason: String): CanonicalCaptureSink? {
        // Returns the sink only on the first invalidation; later calls return null, so each sink
        // is told at most once.
        if (!canonicalValid) return null
        canonicalValid = false
        canonicalResampler = null
        canonicalBlocks.clear()
        return canonicalSink
    }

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

    private fun teardown(): ByteArray {
        capturing = false
        val primary = line
        runCatching { primary?.stop() }
        if (bridging) runCatching { btLine?.stop() }
        // Each join waits at most 500 ms and returns even if the thread is still alive.
        thread?.join(500)
        if (bridging) btThread?.join(500)
        // Re-read `line`, falling back to the one captured above if it was cleared meanwhile.
        runCatching { (line ?: primary)?.close() }
        if (bridging) runCatching { btLine?.close() }
        // Join again: close() releases threads still blocked in read().
        thread?.join(500)
        if (bridging) btThread?.join(500)
        // Clearing the references lets a later session start with fresh lines and threads.
        line = null
        thread = null
        if (bridging) { btLine = null; btThread = null }
        // Concatenating and clearing under the same lock means bytes that arrive later go into the
        // next session and are never lost between the two steps.
        return synchronized(lock) {
            val out = AudioConversions.concatenate(chunks)
            chunks.clear()
            totalBytes = 0
            out
        }
    }

    /**
     * Returns the largest absolute sample, or 0 for an empty array. For example, [0.2, -0.7, 0.5]
     * gives 0.7.
     */
    private fun peakOf(samples: FloatArray): Float {
        var peak = 0f
        for (s in samples) {
            val a = if (s < 0f) -s else s
            if (a > peak) peak = a
        }
        return peak
    }

    private fun onFfmpegBytes(
        ffToken: Int,
        generation: Long,
        bytes: ByteArray,
        anchorNanos: Long,
    ) {
        // Taken before journaling, so the backstop gets the arrival time and not a time that
        // includes journal work.
        val arrivalNanos = System.nanoTime()
        if (takeIsLive(ffToken)) {
            // The journal receives the caller's array, while the candidate and the backstop share
            // this separate copy.
            val ownedView = bytes.copyOf()
            // Durability goes first, before the candidate sees any byte of this drain.
            val accepted = journalCoalesced("ffmpeg", targetRate, bytes)
            if (accepted) {
                bridgeSonioxCandidate?.let { candidate ->
                    try {
                        candidate.ffmpeg(ownedView, anchorNanos)
                    } catch (t: Throwable) {
                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                        // The rejection is itself wrapped in runCatching, so a second throw cannot
                        // escape the callback.
                        runCatching { candidate.reject("candidate_threw") }
                    }
                }
            } else {
                // The journal refused the drain, so the candidate is rejected; the
                // backstop below still receives the bytes.
                bridgeSonioxCandidate?.let { candidate ->
                    try { candidate.reject("durability_rejected_ffmpeg") }
                    catch (t: Throwable) {
                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                        runCatching { candidate.reject("candidate_threw") }
                    }
                }
            }
            // Runs whether or not the journal accepted the drain, but only for a live take.
            feedBackstop(ffToken, ownedView, arrivalNanos)
        }
    }

    private fun onBackstopFrames(
        repair: WindowsBridgeDropoutRepair,
        samples: FloatArray,
        startNanos: Long,
        epoch: Int,
    ) {
        // Frames are tagged with their epoch and start time, so the repair can line them up.
        repair.noteBackstopFrames(samples, startNanos, epoch)
    }

    private fun onRepairBlock(
        btRate: Int,
        btMaxBytes: Int,
        block: FloatArray,
        repairStartNanos: Long,
    ) {
        // Forwards the repaired block together with the Bluetooth rate and byte limit.
        publishRepairedBluetooth(block, btRate, btMaxBytes)
    }

    private fun logBridgeLine(line: String) {
        Log.i("audio", "bridge: $line")
    }

    private fun publishAnchor(key: String, offsetSamples: Int, verifiedAtNanos: Long) {
        // Entries are keyed by device key, so anchors for different devices stay apart.
        PROCESS_ANCHOR_CARRY.publishIfNewer(key, offsetSamples, verifiedAtNanos)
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
         * process: the process-wide carry of verified repair anchors. Because it is shared, seeds
         * persist across takes and captures.
         */
        private val PROCESS_ANCHOR_CARRY = WindowsAnchorCarry()

        /** Publishes the repair's verified anchor through [publish] when it has clock
         *  provenance. No anchor, or an anchor of any other provenance, is a no-op. */
        internal fun publishVerifiedAnchor(
            repair: WindowsBridgeDropoutRepair,
            publish: (offsetSamples: Int, verifiedAtNanos: Long) -> Unit,
        ) {
            val anchor = repair.verifiedAnchorSnapshot() ?: return
            if (anchor.provenance != WindowsBridgeDropoutRepair.AnchorProvenance.CLOCK) return
            publish(anchor.offsetSamples, anchor.verifiedAtNanos)
        }

        /** Builds a capture with injected seams for tests. */
        internal fun forTest(
            targetRate: Int = 16000,
            deviceKey: () -> String,
            lineAccess: JavaSoundLineAccess,
            bridgePlanForKey: (String) -> MicBridgePlan? = {
                MicDevices.bluetoothBridgePlan(it)
            },
            bridgePrimaryFactory: BridgePrimaryCaptureFactory = SystemBridgePrimaryCaptureFactory,
            bridgeBtTimeoutMs: Long = 4000L,
        ): JavaSoundAudioCapture = JavaSoundAudioCapture(
            targetRate = targetRate,
            deviceKey = deviceKey,
            lineAccess = lineAccess,
            bridgePlanForKey = bridgePlanForKey,
            bridgePrimaryFactory = bridgePrimaryFactory,
            bridgeBtTimeoutMs = bridgeBtTimeoutMs,
        )

        /**
         * matches is true only when every expected sample was matched and no extra sample was
         * emitted.
         */
        private data class PcmIdentity(
            val matches: Boolean,
            val emitted: Int,
            val expected: Int,
            val firstDiff: Int,
        )

        /** Compares the emitted chunks with [expected] at 16-bit PCM resolution;
         *  firstDiff is -1 when every sample matches. */
        private fun capturePcm16Identity(chunks: List<FloatArray>, expected: FloatArray): PcmIdentity {
            val emitted = chunks.sumOf { it.size }
            var expectedIndex = 0
            for (chunk in chunks) {
                for (sample in chunk) {
                    // Extra output stops the check at expected.size. For example, 5 emitted
                    // samples against 4 expected, with the first 4 equal, return firstDiff 4.
                    if (expectedIndex >= expected.size || pcm16(sample) != pcm16(expected[expectedIndex])) {
                        return PcmIdentity(false, emitted, expected.size, expectedIndex)
                    }
                    expectedIndex++
                }
            }
            // Short output leaves the index at the count that matched. For example, 3 matching
            // samples against 4 expected give firstDiff 3 and matches false.
            val firstDiff = if (expectedIndex == expected.size) -1 else expectedIndex
            return PcmIdentity(firstDiff == -1, emitted, expected.size, firstDiff)
        }

        /**
         * Clamps, scales and then truncates toward zero. For example, 0.5f gives 16384, and 1.0f
         * gives 32768, which is clamped to 32767.
         */
        private fun pcm16(value: Float): Int =
            (value.coerceIn(-1f, 1f) * 32768f).toInt().coerceIn(-32768, 32767)
    }
}
