/*
 * Captures audio for one take and hands it back resampled to targetRate, in either a direct path
 * or a Bluetooth-bridged path. The direct path in stopAndDrain tears down capture, converts the
 * 16-bit little-endian PCM to floats and resamples it linearly from the capture rate, while a
 * parallel canonical stream is resampled block by block through emitCanonical and flushed by
 * finishCanonical. Bridged takes run a repair lane: a watchdog tick verifies the dropout repair
 * until the take is settled or discarded, and settling moves the buffered Bluetooth PCM into a
 * one-time snapshot. Three monitors guard the state: repairLane is always taken before lock and
 * primaryPublicationLock, never inside them. Sink callbacks run after lock is released.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import javax.sound.sampled.Mixer
import kotlinx.coroutines.flow.MutableStateFlow

class JavaSoundAudioCapture(private val targetRate: Int) : AudioCapture {

    private var canonicalResampler: StreamingLinearResampler? = null
    private val canonicalBlocks = ArrayList<FloatArray>()
    /**
     * Wall-clock origin of the canonical stream; block timestamps are this plus the emitted sample
     * count converted to nanoseconds at targetRate.
     */
    private var canonicalEpochNanos = 0L
    /**
     * Samples already handed to the canonical sink, advanced before each sink call so consecutive
     * blocks get contiguous timestamps.
     */
    private var canonicalEmittedSamples = 0L
    /**
     * Once false, canonical emission stops and canonicalDrain returns null; only
     * invalidateCanonicalLocked clears it.
     */
    @Volatile private var canonicalValid = false
    @Volatile private var takeTelemetry: WindowsEngageTakeTelemetry? = null

    @Volatile private var capturing = false
    private val lock = Any()

    /**
     * Serializes the take's repair lane: settle, discard and the watchdog tick. It is acquired
     * before [lock], never while holding [lock].
     */
    private val repairLane = Any()
    private val primaryPublicationLock = Any()
    /**
     * Native rate of the current take; it is compared against the canonical resampler's source
     * rate on every block.
     */
    @Volatile private var captureRate = 0

    // Bluetooth-bridge state.
    @Volatile private var bridging = false
    /** Bluetooth PCM chunks, guarded by [lock]; drained when the take settles. */
    private val btChunks = ArrayList<ByteArray>()
    /**
     * Running byte count of btChunks, reset to zero together with the chunks when the take
     * settles.
     */
    private var btTotalBytes = 0
    /** Primary mixer of the bridge; part of the anchor carry key. */
    @Volatile private var bridgePrimaryInfo: Mixer.Info? = null

    /** FFmpeg primary capture, claimed under [repairLane]. */
    @Volatile private var ffPrimary: BridgePrimaryCapture? = null

    /**
     * Lane state, guarded by [repairLane]: [laneToken] identifies the take that a watchdog tick
     * belongs to, [laneDisposition] records whether the take is live, settled or discarded.
     */
    private var laneToken: Int = 0
    private var laneDisposition: TakeDisposition = TakeDisposition.LIVE
    /**
     * Null until settle runs, then holds the drained Bluetooth PCM so repeated settles return the
     * same bytes; reset to null by discard.
     */
    private var settledBluetoothPcm: ByteArray? = null
    private var bridgeRepair: WindowsBridgeDropoutRepair? = null
    private val repairWatchdog = WindowsRepairWatchdog()
    private var qaHole = WindowsQaHoleInjector()
    /** Guarded by [primaryPublicationLock]; -1 once the take is settled or discarded. */
    private var primaryPublicationToken: Int = 0

    // Devices and key used to carry the verified anchor forward.
    @Volatile private var bridgeBluetoothInfo: Mixer.Info? = null
    private var anchorCarryKey: String? = null

    // Latches so the dropout escalation is logged once per take.
    private var regionSwitchLogged = false

    private val _level = MutableStateFlow(0f)

    private enum class TakeDisposition {
        LIVE,
        SETTLED,
        DISCARDED,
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
        // verified anchor is still offered but lastAnchor is left unchanged.
        val repair = synchronized(repairLane) { bridgeRepair } ?: return
        val key = synchronized(repairLane) { anchorCarryKey }
        publishVerifiedAnchor(repair) { offset, verifiedAt -> key?.let {
            lastAnchor =
                JavaSoundAudioCapture.PrimarySwitchAnchor(it, offset, verifiedAt)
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
        val resampled = AudioConversions.resampleLinear(native, rate, targetRate)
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

}
