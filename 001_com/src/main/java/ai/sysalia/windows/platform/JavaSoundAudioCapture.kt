package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicBridgePlan
import ai.sysalia.windows.settings.MicDevices
import ai.sysalia.windows.util.Log
import com.telrivio.core.AudioNormalize
import com.telrivio.core.WaveformLevelNormalizer
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.sqrt

// JavaSound capture: a TargetDataLine opened at the best rate the device accepts, resampled
// on stop to `targetRate` mono [-1, 1] floats.
//
// A named microphone that opens fine but delivers only silence is swapped once, mid-take,
// for the system default. When the selected device has a Bluetooth bridge plan, a primary
// microphone covers the take until the Bluetooth line delivers real audio; on stop the two
// are spliced.
class JavaSoundAudioCapture private constructor(
    internal val targetRate: Int = 16000,
    // The user's selected microphone (an exact Java Sound mixer name), or "" for the system
    // default. Read when a take is prepared.
    private val deviceKey: () -> String = { "" },
    private val lineAccess: JavaSoundLineAccess,
    // Bridge wiring: a plan for the selected key, or null for a single-source take.
    private val bridgePlanForKey: (String) -> MicBridgePlan?,
    private val bridgePrimaryFactory: BridgePrimaryCaptureFactory,
    private val bridgeBtTimeoutMs: Long,
) : AudioCapture {

    // Wires the system line access, bridge plans from MicDevices, and the 4000 ms Bluetooth
    // give-up.
    constructor(targetRate: Int = 16000, deviceKey: () -> String = { "" }) : this(
        targetRate,
        deviceKey,
        SystemJavaSoundLineAccess,
        MicDevices::bluetoothBridgePlan,
        SystemBridgePrimaryCaptureFactory,
        BRIDGE_BT_TIMEOUT_MS,
    )

    companion object {
        // Source ids under which PCM is published to the durability sink. Each id has its own
        // sequence counter starting at 0 per take.
        private const val SOURCE_MAIN = "main"
        private const val SOURCE_JAVA_PRIMARY = "java_primary"
        private const val SOURCE_FALLBACK = "fallback"
        private const val SOURCE_FFMPEG = "ffmpeg"
        private const val SOURCE_BLUETOOTH = "bluetooth"
        private const val SOURCE_BRIDGE_PRIMARY = "bridge_primary"
        private const val SOURCE_BRIDGE_CUT = "bridge_cut"
        // Bounded join so a wedged read can't hang stop/cancel. A read returns within one
        // ~100 ms buffer period, so 500 ms is comfortably more than necessary.
        private const val THREAD_JOIN_MS = 500L

        // RMS at which a Bluetooth buffer counts as real audio and triggers the cutover.
        private const val BRIDGE_REAL_AUDIO_RMS = 0.010f
        // Give-up after the Bluetooth line opened (wall clock): a line that never delivers
        // real audio in time leaves the take on the primary.
        private const val BRIDGE_BT_TIMEOUT_MS = 4_000L
        // How far the primary's delivered bytes may trail the schedule before it is reopened.
        private const val PRIMARY_STALL_MS = 300L
        // Bounded wait for ffprimary to deliver before the Bluetooth line is opened; the
        // gate opens anyway once it expires.
        private const val BT_OPEN_GATE_TIMEOUT_MS = 2_500L
        // 1500 s, or 25 minutes, per line.
        private const val MAX_CAPTURE_SECONDS = 1500
        private const val FALLBACK_SILENCE_RMS = 0.01f
        // 40 buffers of about 100 ms is about 4 s of continuous silence before the fallback.
        private const val FALLBACK_SILENT_BUFFERS = 40

        internal fun forTest(
            targetRate: Int = 16000,
            deviceKey: () -> String,
            lineAccess: JavaSoundLineAccess,
            bridgePlanForKey: (String) -> MicBridgePlan? = { MicDevices.bluetoothBridgePlan(it) },
            bridgePrimaryFactory: BridgePrimaryCaptureFactory =
                SystemBridgePrimaryCaptureFactory,
            bridgeBtTimeoutMs: Long = BRIDGE_BT_TIMEOUT_MS,
        ): JavaSoundAudioCapture = JavaSoundAudioCapture(
            targetRate,
            deviceKey,
            lineAccess,
            bridgePlanForKey,
            bridgePrimaryFactory,
            bridgeBtTimeoutMs,
        )

        private data class PcmIdentity(
            val matches: Boolean,
            val emitted: Int,
            val expected: Int,
            val firstDiff: Int,
        )

        // Compares the emitted canonical blocks with the expected samples after PCM16
        // quantisation; firstDiff is -1 on an exact match.
        private fun capturePcm16Identity(
            blocks: List<FloatArray>,
            expected: FloatArray,
        ): PcmIdentity {
            val emitted = blocks.sumOf(FloatArray::size)
            var index = 0
            blocks.forEach { block ->
                for (sample in block) {
                    // A block running past the expected length counts as a mismatch at the first
                    // extra sample.
                    if (index >= expected.size ||
                        pcm16(sample) != pcm16(expected[index])
                    ) return PcmIdentity(false, emitted, expected.size, index)
                    index++
                }
            }
            // If the blocks run out early, firstDiff is the emitted count. For example, 3200
            // emitted against 3300 expected gives firstDiff 3200.
            val firstDiff = if (index == expected.size) -1 else index
            return PcmIdentity(firstDiff == -1, emitted, expected.size, firstDiff)
        }

        // Clamped, scaled by 32768, truncated toward zero, then clamped again. 1.0 becomes 32767,
        // -1.0 becomes -32768, 0.5 becomes 16384, and -0.00001 becomes 0.
        private fun pcm16(value: Float): Int =
            (value.coerceIn(-1f, 1f) * 32768f).toInt().coerceIn(-32768, 32767)
    }

    private data class Prepared(
        val `public`: CaptureStartPlan,
        val key: String,
        val bridge: MicBridgePlan?,
    )

    @Volatile override var canonicalSink: CanonicalCaptureSink? = null

    @Volatile override var durabilitySink: CaptureDurabilitySink? = null

    @Volatile override var onFirstFrame: (() -> Unit)? = null

    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    @Volatile override var onBuffer: ((loud: Boolean, samples: Int) -> Unit)? = null

    @Volatile override var onDeviceFallback: (() -> Unit)? = null

    private var planSequence = 0L
    private var prepared: Prepared? = null
    private var canonicalResampler: StreamingLinearResampler? = null
    internal val canonicalBlocks = ArrayList<FloatArray>()
    private var canonicalEpochNanos = 0L
    private var canonicalEmittedSamples = 0L

    @Volatile
    internal var canonicalValid = false

    // Set by the first buffer read from any line of the current take.
    private val firstFrameDelivered = AtomicBoolean(false)
    private var singleSourceId = SOURCE_MAIN
    private var singleSourceSequence = 0L
    @Volatile private var bridgePrimarySourceId = SOURCE_MAIN
    private var primarySourceSequence = 0L
    private var bluetoothSourceSequence = 0L
    internal var bridgeCanonicalSequence = 0L
    internal var bridgePrimarySequence = 0L
    internal var bridgeCutSequence = 0L

    @Volatile private var capturing = false
    private var line: TargetDataLine? = null
    private var thread: Thread? = null
    internal val lock = Any()
    private val primaryPublicationLock = Any()
    private val chunks = ArrayList<ByteArray>()
    private var totalBytes = 0

    // The rate the live line was actually opened at — may differ from `targetRate` — so
    // stopAndDrain() knows what rate to resample the captured audio from.
    @Volatile private var captureRate = targetRate

    // Bytes buffered before a mid-take device fallback, and the rate they were read at;
    // -1 when the take never switched lines.
    @Volatile private var preFallbackBytes = -1
    @Volatile private var preFallbackRate = targetRate

    // ── Bridge state. The bridged path keeps the Bluetooth audio in its own buffer,
    // separate from the primary's chunk buffer.
    @Volatile private var bridging = false // current take runs the bridge
    private var btThread: Thread? = null // Bluetooth worker
    private var btLine: TargetDataLine? = null // stopped by teardown() to unblock the worker's read
    private val btChunks = ArrayList<ByteArray>()
    private var btTotalBytes = 0
    // The rate the Bluetooth line actually opened at — may differ from the primary's.
    @Volatile private var btCaptureRate = targetRate

    // Guards the active-source flag together with the level/onBuffer emit of both
    // bridge loops.
    private val feedLock = Any()

    // Active source of a bridged take (true = Bluetooth, false = primary). Flipped only by
    // the cut decider in bridgedBluetoothLoop, under feedLock.
    @Volatile private var activeIsBluetooth = false

    // Timebase anchors for the splice, read by the stop path.
    @Volatile private var primaryStartNanos = 0L
    @Volatile private var btStartNanos = 0L
    @Volatile private var cutoverNanos = 0L
    @Volatile private var btDeliveredRealAudio = false
    @Volatile private var bridgeFallbackSignaled = false

    //  * takeToken — scopes a take's worker threads: a late worker from a previous take
    //    must never act on a newer take's state.
    //  * primaryGen — primary loop incarnation: a stale loop publishes nothing.
    //  * primaryReopened — one primary reopen per take.
    @Volatile private var takeToken = 0
    @Volatile private var primaryGen = 0
    @Volatile private var primaryReopened = false
    @Volatile private var bridgePrimaryInfo: Mixer.Info? = null
    @Volatile private var primaryStarveWarned = false
    // ffprimary slot, guarded by `lock`. ffPrimarySettled turns true once the ffprimary
    // spawn resolved (success or failure); the Bluetooth open gate waits on it.
    @Volatile private var ffPrimary: BridgePrimaryCapture? = null
    @Volatile private var ffPrimarySettled = false
    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    // Stateful level normalisation, carried across takes.
    private val levelNormalizer = WaveformLevelNormalizer()

    // Device fallback: when a named device opens fine but delivers total silence,
    // switch once to the system default and keep capturing without stopping the take.
    @Volatile private var onDefaultDevice = false
    @Volatile private var hasTriedFallback = false

    override fun prepareTake(): CaptureStartPlan = synchronized(lock) {
        val key = deviceKey()
        val bridge = bridgePlanForKey(key)
        // The sequence is bumped under `lock`, so every plan is distinct and start() can match it
        // exactly.
        planSequence++
        val plan = CaptureStartPlan(
            planSequence,
            if (bridge == null) CaptureTopology.SINGLE_SOURCE
            else CaptureTopology.D187B_BRIDGE,
        )
        prepared = Prepared(plan, key, bridge)
        plan
    }

    override fun start() = start(prepareTake())

    override fun start(plan: CaptureStartPlan) {
        // A start while a take runs is ignored, and the pending prepared plan is left in place.
        if (capturing) return
        firstFrameDelivered.set(false)
        // Any worker still holding an older token now stops acting on shared state.
        takeToken++
        val frozen = synchronized(lock) {
            val candidate = prepared
            // The prepared plan is consumed here. A second start with the same plan, or one from
            // an earlier prepareTake(), fails the check below.
            prepared = null
            require(candidate != null && candidate.`public` == plan) {
                "capture start plan is stale or mismatched"
            }
            candidate
        }
        val key = frozen.key
        val bridge = frozen.bridge
        if (bridge != null) startBridged(bridge) else startSingle(key)
    }

    // The ordinary single-source path.
    private fun startSingle(key: String) {
        bridging = false
        val mixer = lineAccess.mixerInfoForKey(key)
        val (target, fmt) = lineAccess.openBestLine(mixer)
            ?: throw IllegalStateException(
                "no usable microphone line (tried ${JAVA_SOUND_CANDIDATE_RATES.joinToString()} Hz)",
            )
        captureRate = fmt.sampleRate.toInt()
        val startedDefault = synchronized(lock) {
            canonicalBlocks.clear()
            // Canonical output is armed only if a sink is set at start. A sink assigned mid-take
            // is not used until the next take.
            canonicalValid = canonicalSink != null
            canonicalResampler =
                if (canonicalValid) StreamingLinearResampler(captureRate, targetRate) else null
            canonicalEmittedSamples = 0L
            // A null mixer means the system default was opened, which rules out the silent-device
            // fallback.
            mixer == null
        }
        onDefaultDevice = startedDefault
        hasTriedFallback = false
        preFallbackBytes = -1
        Log.i(
            "audio",
            "start: device='${key.ifEmpty { "default" }}' " +
                "captureRate=${captureRate}Hz -> ${targetRate}Hz",
        )
        // On failure the line is closed and the error rethrown. capturing stays false, so stop and
        // cancel remain no-ops.
        runCatching { target.open(fmt); target.start() }
            .onFailure { t ->
                runCatching { target.close() }
                Log.w("audio", "open/start failed: ${t.message}")
                throw t
            }
        synchronized(lock) {
            // The canonical epoch is taken after the line started, as the time of its first
            // sample.
            canonicalEpochNanos = System.nanoTime()
            chunks.clear(); totalBytes = 0
        }
        singleSourceId = SOURCE_MAIN
        singleSourceSequence = 0L
        line = target
        capturing = true
        thread = Thread({ captureLoop(target) }, "sysalia-audio-capture").apply {
            isDaemon = true; start()
        }
    }

    // Bridged path: brings the primary up, spawns ffprimary and the Bluetooth worker.
    // If the primary can't be opened the take runs on a single line instead.
    private fun startBridged(plan: MicBridgePlan) {
        val (primLine, primFmt) = lineAccess.openBestLine(plan.primary)
            ?: run {
                Log.w("audio",
                    "bridge: primary '${plan.primary.name}' unavailable — single-line fallback")
                // The sink is told this take is single-source before the single line starts.
                signalSingleSourceReady()
                startSingle(deviceKey())
                return
            }
        runCatching { primLine.open(primFmt); primLine.start() }
            .onFailure { t ->
                runCatching { primLine.close() }
                Log.w("audio",
                    "bridge: primary open/start failed (${t.message}) — single-line fallback")
                signalSingleSourceReady()
                startSingle(deviceKey())
                return
            }
        captureRate = primFmt.sampleRate.toInt()
        primaryStartNanos = System.nanoTime()
        // The Soniox candidate is armed for this take only when both sinks are set.
        synchronized(lock) {
            canonicalBlocks.clear()
            // Bridged canonical blocks come only through the candidate's audio callback. They are
            // marked valid at stop after the identity check.
            canonicalValid = false
            canonicalResampler = null
            canonicalEmittedSamples = 0
            val sink = canonicalSink
            val durability = durabilitySink
            bridgeSonioxCandidate = if (sink != null && durability != null) {
                WindowsBluetoothSonioxCandidate(
                    captureRate,
                    primaryStartNanos,
                    JavaSoundAudioCaptureStartBridgedOutput(durability, this@JavaSoundAudioCapture, sink),
                )
            } else {
                null
            }
            // Primary audio is published as java_primary only while a candidate is armed.
            bridgePrimarySourceId =
                if (bridgeSonioxCandidate != null) SOURCE_JAVA_PRIMARY else SOURCE_MAIN
        }
        // Both flags are set so captureLoop's fallback condition can never hold for this take.
        onDefaultDevice = true // no silent-device fallback on a bridged take
        hasTriedFallback = true
        bridging = true
        activeIsBluetooth = false
        btDeliveredRealAudio = false
        bridgeFallbackSignaled = false
        btStartNanos = 0L
        cutoverNanos = 0L
        bridgePrimaryInfo = plan.primary
        primaryReopened = false
        primaryStarveWarned = false
        primaryGen++
        val gen = primaryGen
        synchronized(lock) { chunks.clear(); totalBytes = 0
            btChunks.clear(); btTotalBytes = 0 }
        primarySourceSequence = 0L
        bluetoothSourceSequence = 0L
        bridgeCanonicalSequence = 0L
        bridgePrimarySequence = 0L
        bridgeCutSequence = 0L
        line = primLine
        capturing = true
        Log.i("audio",
            "bridge: armed on primary '${plan.primary.name}' (${captureRate}Hz), " +
                "opening Bluetooth '${plan.bluetooth.name}'")
        thread = Thread({ bridgedPrimaryLoop(primLine, gen) }, "sysalia-audio-capture").apply {
            isDaemon = true; start()
        }
        // The Bluetooth open waits on ffprimary delivering. An ffprimary that arrives after
        // its take ended is stopped on arrival.
        ffPrimary?.stopAndDrain() // no stale slot from a previous take
        ffPrimary = null
        ffPrimarySettled = false
        val ffToken = takeToken
        Thread({
            try {
                val cap = bridgePrimaryFactory.start(
                    plan.primary.name,
                    MAX_CAPTURE_SECONDS,
                ) { argvSeq, bytes, nanos ->
                    val durability = durabilitySink
                    val staged = durability?.audio(
                        SOURCE_FFMPEG,
                        argvSeq,
                        targetRate,
                        bytes,
                    ) == true
                    if (staged) {
                        val payload = bytes.copyOf()
                        candidateCall(Unit) {
                            it.ffmpeg(payload, nanos)
                        }
                    } else {
                        candidateCall(Unit) {
                            it.reject("durability_rejected_ffmpeg")
                        }
                    }
                } ?: return@Thread // spawn failed
                val adopted = synchronized(lock) {
                    // Adoption happens under `lock`, and stop and cancel take the slot under the
                    // same lock. A capture is therefore either seen and reaped by them, or refused
                    // here.
                    if (ffToken == takeToken && capturing) { ffPrimary = cap; true } else false
                }
                if (!adopted) cap.stopAndDrain() // late arrival — reap, nobody else can
            } finally {
                // Only the current take marks its spawn settled, so a late spawn from an earlier
                // take cannot release a newer take's Bluetooth gate.
                if (ffToken == takeToken) ffPrimarySettled = true
            }
        }, "sysalia-audio-ffprimary-spawn").apply { isDaemon = true; start() }
        btThread = Thread({ bridgedBluetoothLoop(plan.bluetooth, takeToken) },
            "sysalia-audio-bt").apply { isDaemon = true; start() }
    }

    private fun captureLoop(line: TargetDataLine) {
        var current = line
        var rate = captureRate
        // 100 ms of 16-bit mono after integer division. At 48000 Hz that is 4800 * 2 = 9600 bytes;
        // at 44100 Hz it is 4410 * 2 = 8820 bytes.
        var buf = ByteArray(rate / 10 * 2) // ~100 ms of S16LE mono bytes at the line's own rate
        // Hard memory cap (MAX_CAPTURE_SECONDS): stop accumulating but keep reading, so a
        // forgotten take can't exhaust memory.
        var maxBytes = rate * 2 * MAX_CAPTURE_SECONDS
        var silentBuffers = 0 // consecutive buffers below FALLBACK_SILENCE_RMS
        // Level and the voiced/silent verdict are computed on the audio thread and handed
        // to onBuffer.
        while (capturing) {
            val n = current.read(buf, 0, buf.size)
            if (n > 0) {
                if (firstFrameDelivered.compareAndSet(false, true)) onFirstFrame?.invoke()
                val payload = buf.copyOf(n)
                // Source id, sequence and rate are captured before a possible fallback below. That
                // way this payload is published under the line it was read from.
                val payloadSource = singleSourceId
                val payloadSequence = singleSourceSequence
                singleSourceSequence++
                val payloadRate = rate
                var switchedNow = false
                // Decoded before any fallback reallocates `buf` for the new rate.
                val samples = AudioConversions.pcm16LeToFloat(buf, n)
                if (samples.isNotEmpty()) {
                    var sumSq = 0f
                    for (s in samples) sumSq += s * s
                    // samples is at the live line's own rate; scale the sample count to
                    // the targetRate timebase.
                    val tsn = (samples.size.toLong() * targetRate / rate).toInt().coerceAtLeast(1)
                    val rms = sqrt(sumSq / samples.size)
                    _level.value = levelNormalizer.normalize(rms, tsn)
                    onBuffer?.invoke(rms >= 0.012f, tsn)

                    // A named device that opened fine but only delivers silence is swapped
                    // once, mid-take, for the system default.
                    if (rms < FALLBACK_SILENCE_RMS) silentBuffers++ else silentBuffers = 0
                    if (!hasTriedFallback && !onDefaultDevice &&
                        silentBuffers >= FALLBACK_SILENT_BUFFERS) {
                        hasTriedFallback = true
                        if (attemptFallbackToDefaultDevice()) {
                            current = this.line ?: current
                            rate = captureRate
                            buf = ByteArray(rate / 10 * 2)
                            maxBytes = rate * 2 * MAX_CAPTURE_SECONDS
                            silentBuffers = 0
                            singleSourceId = SOURCE_FALLBACK
                            singleSourceSequence = 0L
                            preFallbackRate = payloadRate
                            switchedNow = true
                            onDeviceFallback?.invoke()
                        }
                    }
                }
                // Past the cap, payloads are no longer kept for stopAndDrain(), but they are still
                // published to the durability sink.
                synchronized(lock) { if (totalBytes < maxBytes)
                { chunks.add(payload); totalBytes += n }
                    if (switchedNow) preFallbackBytes = totalBytes }
                val durability = durabilitySink
                val durabilityAccepted = durability?.audio(
                    payloadSource,
                    payloadSequence,
                    payloadRate,
                    payload,
                ) == true
                // Canonical blocks are emitted only for audio the durability sink accepted. One
                // rejection invalidates the canonical stream, because it would otherwise hold
                // audio the durable record lacks.
                if (durabilityAccepted) emitCanonical(samples, payloadRate)
                else if (canonicalValid) invalidateCanonical("durability_rejected")
            }
        }
    }

    // Mid-take switch: open the system default microphone first; only after it opens
    // successfully is the old line torn down and the new one swapped in, so a failed
    // fallback can't strip capture from a live device.
    private fun attemptFallbackToDefaultDevice(): Boolean = runCatching {
        val old = line
        val (nl, fmt2) = lineAccess.openBestLine(null) ?: return false
        runCatching { nl.open(fmt2); nl.start() }.onFailure { runCatching { nl.close() }; throw it }
        // The canonical resampler is bound to the old line's rate. A replaced source ends the
        // canonical stream for this take.
        invalidateCanonical("capture_source_replaced")
        captureRate = fmt2.sampleRate.toInt()
        line = nl
        onDefaultDevice = true
        // The old line is closed only after the new one is running.
        if (old != null) { runCatching { old.stop() }; runCatching { old.close() } }
        Log.i("audio", "fallback: switched to system default (captureRate=${captureRate}Hz)")
        true
    }.getOrElse { e ->
        Log.w("audio", "fallback to default failed: ${e.message}")
        false
    }

    // Bridge primary producer. gen-guarded: a reopen bumps primaryGen under `lock`, so a
    // stale loop can never publish into a fresh line's accounting.
    private fun bridgedPrimaryLoop(line: TargetDataLine, gen: Int) {
        val rate = captureRate
        val buf = ByteArray(rate / 10 * 2)
        val maxBytes = rate * 2 * MAX_CAPTURE_SECONDS
        while (capturing && gen == primaryGen) {
            val n = line.read(buf, 0, buf.size)
            // After cutover the primary line is still read, so its reads keep returning, but the
            // audio is dropped.
            if (n > 0 && !activeIsBluetooth) { // after cutover primary audio is dropped
                if (firstFrameDelivered.compareAndSet(false, true)) onFirstFrame?.invoke()
                val samples = AudioConversions.pcm16LeToFloat(buf, n)
                if (samples.isNotEmpty()) {
                    val rms = rmsOf(samples)
                    // gen is re-checked inside feedLock: a stale loop may no longer feed.
                    synchronized(feedLock) {
                        if (!activeIsBluetooth && gen == primaryGen) emitLevelAndWatchdog(rms, samples.size, rate)
                    }
                    // The buffer write and the durable publication happen under the same
                    // publication lock a reopen holds while swapping lines.
                    val payload = buf.copyOf(n)
                    // Lock order is primaryPublicationLock, then `lock`, the same order
                    // reopenStalledPrimary takes them. Reversing it in either place can deadlock.
                    // Holding the outer lock across the durable publish means a reopen cannot slip
                    // its silence pad between this buffer's staging and its publication.
                    synchronized(primaryPublicationLock) {
                        var primarySequence = -1L
                        synchronized(lock) {
                            // Re-checked under `lock`: cutover or a reopen may have happened since
                            // the feedLock check.
                            if (!activeIsBluetooth && gen == primaryGen && totalBytes < maxBytes) {
                                chunks.add(payload)
                                totalBytes += n
                                primarySequence = primarySourceSequence
                                primarySourceSequence++
                            }
                        }
                        if (primarySequence >= 0) {
                            val durability = durabilitySink
                            val durabilityAccepted = durability?.audio(
                                bridgePrimarySourceId,
                                primarySequence,
                                rate,
                                payload,
                            ) == true
                            if (durabilityAccepted) {
                                candidateCall(Unit) {
                                    it.primary(samples)
                                }
                            } else {
                                candidateCall(Unit) {
                                    it.reject("durability_rejected_primary")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Called from bridgedBluetoothLoop before cutover, when the primary's delivered bytes
    // trail the schedule by more than PRIMARY_STALL_MS. Skipped while ffprimary is
    // delivering. Reopens the same device, pads the gap with silence, then swaps the line
    // and restarts the loop. Any failure leaves the primary closed.
    private fun reopenStalledPrimary(token: Int) {
        val info = bridgePrimaryInfo ?: return
        // No javax reopen while ffprimary delivers. Its audio covers the primary gap at splice
        // time.
        if (ffPrimary?.isDelivering == true) {
            Log.i("audio", "bridge: primary deficit — ffprimary covering, no javax reopen")
            return
        }
        val bridge = synchronized(lock) {
            if (token != takeToken || !capturing || activeIsBluetooth) return
            // The old loop becomes stale before its line is stopped. Any buffer it is still
            // reading fails the `gen == primaryGen` checks and is never staged or published.
            primaryGen++ // from here the old loop is stale — it must publish nothing
            line
        }
        runCatching { bridge?.stop() }
        runCatching { bridge?.close() }
        val (nl, fmt2) = lineAccess.openBestLine(info) ?: run {
            Log.w("audio", "bridge: primary heal — line unavailable "
                + "(primary closed; drain pad + BT cover the take)")
            return
        }
        runCatching { nl.open(fmt2); nl.start() }.onFailure { t ->
            runCatching { nl.close() }
            Log.w("audio", "bridge: primary heal open/start failed: ${t.message} "
                + "(primary closed; drain pad + BT cover the take)")
            return
        }
        val newStart = System.nanoTime()
        // The buffered primary audio is all at captureRate; a reopen at another rate is dropped.
        if (fmt2.sampleRate.toInt() != captureRate) {
            Log.w("audio", "bridge: primary heal rate mismatch " +
                "(${fmt2.sampleRate.toInt()} vs $captureRate) — abandoned")
            runCatching { nl.stop() }; runCatching { nl.close() }
            return
        }
        var padBytes = 0
        var pad: ByteArray? = null
        var padSequence = -1L
        var padGen = 0
        val opened = synchronized(primaryPublicationLock) {
            synchronized(lock) {
                if (token != takeToken || !capturing || activeIsBluetooth) return@synchronized false
                // Silence fills the gap between the bytes the elapsed time since primaryStartNanos
                // calls for and the bytes actually buffered. The reopened line's audio then stays
                // on the primary's timebase, and the pad is never negative.
                padBytes = (MicBridgeSplice.expectedBytes(
                        newStart - primaryStartNanos, captureRate) - totalBytes)
                    .coerceAtLeast(0)
                if (padBytes > 0) {
                    val silence = ByteArray(padBytes)
                    pad = silence
                    chunks.add(silence)
                    totalBytes += padBytes
                    padSequence = primarySourceSequence
                    primarySourceSequence++
                }
                // This is the second bump: the new loop starts at this generation, and any loop
                // from before the reopen stays stale.
                primaryGen++
                padGen = primaryGen
                line = nl
                true
            }.also { committed ->
                if (committed) {
                    val owned = pad
                    if (owned != null) {
                        val durability = durabilitySink
                        val durabilityAccepted = durability?.audio(
                            bridgePrimarySourceId,
                            padSequence,
                            captureRate,
                            owned.copyOf(),
                        ) == true
                        if (durabilityAccepted) {
                            candidateCall(Unit) {
                                // The pad is padBytes of PCM16 zeros, so the candidate gets
                                // padBytes / 2 zero samples. For example, 9600 bytes become 4800
                                // samples.
                                it.primary(FloatArray(owned.size / 2))
                            }
                        } else {
                            candidateCall(Unit) {
                                it.reject("durability_rejected_primary")
                            }
                        }
                    }
                }
            }
        }
        if (!opened) {
            runCatching { nl.stop() }; runCatching { nl.close() }
            return
        }
        val started = synchronized(lock) {
            // A stop, cancel or later reopen may have run between the two lock sections. The loop
            // starts only if this line is still the current one at this generation.
            if (token != takeToken || !capturing || activeIsBluetooth || padGen != primaryGen || line !== nl) {
                false
            } else {
                val thread = Thread({ bridgedPrimaryLoop(nl, padGen) }, "sysalia-audio-capture")
                thread.isDaemon = true
                thread.start()
                this.thread = thread
                true
            }
        }
        if (!started) {
            runCatching { nl.stop() }
            runCatching { nl.close() }
            return
        }
        // A stop racing in after the thread started may have missed this line, so it is stopped
        // and closed here as well.
        if (!capturing) {
            runCatching { nl.stop() }
            runCatching { nl.close() }
        }
        Log.i("audio", "bridge: primary deficit healed — reopened "
            + "'${info.name}' (+${padBytes}B silence)")
    }

    // Bridge Bluetooth consumer. The take cuts over to Bluetooth at the first buffer at or
    // above BRIDGE_REAL_AUDIO_RMS. If none arrives within bridgeBtTimeoutMs of the open,
    // the take stays on the primary. Before cutover it also watches the primary for stalls.
    private fun bridgedBluetoothLoop(info: Mixer.Info, token: Int) {
        // Open gate: wait (bounded) until ffprimary is delivering, or until its spawn
        // settled without one.
        run {
            val gateStart = System.nanoTime()
            while (capturing && token == takeToken) {
                if (ffPrimary?.isDelivering == true) {
                    Log.i("audio", "bridge: BT open gated on ffprimary "
                        + "— ready after ${(System.nanoTime() - gateStart) / 1_000_000}ms")
                    break
                }
                val elapsed = System.nanoTime() - gateStart
                // The spawn settled without adopting a capture: either it failed, or it arrived
                // after the take ended.
                if (ffPrimarySettled && ffPrimary == null) {
                    Log.i("audio", "bridge: BT open gate released without ffprimary "
                        + "(${elapsed / 1_000_000}ms) — pre-round-5 path")
                    break
                }
                // 2500 ms in nanoseconds. Polling every 25 ms bounds the extra wait to about one
                // step.
                if (elapsed > BT_OPEN_GATE_TIMEOUT_MS * 1_000_000L) {
                    Log.i("audio", "bridge: BT open gate released without ffprimary "
                        + "(${elapsed / 1_000_000}ms) — pre-round-5 path")
                    break
                }
                Thread.sleep(25)
            }
        }
        if (!capturing || token != takeToken) return
        // With ffprimary delivering, canonical recovery is primed; otherwise the candidate
        // gets its deadline.
        bridgeSonioxCandidate?.let { candidate ->
            if (ffPrimary?.isDelivering == true) {
                if (candidateCall(candidate, false) { it.startRecovery() }) {
                    Log.i("audio", "bridge: canonical recovery primed after "
                        + "${(System.nanoTime() - primaryStartNanos) / 1_000_000}ms")
                }
            } else {
                candidateCall(candidate, Unit) { it.deadline() }
            }
        }
        if (!capturing || token != takeToken) return
        val (btl, fmt2) = lineAccess.openBestLine(info) ?: run {
            Log.w("audio", "bridge: Bluetooth line unavailable")
            if (token == takeToken && capturing) signalBridgeFallback(token)
            return
        }
        try {
            btl.open(fmt2); btl.start()
        } catch (t: Throwable) {
            runCatching { btl.close() }
            Log.w("audio", "bridge: Bluetooth open/start failed: ${t.message}")
            if (token == takeToken && capturing) signalBridgeFallback(token)
            return
        }
        var timedOut = false
        try {
            if (token != takeToken || !capturing) return
            btLine = btl
            val btRate = fmt2.sampleRate.toInt()
            btCaptureRate = btRate
            btStartNanos = System.nanoTime()
            val buf = ByteArray(btRate / 10 * 2)
            val maxBytes = btRate * 2 * MAX_CAPTURE_SECONDS
            // Measured from the Bluetooth open, not from take start. Time spent in the open gate
            // does not count against it.
            val deadline = System.nanoTime() + bridgeBtTimeoutMs * 1_000_000L
            while (capturing && token == takeToken) {
                val n = btl.read(buf, 0, buf.size)
                // An empty read re-checks capturing and the token, so a stopped line ends the
                // loop.
                if (n <= 0) continue
                if (firstFrameDelivered.compareAndSet(false, true)) onFirstFrame?.invoke()
                val samples = AudioConversions.pcm16LeToFloat(buf, n)
                if (samples.isEmpty()) continue
                val rms = rmsOf(samples)
                // Primary byte count, snapshotted under the same lock as the Bluetooth staging.
                var primSnap = 0
                val owned = buf.copyOf(n)
                var btSequence = -1L
                synchronized(lock) {
                    if (btTotalBytes < maxBytes) {
                        btChunks.add(owned)
                        btTotalBytes += n
                        btSequence = bluetoothSourceSequence
                        bluetoothSourceSequence++
                    }
                    primSnap = totalBytes
                }
                if (btSequence >= 0) {
                    val durability = durabilitySink
                    val durabilityAccepted = durability?.audio(
                        SOURCE_BLUETOOTH,
                        btSequence,
                        btRate,
                        owned,
                    ) == true
                    if (durabilityAccepted) {
                        candidateCall(Unit) {
                            it.bluetooth(samples, btRate, btStartNanos)
                        }
                    } else {
                        candidateCall(Unit) {
                            it.reject("durability_rejected_bluetooth")
                        }
                    }
                }
                var sonioxCutoverForBluetooth = 0L
                synchronized(feedLock) {
                    // The only writer of activeIsBluetooth.
                    if (!activeIsBluetooth && rms >= BRIDGE_REAL_AUDIO_RMS) {
                        cutoverNanos = System.nanoTime()
                        btDeliveredRealAudio = true
                        activeIsBluetooth = true
                        sonioxCutoverForBluetooth = cutoverNanos
                        Log.i("audio",
                            "bridge: cutover to Bluetooth after " +
                                "${(cutoverNanos - btStartNanos) / 1_000_000}ms (${btRate}Hz)")
                    }
                    // activeIsBluetooth flips only under feedLock. So before cutover only the
                    // primary loop emits level, and from cutover on only this loop does, never
                    // both.
                    if (activeIsBluetooth) emitLevelAndWatchdog(rms, samples.size, btRate)
                }
                // The candidate is notified outside feedLock, with the same cutover timestamp the
                // splice reads.
                if (sonioxCutoverForBluetooth != 0L) {
                    candidateCall(Unit) {
                        it.cutover(sonioxCutoverForBluetooth)
                    }
                }
                // Primary stall watchdog, before cutover only: the primary's delivered bytes
                // trailing the schedule past PRIMARY_STALL_MS triggers one reopen.
                if (!activeIsBluetooth) {
                    val deficitBytes = MicBridgeSplice.expectedBytes(
                        System.nanoTime() - primaryStartNanos, captureRate) - primSnap
                    // For example, at 48000 Hz: 48000 * 2 * 300 / 1000 = 28800 bytes, or 300 ms of
                    // PCM16 mono. The persistent-deficit warning fires past 57600.
                    val stallTrigger = (captureRate * 2L * PRIMARY_STALL_MS / 1000L).toInt()
                    if (deficitBytes > stallTrigger) {
                        // At most one reopen per take. After that, a growing deficit is only
                        // logged.
                        if (!primaryReopened) {
                            primaryReopened = true
                            Thread({ reopenStalledPrimary(token) }, "sysalia-audio-primary-heal")
                                .apply { isDaemon = true; start() }
                        } else if (!primaryStarveWarned &&
                            deficitBytes > 2 * stallTrigger) {
                            // Not fatal — the take goes on — but logged once.
                            primaryStarveWarned = true
                            Log.w("audio", "bridge: primary deficit persists "
                                + "past its heal — opening words may be lost "
                                + "(DirectSound concurrency; WASAPI is the escalation)")
                        }
                    }
                }
                // The deadline applies only until the first real-audio buffer. After cutover the
                // loop runs until the take ends.
                if (!btDeliveredRealAudio && System.nanoTime() > deadline) {
                    timedOut = true
                    break
                }
            }
        } finally {
            runCatching { btl.stop() }
            runCatching { btl.close() }
            // A worker from an earlier take must not clear a newer take's line.
            if (token == takeToken) btLine = null
        }
        // Signalled after the finally block, so the line is already closed when the fallback is
        // reported.
        if (timedOut) signalBridgeFallback(token)
    }

    private fun rmsOf(samples: FloatArray): Float {
        var sumSq = 0f
        for (s in samples) sumSq += s * s
        // Callers pass non-empty arrays. An empty one would make this 0 / 0, which is NaN.
        return sqrt(sumSq / samples.size)
    }

    // Shared by both bridge emit sites: level and the voiced/silent verdict. Called only
    // inside feedLock.
    private fun emitLevelAndWatchdog(rms: Float, sampleCount: Int, rate: Int) {
        val tsn = (sampleCount.toLong() * targetRate / rate).toInt().coerceAtLeast(1)
        _level.value = levelNormalizer.normalize(rms, tsn)
        // RMS of at least 0.012 counts as voiced, the same threshold captureLoop uses.
        onBuffer?.invoke(rms >= 0.012f, tsn)
    }

    // The Bluetooth lane never delivered: the candidate is abandoned and the take stays
    // on the primary. Signalled at most once per take.
    private fun signalBridgeFallback(token: Int) {
        if (token != takeToken || !capturing) return
        // The fallback is signalled at most once per take. Timeout and open failure cannot both
        // report it.
        if (bridgeFallbackSignaled) return
        bridgeFallbackSignaled = true
        candidateCall(Unit) { it.abandon() }
        Log.i("audio", "bridge: Bluetooth never delivered audio — staying on the primary mic")
        onDeviceFallback?.invoke()
    }

    // A bridged take that degraded to a single line still signals readiness to the
    // canonical sink.
    private fun signalSingleSourceReady() {
        val sink = canonicalSink ?: return
        // ready(false) announces a single-source take. A refusal or a throw invalidates the sink.
        runCatching { if (!sink.ready(false)) sink.invalidate("capture_ready_rejected") }
            .onFailure {
                Log.w(
                    "audio",
                    "bridge: single-source Soniox readiness failed (${it::class.simpleName ?: "unknown"})",
                )
                runCatching { sink.invalidate("capture_ready_failed") }
            }
    }

    override fun stopAndDrain(): FloatArray {
        if (!capturing) return FloatArray(0)
        if (bridging) return stopAndDrainBridged()
        // The captured audio is at the line's own rate; resample it to targetRate.
        val rate = captureRate
        // Teardown stops the loop before the resampler tail is flushed, so no append can race
        // finish().
        val raw = teardown()
        finishCanonical()
        _level.value = 0f
        val captured = AudioConversions.pcm16LeToFloat(raw)
        // For example, 48000 samples captured at 48000 Hz become 16000 samples at 16000 Hz.
        // Audio buffered before a mid-take fallback is resampled from the rate it was read at.
        val split = preFallbackBytes
        val samples = if (split < 0) AudioConversions.resampleLinear(captured, rate, targetRate)
        else AudioConversions.resampleLinear(
            AudioConversions.pcm16LeToFloat(raw.copyOfRange(0, split)), preFallbackRate, targetRate) +
            AudioConversions.resampleLinear(
                AudioConversions.pcm16LeToFloat(raw.copyOfRange(split, raw.size)), rate, targetRate)
        return finalizeAsr(samples, "$rate" + "Hz")
    }

    override fun canonicalDrain(): List<FloatArray>? = synchronized(lock) {
        // Copies are returned, so callers cannot alter the stored blocks.
        if (!canonicalValid) null else canonicalBlocks.map(FloatArray::copyOf)
    }

    private fun emitCanonical(nativeSamples: FloatArray, sourceRate: Int) {
        var blocks = FloatArray(0)
        var gate: CanonicalCaptureSink? = null
        var invalidationGate: CanonicalCaptureSink? = null
        var invalidationDetail: String? = null
        var startNanos = 0L
        synchronized(lock) {
            if (!canonicalValid) return
            val current = canonicalResampler
            // A resampler for another rate, or none at all, ends the canonical stream rather than
            // mixing rates.
            if (current == null || current.sourceRate != sourceRate) {
                invalidationDetail = "capture_rate_changed"
                invalidationGate =
                    invalidateCanonicalLocked("capture_rate_changed")
            } else {
                runCatching { current.append(nativeSamples) }
                    .onSuccess { blocks = it }
                    .onFailure { invalidationDetail = "resampler_invariant"; invalidationGate = invalidateCanonicalLocked("resampler_invariant") }
                if (invalidationGate == null && blocks.isNotEmpty()) {
                    gate = canonicalSink
                    if (gate == null) {
                        invalidationDetail = "canonical_sink_missing"
                        invalidationGate =
                            invalidateCanonicalLocked("canonical_sink_missing")
                    } else {
                        // Timestamps derive from the sample count, not from wall clock. For
                        // example, after 32000 emitted samples at 16000 Hz, a block starts 2 s
                        // after the epoch.
                        startNanos = canonicalEpochNanos + canonicalEmittedSamples *
                            1_000_000_000L / targetRate
                        canonicalEmittedSamples += blocks.size
                        canonicalBlocks.add(blocks)
                    }
                }
            }
        }
        // Sink callbacks run outside `lock`.
        invalidationGate?.invalidate(
            invalidationDetail ?: "canonical_invalidated",
        )
        val target = gate ?: return
        if (!target.audio(blocks, startNanos)) {
            invalidateCanonical("canonical_sink_rejected")
        }
    }

    private fun invalidateCanonical(reason: String) {
        val gate = synchronized(lock) { invalidateCanonicalLocked(reason) }
        gate?.invalidate(reason)
    }

    private fun finishCanonical() {
        var gate: CanonicalCaptureSink? = null
        var tail = FloatArray(0)
        var startNanos = 0L
        synchronized(lock) {
            if (!canonicalValid) return
            tail = canonicalResampler?.finish() ?: FloatArray(0)
            if (tail.isNotEmpty()) {
                startNanos = canonicalEpochNanos + canonicalEmittedSamples *
                    1_000_000_000L / targetRate
                canonicalEmittedSamples += tail.size
                canonicalBlocks.add(tail)
                gate = canonicalSink
            }
        }
        if (tail.isNotEmpty() && gate?.audio(tail, startNanos) != true) {
            invalidateCanonical("canonical_sink_rejected")
        }
    }

    // Returns the sink only on the first invalidation, so a sink is told at most once per take.
    private fun invalidateCanonicalLocked(reason: String): CanonicalCaptureSink? {
        if (!canonicalValid) return null
        canonicalValid = false
        canonicalResampler = null
        canonicalBlocks.clear()
        return canonicalSink
    }

    // Bridged stop: the primary (composed with ffprimary's audio) is spliced with the
    // Bluetooth audio from the cutover on. The candidate's canonical blocks stay valid
    // only if they match the result after PCM16 quantisation.
    private fun stopAndDrainBridged(): FloatArray {
        // Admission closes before teardown, so the candidate takes no new audio while the workers
        // wind down.
        bridgeSonioxCandidate?.closeAdmission()
        // Rates and time anchors are snapshotted before teardown, which ends the workers that
        // write them.
        val primRate = captureRate
        val btRate = btCaptureRate // the Bluetooth line's actual rate
        val pStart = primaryStartNanos
        val bStart = btStartNanos
        val cut = cutoverNanos
        val primFired = btDeliveredRealAudio
        val primPcm = teardown()
        _level.value = 0f
        val btPcm = synchronized(lock) {
            val b = AudioConversions.concatenate(btChunks)
            btChunks.clear(); btTotalBytes = 0
            b
        }
        // The bridge cycle is over; reset so nothing carries into the next take.
        bridging = false
        activeIsBluetooth = false
        val primary16k = AudioConversions.resampleLinear(
            AudioConversions.pcm16LeToFloat(primPcm), primRate, targetRate)
        // Taken under `lock`. capturing is already false, so a spawn finishing now refuses
        // adoption and reaps its own capture.
        val ff = synchronized(lock) { ffPrimary.also { ffPrimary = null } }
        val (ffBytes, ffAnchor) = ff?.stopAndDrain() ?: (ByteArray(0) to 0L)
        val ff16k = AudioConversions.pcm16LeToFloat(ffBytes)
        val primaryComposed = MicBridgeSplice.composePrimary(
            primary16k, pStart, ff16k, ffAnchor, targetRate)
        // Splicing happens only if Bluetooth actually cut over and buffered audio. Otherwise the
        // result is the composed primary alone.
        val merged = if (primFired && btPcm.isNotEmpty()) {
            val bt16 = AudioConversions.resampleLinear(
                AudioConversions.pcm16LeToFloat(btPcm), btRate, targetRate)
            // The composed primary may be shorter than the window up to the cutover;
            // the log line carries the pad size.
            val primaryAligned = MicBridgeSplice.padToWindow(primaryComposed, cut - pStart, targetRate)
            // Offsets are in milliseconds from the primary start. ffToMs is -1 when ffprimary
            // delivered nothing.
            val cutoverMs = (cut - pStart) / 1_000_000
            val btOpenMs = (bStart - pStart) / 1_000_000
            val ffToMs = if (ffAnchor != 0L) (ffAnchor - pStart) / 1_000_000 else -1L
            Log.i("audio", "bridge: splice head=${primary16k.size} " +
                "ff=${ff16k.size} (from@${ffToMs}ms) composed=${primaryComposed.size} " +
                "(${primaryComposed.size * 1000L / targetRate}ms, " +
                "pad=+${primaryAligned.size - primaryComposed.size}, cutover@${cutoverMs}ms) " +
                "+ bt=${bt16.size} (open@${btOpenMs}ms) @ ${targetRate}Hz")
            MicBridgeSplice.spliceAt16k(primaryAligned, bt16, pStart, bStart, cut, targetRate)
        } else {
            primaryComposed
        }
        val candidate = bridgeSonioxCandidate
        bridgeSonioxCandidate = null
        // PCM verification starts only after finish returned a verdict.
        val finished = candidateCall(candidate, false) {
            it.finish(primFired)
        }
        val identity = if (finished) {
            // The comparison runs under `lock` against the candidate-emitted blocks. A throw
            // rejects the candidate and skips validation.
            runCatching { synchronized(lock) { capturePcm16Identity(canonicalBlocks, merged) } }
                .getOrElse { candidateCall(candidate, Unit) { it.reject("candidate_threw") }; null }
        } else {
            null
        }
        val canonicalOk = identity?.matches == true
        if (finished && identity != null && !identity.matches) {
            candidateCall(candidate, Unit) {
                it.reject(
                    "bridge_canonical_identity_mismatch:emitted=" +
                        "${identity.emitted},expected=${identity.expected},firstDiff=" +
                        identity.firstDiff,
                )
            }
        }
        synchronized(lock) {
            // A bridged take's canonical blocks become valid only on an exact PCM16 match with the
            // returned audio. With no candidate, the flag stays as startBridged left it, false.
            if (candidate != null && canonicalOk) {
                canonicalValid = true
            } else if (candidate != null) {
                canonicalBlocks.clear()
                canonicalValid = false
            }
        }
        return finalizeAsr(merged, "bridge")
    }

    // Uses the current candidate field, so a call after stop or cancel cleared it returns the
    // fallback.
    private inline fun <T> candidateCall(
        fallback: T,
        action: (WindowsBluetoothSonioxCandidate) -> T,
    ): T = candidateCall(bridgeSonioxCandidate, fallback, action)

    // Runs one candidate action; a throwing candidate is rejected and the fallback returned.
    private inline fun <T> candidateCall(
        candidate: WindowsBluetoothSonioxCandidate?,
        fallback: T,
        action: (WindowsBluetoothSonioxCandidate) -> T,
    ): T {
        if (candidate == null) return fallback
        // A throwing candidate is rejected, and the capture itself carries on.
        return runCatching { action(candidate) }.getOrElse {
            Log.w(
                "audio",
                "bridge: Soniox candidate threw (${it::class.simpleName ?: "unknown"})",
            )
            runCatching { candidate.reject("candidate_threw") }
            fallback
        }
    }

    private fun finalizeAsr(resampled: FloatArray, capturedAtLabel: String): FloatArray {
        val peakBefore = peakOf(resampled)
        val stopped = AudioNormalize.normalized(resampled)
        val peak = peakOf(stopped)
        // A silent take reports gain 1 rather than dividing by zero.
        val gain = if (peakBefore > 0f) peak / peakBefore else 1f
        Log.i(
            "audio",
            "stop: ${stopped.size} samples (~${if (stopped.isEmpty()) 0 else stopped.size / targetRate}s) " +
                "rawPeak=$peakBefore -> peak=$peak gain=$gain " +
                "capturedAt=$capturedAtLabel",
        )
        return stopped
    }

    override fun cancel() {
        if (!capturing) return
        val wasBridged = bridging
        // Admission closes before teardown, as on stop.
        if (wasBridged) bridgeSonioxCandidate?.closeAdmission()
        teardown()
        if (wasBridged) {
            candidateCall(Unit) { it.cancel() }
            bridgeSonioxCandidate = null
            synchronized(lock) { btChunks.clear(); btTotalBytes = 0 }
            bridging = false; activeIsBluetooth = false // bridge cycle over
            // ffprimary must be stopped on cancel too, not only on stop.
            val ff = synchronized(lock) { ffPrimary.also { ffPrimary = null } }
            ff?.stopAndDrain()
        }
        _level.value = 0f
    }

    // Stops the lines, joins the threads (bounded), then closes the lines, so no read is
    // in flight on a closed line, and returns the primary PCM. Clearing `capturing` first
    // turns a second cancel()/stopAndDrain() into a no-op. A bridged take also stops and
    // closes `btLine`.
    private fun teardown(): ByteArray {
        // Cleared first, so every loop exits at its next check and a second stop or cancel returns
        // early.
        capturing = false
        val l = line
        runCatching { l?.stop() }
        // Stopping the Bluetooth line unblocks the worker's read() so the join below can finish.
        if (bridging) runCatching { btLine?.stop() } // unblock the worker's blocking read()
        thread?.join(THREAD_JOIN_MS)
        if (bridging) btThread?.join(THREAD_JOIN_MS)
        // `line` may have been swapped by a reopen after `l` was read, so the current line is
        // closed in preference.
        runCatching { (line ?: l)?.close() }
        if (bridging) runCatching { btLine?.close() }
        // Second join: closing the lines ends reads that stop() did not unblock.
        thread?.join(THREAD_JOIN_MS)
        if (bridging) btThread?.join(THREAD_JOIN_MS)
        line = null
        thread = null
        if (bridging) { btLine = null; btThread = null }
        return synchronized(lock) {
            val out = AudioConversions.concatenate(chunks)
            chunks.clear(); totalBytes = 0
            out
        }
    }

    private fun peakOf(samples: FloatArray): Float {
        var peak = 0f
        for (s in samples) {
            val a = if (s < 0f) -s else s
            if (a > peak) peak = a
        }
        return peak
    }
}
