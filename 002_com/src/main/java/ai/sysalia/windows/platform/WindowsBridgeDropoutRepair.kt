/*
 * Repairs dropouts in a primary audio stream at the device's native rate by borrowing matching
 * audio from a second 16 kHz recording, the backstop ring. Primary frames enter through frame()
 * into a DropoutRepair, which calls back into admit for each hole decision, recordAcceptedPatch
 * once a granted patch is used, and deliverTracked for every block it outputs. deliverTracked
 * resamples delivered audio to 16 kHz into a 6,400-sample tail ring. attemptAnchor measures that
 * tail's offset against the backstop, and tryVerify must then judge the aligned backstop distinct
 * before admit will build any patch. Holes that cannot be patched are queued and judged for speech
 * content later, and settle or fenceDiscard publish one VerdictSnapshot. Wide scans run off-thread
 * and may arm a hint that shifts later anchor searches; everything else is guarded by this
 * object's monitor.
 */
package ai.sysalia.windows.platform

import com.telrivio.core.AudioSeam
import com.telrivio.core.BackstopRing
import com.telrivio.core.DropoutEscalation
import com.telrivio.core.DropoutRepair
import com.telrivio.core.DropoutVerdict
import com.telrivio.core.HolePatcher
import java.util.ArrayDeque
import java.util.Locale
import kotlin.math.abs

/**
 * deliver receives native-rate samples with their capture start. initialDeliveredSamples16k
 * continues a 16 kHz delivery count across instances, and a non-null seedAnchorOffsetSamples
 * starts the instance already anchored. nowNanos and wideScanRunner can be replaced so tests
 * control time and threading.
 */
class WindowsBridgeDropoutRepair internal constructor(
    private val ring: BackstopRing,
    private val nativeRate: Int,
    private val takeStartNanos: Long,
    private val generation: Int,
    private val deliver: (FloatArray, Long) -> Unit,
    initialDeliveredSamples16k: Long = 0,
    private val nowNanos: () -> Long = System::nanoTime,
    private val patcher: HolePatcher = HolePatcher(),
    seedAnchorOffsetSamples: Int? = null,
    // observability only: whether the carried anchor seed came from a resolved key
    private val carryKeyResolved: Boolean = false,
    // sink for the wide-scan diagnostic lines
    private val wideScanLog: (String) -> Unit = {},
    // runs a wide scan off the caller's thread; tests may inject synchronous runners
    private val wideScanRunner: (Runnable) -> Unit = DEFAULT_WIDE_SCAN_RUNNER,
    internal val ffmpegGateMillis: Int? = null,
) {
    // Only tryVerify moves this to VERIFIED or, on an IDENTICAL outcome, to DISABLED. Epoch
    // changes and re-anchoring drop VERIFIED back to UNVERIFIED. Nothing in this class ever leaves
    // DISABLED, so disabling lasts for the rest of the instance.
    @Volatile
    var backstopState: Backstop = Backstop.UNVERIFIED
        private set

    // Latched to true whenever escalation.onHole returns true; nothing here resets it.
    @Volatile
    var regionSwitchRequested: Boolean = false
        private set
    // Every hole outcome, whether patched, refused in admit or judged later from the queue, is
    // reported here. Its cause ends up in the verdict snapshot.
    val escalation = DropoutEscalation()

    // Runs before the repair field below is initialised, so a bad rate fails before any thresholds
    // are scaled.
    init {
        // The mirror resamples delivered audio down to 16 kHz, and scaleToNative assumes native
        // spans are at least as long as their 16 kHz counterparts.
        require(nativeRate >= TARGET_RATE) {
            "the dropout repair needs a Bluetooth rate at or above the 16 kHz evidence domain"
        }
    }

    // native rates have no divisibility guarantee against the 16 kHz domain
    private fun scaleToNative(samples16k: Int): Int =
        (samples16k.toLong() * nativeRate / TARGET_RATE).toInt()

    // All thresholds are given in 16 kHz samples and scaled to native ones. At 48,000 Hz, 3,840
    // becomes 11,520, 32,000 becomes 96,000, 192 becomes 576 and 3,200 becomes 9,600. The floors
    // of 1 keep tiny values from scaling to zero.
    private val repair = DropoutRepair(
        scaleToNative(OUTAGE_MIN_JUDGE_SAMPLES),
        scaleToNative(32_000),
        scaleToNative(192).coerceAtLeast(1),
        scaleToNative(CANONICAL_SAMPLES).coerceAtLeast(1),
        nativeRate,
        ::admit,
        ::recordAcceptedPatch,
        ::deliverTracked,
    )
    // Produces the 16 kHz copy of delivered audio that fills the tail and the delivered envelope.
    private val mirror = StreamingLinearResampler(nativeRate, TARGET_RATE)

    // Set by settle and fenceDiscard. After that, frame, tryVerify, adjudicateEvidenceDeadline and
    // wide-scan dispatch all return at once.
    private var fenced = false
    // Passed to patcher.decide and used to timestamp the delivered envelope by sample count rather
    // than by capture stamps.
    private var deliveredSamples16k: Long = initialDeliveredSamples16k

    // Capture time at which the last delivered block ended. tryVerify and attemptAnchor treat it
    // as the end of the tail.
    @Volatile
    var lastDeliveredEndNanos: Long = takeStartNanos
        private set

    // Circular copy of the last 6,400 mirrored samples, which is 400 ms at 16 kHz.
    private val tail = FloatArray(TAIL_SAMPLES)
    // Saturates at TAIL_SAMPLES. Verification and anchoring need a full tail, while admit needs at
    // least 2,560 samples.
    private var tailFill = 0
    // Index of the next write, so the newest sample sits just before it.
    private var tailHead = 0
    // Stamp of the last tryVerify that passed the throttle.
    private var lastVerifyAttemptNanos = 0L

    // Moves UNANCHORED → PROVISIONAL → ANCHORED through attemptAnchor. Primary-epoch changes,
    // backstop-epoch changes and re-anchoring send it back to UNANCHORED.
    @Volatile
    var anchorState: AnchorState = AnchorState.UNANCHORED
        private set
    @Volatile
    var anchorOffsetSamples: Int = 0
        private set
    // The first of two measurements that must agree before promotion, with its time and backstop
    // epoch.
    private var provisionalOffset = 0
    private var provisionalAtNanos = 0L
    // HINT whenever either promoting measurement was hint-shifted. admit refuses every hole while
    // the anchor carries HINT provenance.
    @Volatile
    var anchorProvenance: AnchorProvenance = AnchorProvenance.CLOCK
        private set
    // the provisional placement came from a hint-shifted attempt
    private var provisionalShifted = false
    // Diagnostic counters that only appear in summary().
    var anchorAttempts = 0
        private set
    var reanchors = 0
        private set
    var lastAnchorElapsedMs = -1
        private set
    var lastAnchorReason = AnchorAttemptReason.NONE
        private set
    // Indexed by AnchorAttemptReason ordinal; NONE is never counted.
    private val anchorReasonCounts =
        IntArray(AnchorAttemptReason.entries.size)
    // Keyed as "reason.side", for example "weak.pri_only".
    private val anchorEvidenceCounts = HashMap<String, Int>()
    // Highest AudioSeam.segmentLevel seen on the tail and on backstop segments during anchor
    // attempts.
    var tailLevelMax = 0f
        private set
    var segmentLevelMax = 0f
        private set
    // Fixed at construction; re-anchoring does not clear it.
    val anchorSeeded: Boolean = seedAnchorOffsetSamples != null

    // where the last anchor attempt placed the tail, in 20 ms frames
    var placementRawEndFrames = 0
        private set
    var placementSegmentStartFrames = 0
        private set
    var placementSegmentEndFrames = 0
        private set
    var placementTailEndFrames = 0
        private set
    var placementSegmentEpoch = -1
        private set
    // Until the first anchor attempt measures a segment, the placement fields print as "none".
    private var placementMeasured = false
    // Timestamped histories of delivered and backstop audio that wide scans plan from. Both stop
    // growing once diagnosticsFenced is set.
    private val deliveredEnvelope = AnchorEnvelopeHistory(takeStartNanos)
    private val backstopEnvelope = AnchorEnvelopeHistory(takeStartNanos)
    // Long.MIN_VALUE marks it unset. The first non-empty mirrored block fixes this stamp, and
    // later blocks are placed by counting samples from it.
    private var mirrorAnchorNanos = Long.MIN_VALUE
    private var mirrorAnchorSamples16k = 0L
    // The live hint used to shift anchor searches. lastHint keeps the most recent one for
    // diagnostics after it is invalidated.
    private var anchorHint: AnchorHint? = null
    // Collects wide-scan observations until one is Armed. It is cleared when a hint arms or is
    // invalidated.
    private val confirmation = AnchorHintConfirmation()
    // Counts strong wide-scan peaks rejected for falling outside the gate corridor. The low and
    // high bounds are recorded only when a gate exists.
    var hintCorridorRefusals = 0
        private set
    var hintCorridorLowMs: Int? = null
        private set
    var hintCorridorHighMs: Int? = null
        private set
    // Proactive scans skipped because their tail end fell within 4 frames of the last dispatched
    // one.
    var wideScansDuplicateTail = 0
        private set
    var geometricInvalidations = 0
        private set
    // Consecutive shifted attempts where no lag in the search band could place the whole tail
    // inside the segment.
    var geometricInfeasibleStreak = 0
        private set
    // Tail end frame of the last dispatched scan, used to suppress near-duplicate proactive scans.
    private var lastDispatchedTailEndFrameIndex: Int? = null
    private var lastHint: AnchorHint? = null
    var lastHintInvalidation = HintInvalidation.NONE
        private set
    var shiftedAttempts = 0
        private set
    var unshiftedAttempts = 0
        private set
    var shiftedFailureStreak = 0
        private set
    var hintReacquisitions = 0
        private set
    var anchorControlAttempts = 0
        private set
    // Set after a hint fails three times. The next anchor attempt then runs unshifted and counts
    // as a control attempt.
    private var pendingUnshiftedControl = false
    // Allows one scan at a time. It is reserved under the lock when dispatching and released by
    // releaseWideScan or when the runner throws.
    private var wideScanInFlight = false
    var wideScansCompleted = 0
        private set
    var wideScansProactive = 0
        private set
    var wideScansReacquisition = 0
        private set
    // Extra scans that may run past WIDE_SCAN_CAP. invalidateHint grants them, and publishWideScan
    // spends them.
    private var reacquisitionScansRemaining = 0
    var wideScansSkippedHistory = 0
        private set
    var wideScansBusy = 0
        private set
    var wideScansDeadline = 0
        private set
    var wideScansFenced = 0
        private set
    var wideScansSubmitFailed = 0
        private set
    // Sized to WIDE_SCAN_CAP, but reacquisition scans can add entries beyond that.
    private val wideBestOffsetsMs = ArrayList<Int>(WIDE_SCAN_CAP)
    // written by the background publisher, read by diagnostics
    @Volatile
    internal var lastWideScanResult: AnchorWideScan.Result? = null
        private set
    @Volatile
    var lastWideScanThreadId = -1L
        private set
    @Volatile
    var lastWideScanHeldLock = false
        private set
    // Volatile because runWideScan and noteBackstopFrames read it without holding the lock.
    @Volatile
    private var diagnosticsFenced = false
    // Absolute measured offset, which is the hint plus the candidate, from the latest anchor
    // attempt that produced one.
    var lastBestOffset: Int? = null
        private set
    // Counts candidates beyond ±6,080 samples, that is, within one 320-sample frame of the ±6,400
    // search edge.
    var boundaryHits = 0
        private set
    // weak-peak or ambiguous-ratio anchor misses
    var anchorContentfulMisses = 0
        private set
    // anchorEpoch is the backstop epoch the anchor was measured in, and every anchored ring read
    // is pinned to it. It starts pinned so an unseeded instance adopts an epoch only at promotion.
    private var anchorEpoch = -1
    // The seed init below clears this so maybeDemoteOnEpochChange adopts the first observed epoch
    // instead of demoting the anchor.
    private var anchorEpochPinned = true

    // Captured when tryVerify returns DISTINCT. It is nulled whenever the anchor or the backstop
    // loses that standing.
    data class VerifiedAnchor(
        val offsetSamples: Int,
        val verifiedAtNanos: Long,
        val provenance: AnchorProvenance,
    )

    // Read by callers only through verifiedAnchorSnapshot, under the lock.
    private var verifiedAnchor: VerifiedAnchor? = null
    // Backstop epoch of the provisional measurement. A second measurement from another epoch
    // restarts the provisional phase instead of promoting.
    private var provisionalEpoch = -1

    // Placed after the anchor field initialisers so its writes are not overwritten. A seed skips
    // the provisional phase entirely.
    init {
        if (seedAnchorOffsetSamples != null) {
            anchorOffsetSamples = seedAnchorOffsetSamples
            anchorState = AnchorState.ANCHORED
            anchorEpochPinned = false
        }
    }

    // Grows with weak or ambiguous verify results and ALIGNMENT refusals. It resets only on
    // re-anchor, primary-epoch change or epoch demotion, not on success.
    private var alignedFailureStreak = 0
    // Verdict inputs, all measured in 16 kHz samples.
    var patchedPositiveSamples: Long = 0L
        private set
    var unrepairedPositiveSamples: Long = 0L
        private set
    var contentNegativeSamples: Long = 0L
        private set
    // Largest single content-positive unrepaired hole, counted in 16 kHz samples.
    var largestPositiveOutageSamples: Long = 0L
        private set
    // Outages evicted from the full queue without being judged.
    var droppedOutageWindows = 0
        private set
    // One counter per HolePatcher refusal reported by decide.
    var refusedAlignment = 0
        private set
    var refusedContent = 0
        private set
    var refusedParallelZero = 0
        private set
    var refusedBudget = 0
        private set
    var refusedElapsed = 0
        private set
    // Incremented for every refuseUnknown call; the counters below split it by cause.
    var refusedUnavailable = 0
        private set
    var unknownUnverified = 0
        private set
    var unknownRightLag = 0
        private set
    var unknownLeftMissing = 0
        private set
    var unknownEpoch = 0
        private set
    var unknownContention = 0
        private set
    var refusedQuarantine = 0
        private set
    // Outcomes of holes that were told to wait at least once. Deadline and final counts overlap
    // with patch and refuse counts.
    var waitPatch = 0
        private set
    var waitRefuse = 0
        private set
    var waitDeadline = 0
        private set
    var waitFinal = 0
        private set
    var waitMsMax = 0L
        private set
    // Set at most once; the backstop is disabled at the same moment.
    var mirrorFailed = false
        private set
    // Tracks the hole currently being decided. It is created on first admission and cleared when
    // that hole reaches a terminal answer.
    private var waitPin: WaitPin? = null
    // set around the re-offer so a resolved wait records its true cause
    private var expiryAdjudication = false
    // Set only around repair.finish in settle so that resolved waits count as final.
    private var drainAdjudication = false
    // Epoch of the primary stream as last passed to frame().
    private var primaryEpoch = 0
    // Long.MIN_VALUE means no queued outage can predate the epoch until frame sees its first
    // change.
    private var primaryEpochStartNanos = Long.MIN_VALUE
    // Written once by computeSnapshotLocked and read without the lock by verdictSnapshot.
    @Volatile
    private var snapshot: VerdictSnapshot? = null

    // refused holes wait here until the backstop can judge their content
    private class PendingOutage(
        val runId: Long,
        val startNanos: Long,
        val samples16k: Int,
        val enqueuedAtNanos: Long,
    )

    // FIFO of refused holes, capped at OUTAGE_QUEUE_CAP. It is processed strictly from the head.
    private val pendingOutages = ArrayDeque<PendingOutage>()

    // Records where an accepted patch ended in backstop time, so the next continuation of the same
    // run can be held to that placement.
    private class PatchProvenance(
        val runId: Long,
        val windowStartNanos: Long,
        val endNanos: Long,
        val primaryEpoch: Int,
        val backstopEpoch: Int,
        val holeSamples16k: Int,
    )
    // patchProvenance is the last accepted patch. pendingAcceptance is a grant still waiting for
    // recordAcceptedPatch to confirm it.
    private var patchProvenance: PatchProvenance? = null
    // Set in admit when a Grant is returned and consumed by recordAcceptedPatch whether or not it
    // matches.
    private var pendingAcceptance: PatchProvenance? = null

    val hintObservationsRecorded: Int get() = confirmation.recorded
    val hintAgreements: Int get() = confirmation.agreements
    val hintDisagreements: Int get() = confirmation.disagreements
    val hintAmbiguousRefusals: Int get() = confirmation.ambiguousRefusals
    // True while no hint is active and the confirmation still holds observations that have not
    // armed.
    val hintConfirmationPending: Boolean get() = anchorHint == null && confirmation.pending > 0
    val anchorHintMs: Int? get() = lastHint?.offsetMs
    val hintActive: Boolean get() = anchorHint != null

    // Synchronized so the pair of anchor offset and provenance is read consistently with
    // tryVerify's writes.
    @Synchronized
    fun verifiedAnchorSnapshot(): VerifiedAnchor? = verifiedAnchor

    private fun clearAnchorProvenance() {
        anchorProvenance = AnchorProvenance.CLOCK
        provisionalShifted = false
    }

    // Running sample counts of the mirror, native in and 16 kHz out.
    internal val mirrorInputSamples: Long get() = mirror.inputSamples
    internal val mirrorOutputSamples: Long get() = mirror.outputSamples
    // Hole statistics from DropoutRepair, counted in native samples.
    val holesDetected: Int get() = repair.holesDetected
    val holesPatched: Int get() = repair.holesPatched
    val holeSamplesTotalNative: Long get() = repair.holeSamplesTotal
    val patchedSamplesNative: Long get() = repair.patchedSamples

    // 16 kHz samples covering a native span: floor of the start, ceil of the end
    internal fun requiredSpan16k(fromNative: Long, toNative: Long): Int {
        // An empty or reversed span needs no 16 kHz samples.
        if (toNative <= fromNative) return 0
        // Rounding outward covers every partial sample. At 48 kHz, native 100..250 maps to 33..84,
        // which is 51 samples where an exact ratio gives 50.
        val startSample = (fromNative * TARGET_RATE / nativeRate)
        val endSample = (toNative * TARGET_RATE + nativeRate - 1) / nativeRate
        return (endSample - startSample).toInt()
    }

    // Entry point for primary audio. Under the lock it applies any epoch change, hands the frame
    // to DropoutRepair (which may call admit, recordAcceptedPatch and deliverTracked), then
    // retries queued outages.
    fun frame(
        samples: FloatArray,
        captureStartNanos: Long,
        primaryEpochIn: Int = 0,
    ) {
        synchronized(this) {
            // Frames arriving after a fence are dropped without being delivered.
            if (fenced) return
            // a new primary epoch drops the carried tail and the anchor
            if (primaryEpochIn != primaryEpoch) {
                // Tail audio from the old epoch would be compared against new backstop positions,
                // so the ring is emptied and must refill to 6,400 samples.
                tailFill = 0
                tailHead = 0
                primaryEpoch = primaryEpochIn
                primaryEpochStartNanos = captureStartNanos
                anchorState = AnchorState.UNANCHORED
                alignedFailureStreak = 0
                verifiedAnchor = null
                clearAnchorProvenance()
                // Only VERIFIED is demoted; a DISABLED backstop stays disabled.
                if (backstopState == Backstop.VERIFIED) {
                    backstopState = Backstop.UNVERIFIED
                }
                // A hole still awaiting evidence is re-offered with the flag the deadline path
                // uses. Its pin carries the old primary epoch, so admit refuses it as EPOCH.
                if (repair.awaitingEvidence()) {
                    repair.reofferEvidence(true)
                }
            }
            // Repair runs before the outage queue so that holes refused during this frame are
            // already queued when it is evaluated.
            repair.frame(samples, captureStartNanos)
            evaluatePendingOutages()
        }
    }

    // False after a fence even if DropoutRepair still holds a pending window.
    fun awaitingEvidence(): Boolean = synchronized(this) { !fenced && repair.awaitingEvidence() }

    // Null until settle or fenceDiscard has run.
    fun verdictSnapshot(): VerdictSnapshot? = snapshot

    // end of audio: close every open window and publish the verdict once
    fun settle() {
        synchronized(this) {
            if (fenced) return
            // Fencing first stops wide-scan dispatch and any further frames while finish drains
            // the repair.
            fenced = true
            diagnosticsFenced = true
            // A FENCE invalidation grants no reacquisition scans.
            invalidateHint(HintInvalidation.FENCE)
            // Flags waits resolved by finish as final in recordWaitTerminal.
            drainAdjudication = true
            repair.finish()
            drainAdjudication = false
            // With finalAttempt every queued outage is either judged now or counted
            // content-negative, which empties the queue before the snapshot.
            evaluatePendingOutages(finalAttempt = true)
            computeSnapshotLocked()
        }
    }

    // Ends the take without judging content. Whatever repair.discard returns is converted from
    // native samples and counted content-negative, and queued outages are counted the same way.
    fun fenceDiscard() {
        synchronized(this) {
            fenced = true
            diagnosticsFenced = true
            invalidateHint(HintInvalidation.FENCE)
            // The returned native span is converted from sample 0, so it rounds up to whole 16 kHz
            // samples.
            contentNegativeSamples += requiredSpan16k(0L, repair.discard().toLong())
            waitPin = null
            patchProvenance = null
            pendingAcceptance = null
            // any unjudged outage is recorded without a content claim
            while (true) {
                val outage = pendingOutages.pollFirst() ?: break
                contentNegativeSamples += outage.samples16k
            }
            computeSnapshotLocked()
        }
    }

    // Synchronized so it cannot interleave with a verify or admit in progress; the disabled state
    // is permanent.
    fun disableBackstop() = synchronized(this) {
        backstopState = Backstop.DISABLED
        verifiedAnchor = null
    }

    // The first caller fixes the snapshot; a later settle or fenceDiscard leaves it unchanged.
    private fun computeSnapshotLocked() {
        if (snapshot != null) return
        val verdict = DropoutVerdict.classify(
            patchedPositiveSamples,
            unrepairedPositiveSamples,
            largestPositiveOutageSamples,
            escalation.cause,
        )
        snapshot = VerdictSnapshot(
            generation = generation,
            verdict = verdict,
            patchedPositiveSamples = patchedPositiveSamples,
            unrepairedPositiveSamples = unrepairedPositiveSamples,
            regionSwitchCause = escalation.cause,
        )
    }

    // Queues a refused hole for later content judgment.
    private fun classifyOutage(runId: Long, holeStartNanos: Long, holeSamples16k: Int) {
        // On the ninth outage, the oldest is evicted unjudged as content-negative and counted as
        // dropped.
        if (pendingOutages.size >= OUTAGE_QUEUE_CAP) {
            contentNegativeSamples += pendingOutages.removeFirst().samples16k
            droppedOutageWindows++
        }
        pendingOutages += PendingOutage(runId, holeStartNanos, holeSamples16k, nowNanos())
    }

    // Returns at the first head outage that must keep waiting, so later outages never overtake it.
    // The epoch check runs first so a changed backstop epoch demotes the anchor before any window
    // is read.
    private fun evaluatePendingOutages(finalAttempt: Boolean = false) {
        maybeDemoteOnEpochChange()
        while (true) {
            val oldest = pendingOutages.firstOrNull() ?: return
            // An outage waits at most 3 s from enqueue; after that, or on the final attempt, any
            // missing evidence makes it content-negative.
            val deadlinePassed = finalAttempt ||
                nowNanos() - oldest.enqueuedAtNanos >= OUTAGE_PENDING_DEADLINE_NANOS
            // Holes from before the current primary epoch cannot be mapped through the current
            // anchor.
            if (oldest.startNanos < primaryEpochStartNanos) {
                if (!deadlinePassed) return
                contentNegativeSamples += oldest.samples16k
                pendingOutages.removeFirst()
                continue
            }
            if (backstopState != Backstop.VERIFIED) {
                if (!deadlinePassed) return
                contentNegativeSamples += oldest.samples16k
                pendingOutages.removeFirst()
                continue
            }
            // A hole of 3,200 samples spans 3,200 × 62,500 ns = 200 ms in backstop time.
            val startNanos = anchoredStamp(oldest.startNanos)
            val endNanos = startNanos + oldest.samples16k * NANOS_PER_SAMPLE
            val coverage = ring.coverage()
            if (coverage == null) {
                if (!deadlinePassed) return
                contentNegativeSamples += oldest.samples16k
                pendingOutages.removeFirst()
                continue
            }
            // wait for coverage past the hole unless the deadline has passed
            if (coverage.second < endNanos + OUTAGE_DRIFT_MARGIN_NANOS && !deadlinePassed) {
                return
            }
            // The 60 ms margin on each side is clipped to what the ring covers. With full coverage
            // that 200 ms hole becomes a 320 ms window of 5,120 samples.
            val from = maxOf(startNanos - OUTAGE_DRIFT_MARGIN_NANOS, coverage.first)
            val to = minOf(endNanos + OUTAGE_DRIFT_MARGIN_NANOS, coverage.second)
            val samples = ((to - from) / NANOS_PER_SAMPLE).toInt()
            // Below 3,840 samples (240 ms) the window is not judged and counts as
            // content-negative.
            if (samples < OUTAGE_MIN_JUDGE_SAMPLES) {
                // too short to judge content
                contentNegativeSamples += oldest.samples16k
                pendingOutages.removeFirst()
                continue
            }
            val window = FloatArray(samples.coerceAtMost(33_922))
            // Anchored reads are pinned to the anchor's backstop epoch; otherwise the ring is read
            // unpinned.
            val epochPin = if (anchorState == AnchorState.ANCHORED) anchorEpoch else null
            if (!ring.window(from, window, epochPin)) {
                if (!deadlinePassed) return
                contentNegativeSamples += oldest.samples16k
                pendingOutages.removeFirst()
                continue
            }
            pendingOutages.removeFirst()
            // A window counts as content-positive at 6 or more content frames, the same threshold
            // recordAnchorEvidence uses.
            val contentPositive = AudioSeam.contentFrames(window) >= 6
            if (contentPositive) {
                unrepairedPositiveSamples += oldest.samples16k
                if (oldest.samples16k > largestPositiveOutageSamples) {
                    largestPositiveOutageSamples = oldest.samples16k.toLong()
                }
            } else {
                contentNegativeSamples += oldest.samples16k
            }
            // Reported as unpatched. A true return latches the region-switch request.
            if (escalation.onHole(
                    oldest.runId,
                    false,
                    contentPositive,
                    oldest.samples16k,
                    nowNanos(),
                )) {
                regionSwitchRequested = true
            }
        }
    }

    // Runs an anchor attempt while unanchored. Once anchored, it compares the full tail against
    // the aligned backstop. Only an UNVERIFIED backstop with a full 6,400-sample tail is
    // considered.
    @JvmOverloads
    @Synchronized
    fun tryVerify(bypassThrottle: Boolean = false) {
        if (fenced) return
        maybeDemoteOnEpochChange()
        if (backstopState != Backstop.UNVERIFIED || tailFill < TAIL_SAMPLES) return
        val now = nowNanos()
        // Attempts are spaced at least 500 ms apart unless the evidence deadline asks for a
        // bypass.
        if (!bypassThrottle && now - lastVerifyAttemptNanos < VERIFY_THROTTLE_NANOS) return
        lastVerifyAttemptNanos = now
        // The throttle slot is spent on the anchor attempt, so verification itself waits for a
        // later call.
        if (anchorState != AnchorState.ANCHORED) {
            attemptAnchor(now)
            return
        }
        // With the minimum 640-sample budget, probeLeft is 7,360 and probeRight 960. The read
        // starts 960 samples before the mapped tail start, so the tail ends at index 7,360, which
        // is probeLeft, inside an 8,320-sample window.
        val budget = driftBudget(lastDeliveredEndNanos)
        val probeLeft = TAIL_SAMPLES + budget + 320
        val probeRight = budget + 320
        val probeWindow = anchoredWindow(
            primaryStampNanos = lastDeliveredEndNanos - TAIL_SAMPLES * NANOS_PER_SAMPLE,
            left = probeLeft - TAIL_SAMPLES,
            right = TAIL_SAMPLES + probeRight,
        ) ?: return
        // the bypass is spent once per wait pin
        if (bypassThrottle) waitPin?.bypassSpent = true
        // The copy is oldest-first, matching the probe's time order.
        when (patcher.verifyDistinct(tailCopy(TAIL_SAMPLES), probeWindow, probeLeft, budget)) {
            HolePatcher.Verify.DISTINCT -> {
                backstopState = Backstop.VERIFIED
                verifiedAnchor = VerifiedAnchor(
                    offsetSamples = anchorOffsetSamples,
                    verifiedAtNanos = nowNanos(),
                    provenance = anchorProvenance,
                )
            }
            HolePatcher.Verify.IDENTICAL -> {
                // Nothing here leaves DISABLED, so an IDENTICAL outcome ends backstop use for this
                // instance.
                backstopState = Backstop.DISABLED
                verifiedAnchor = null
            }
            HolePatcher.Verify.INDECISIVE -> {
                // Only weak-peak and ambiguous-ratio results push toward a re-anchor; other
                // indecisive reasons are retried by later calls.
                if (patcher.lastVerifyReason == HolePatcher.Reason.WEAK_PEAK ||
                    patcher.lastVerifyReason == HolePatcher.Reason.AMBIGUOUS_RATIO) {
                    noteAlignedFailure()
                }
            }
        }
    }

    // Called periodically while a hole waits. Before 350 ms it re-offers the hole as retryable.
    // After that it allows one throttle-bypassing verify when the backstop already holds the whole
    // decision window, then re-offers the hole as final.
    @Synchronized
    fun adjudicateEvidenceDeadline() {
        if (fenced || !repair.awaitingEvidence()) return
        val pin = waitPin ?: return
        // Waiting time is measured from the pin's first admission, not from the latest re-offer.
        if (nowNanos() - pin.waitStartNanos < WAIT_DEADLINE_NANOS) {
            repair.reofferEvidence(false)
            return
        }
        // one last verification attempt before the expiring re-offer
        if (backstopState == Backstop.UNVERIFIED && !pin.bypassSpent &&
            anchorState == AnchorState.ANCHORED && tailFill >= TAIL_SAMPLES &&
            decisionEvidenceReady()) {
            tryVerify(true)
        }
        // Set only around the final re-offer so that a wait resolved there is counted as a
        // deadline outcome.
        expiryAdjudication = true
        repair.reofferEvidence(true)
        expiryAdjudication = false
    }

    // Measures the tail's offset in the newest backstop segment, optionally shifted by a hint. Two
    // agreeing measurements, at least 1 s apart and from the same epoch, promote the average to
    // the anchor. Each attempt also feeds placement, hint and wide-scan bookkeeping.
    private fun attemptAnchor(now: Long) {
        anchorAttempts++
        val need = 19_200
        // Asks for 19,200 to 20,800 contiguous samples, which is 1.2 to 1.3 s at 16 kHz.
        val segment = ring.tryLatestContiguous(need, need + ANCHOR_MARGIN_SAMPLES)
        // Without a segment there is nothing to measure; a proactive scan may still go out if no
        // hint is active.
        if (segment == null) {
            lastAnchorReason = AnchorAttemptReason.COVERAGE
            anchorReasonCounts[AnchorAttemptReason.COVERAGE.ordinal]++
            maybeDispatchProactiveWideScan()
            return
        }
        // A pending control attempt ignores the hint without invalidating it. applicableHint drops
        // a hint whose epochs no longer match.
        val hint = if (pendingUnshiftedControl) null else applicableHint(segment.epoch)
        if (pendingUnshiftedControl) {
            pendingUnshiftedControl = false
            anchorControlAttempts++
        }
        val hintSamples = hint?.offsetSamples ?: 0
        if (hint != null) shiftedAttempts++ else unshiftedAttempts++
        val tailSamples = tailCopy(TAIL_SAMPLES)
        // A 1,000 ms hint is 16,000 samples and moves the searched tail end 1 s earlier.
        val shiftedTailEnd = shiftedTailEndNanos(lastDeliveredEndNanos, hintSamples)
        val measureStart = nowNanos()
        // The search band is ±6,400 samples around the shifted tail end.
        val result = patcher.measureAnchor(
            tailSamples,
            segment.samples,
            segment.startNanos,
            shiftedTailEnd,
            ANCHOR_SEARCH_MAX_SAMPLES,
            ANCHOR_SEARCH_MIN_SAMPLES,
        )
        lastAnchorElapsedMs = ((nowNanos() - measureStart) / 1_000_000L).toInt()
        lastAnchorReason = when (result.reason) {
            HolePatcher.Reason.OK -> AnchorAttemptReason.OK
            HolePatcher.Reason.QUIET -> AnchorAttemptReason.QUIET
            HolePatcher.Reason.WEAK_PEAK -> AnchorAttemptReason.WEAK_PEAK
            HolePatcher.Reason.AMBIGUOUS_RATIO -> AnchorAttemptReason.AMBIGUOUS_RATIO
            HolePatcher.Reason.ELAPSED -> AnchorAttemptReason.ELAPSED
            HolePatcher.Reason.COVERAGE -> AnchorAttemptReason.COVERAGE
            HolePatcher.Reason.CONTENTION -> AnchorAttemptReason.CONTENTION
        }
        anchorReasonCounts[lastAnchorReason.ordinal]++
        recordAnchorEvidence(lastAnchorReason, tailSamples, segment.samples)
        recordPlacement(segment, shiftedTailEnd)
        noteShiftedOutcome(hint != null, lastAnchorReason)
        noteGeometry(hint != null, rawEndIndex(shiftedTailEnd, segment.startNanos), segment.samples.size)
        // Contentful misses dispatch counted scans whose skips are tallied as busy or missing
        // history. Other outcomes only try a proactive scan, which an active hint suppresses.
        if (lastAnchorReason != AnchorAttemptReason.WEAK_PEAK &&
            lastAnchorReason != AnchorAttemptReason.AMBIGUOUS_RATIO) {
            maybeDispatchProactiveWideScan()
        } else {
            anchorContentfulMisses++
            maybeDispatchWideScan()
        }
        // The candidate is relative to the shifted tail end, so adding the hint gives the absolute
        // offset.
        patcher.lastMeasureBestOffset?.let { candidate ->
            lastBestOffset = hintSamples + candidate
            // best peak within one frame of the search band edge
            if (candidate > 6_080 || candidate < -6_080) boundaryHits++
        }
        // An attempt without an offset leaves the anchor state unchanged.
        val measured = result.offsetSamples ?: return
        val offset = hintSamples + measured
        when (anchorState) {
            // The first usable measurement becomes provisional, with its time, epoch and shift
            // recorded.
            AnchorState.UNANCHORED -> {
                provisionalOffset = offset
                provisionalAtNanos = now
                provisionalEpoch = segment.epoch
                provisionalShifted = hint != null
                anchorState = AnchorState.PROVISIONAL
            }
            AnchorState.PROVISIONAL -> {
                // two agreeing measurements, far enough apart, promote the anchor
                if (segment.epoch == provisionalEpoch &&
                    abs(offset - provisionalOffset) <= ANCHOR_RESIDUAL_SAMPLES) {
                    // An agreeing measurement less than 1 s later keeps the provisional and waits
                    // for a later one.
                    if (now - provisionalAtNanos < ANCHOR_AGREEMENT_GAP_NANOS) return
                    // Measurements of 4,000 and 4,400 differ by 400, within 640, and promote an
                    // anchor at 4,200.
                    anchorOffsetSamples = (offset + provisionalOffset) / 2
                    anchorEpoch = segment.epoch
                    anchorEpochPinned = true
                    anchorState = AnchorState.ANCHORED
                    // Either shifted measurement taints the anchor as HINT, which admit later
                    // quarantines.
                    anchorProvenance = if (hint == null && !provisionalShifted) {
                        AnchorProvenance.CLOCK
                    } else {
                        AnchorProvenance.HINT
                    }
                    // A new anchor has not been verified yet.
                    verifiedAnchor = null
                } else {
                    // A disagreeing or other-epoch measurement replaces the provisional and
                    // restarts the 1 s gap.
                    provisionalOffset = offset
                    provisionalAtNanos = now
                    provisionalEpoch = segment.epoch
                    provisionalShifted = hint != null
                }
            }
            // tryVerify calls this only while unanchored, so this branch has nothing to do.
            AnchorState.ANCHORED -> {}
        }
    }

    // Classifies which side carried content (6 or more content frames) for the evidence histogram
    // and tracks the peak levels of both inputs.
    private fun recordAnchorEvidence(reason: AnchorAttemptReason, primary: FloatArray, segment: FloatArray) {
        val primaryContent = AudioSeam.contentFrames(primary) >= 6
        val segmentContent = AudioSeam.contentFrames(segment) >= 6
        val side = when {
            primaryContent && segmentContent -> "both"
            primaryContent -> "pri_only"
            segmentContent -> "seg_only"
            else -> "neither"
        }
        // Keys sort alphabetically in the rendered summary.
        val key = "${reason.token}.$side"
        anchorEvidenceCounts[key] = (anchorEvidenceCounts[key] ?: 0) + 1
        val primaryLevel = AudioSeam.segmentLevel(primary)
        if (primaryLevel > tailLevelMax) tailLevelMax = primaryLevel
        val segmentLevel = AudioSeam.segmentLevel(segment)
        if (segmentLevel > segmentLevelMax) segmentLevelMax = segmentLevel
    }

    @Synchronized
    fun anchorEvidenceHistogram(): Map<String, Int> = anchorEvidenceCounts.toMap()

    // Reasons with zero counts are left out.
    @Synchronized
    fun anchorReasonHistogram(): Map<AnchorAttemptReason, Int> =
        AnchorAttemptReason.entries
            .associateWith { anchorReasonCounts[it.ordinal] }
            .filterValues { it > 0 }

    private fun renderAnchorHistogram(): String =
        AnchorAttemptReason.entries
            .filter { anchorReasonCounts[it.ordinal] > 0 }
            .joinToString(",") { "${it.token}:${anchorReasonCounts[it.ordinal]}" }
            .ifEmpty { "none" }

    private fun renderAnchorEvidence(): String =
        anchorEvidenceCounts.entries
            .sortedBy { it.key }
            .joinToString(",") { "${it.key}:${it.value}" }
            .ifEmpty { "none" }

    // Locale.ROOT keeps the decimal separator a period regardless of the system locale.
    private fun renderLevel(value: Float): String = "%.3f".format(Locale.ROOT, value)

    // Drops an anchor whose backstop epoch no longer matches the ring's newest epoch, also
    // demoting VERIFIED. If the ring reports no epoch, nothing changes.
    private fun maybeDemoteOnEpochChange() {
        if (anchorState != AnchorState.ANCHORED) return
        val newest = ring.tryNewestEpoch() ?: return
        // A seeded anchor has no measured epoch, so it adopts the first one seen instead of being
        // demoted.
        if (!anchorEpochPinned) {
            // a seeded anchor adopts the first observed backstop epoch
            anchorEpoch = newest
            anchorEpochPinned = true
            return
        }
        // Any epoch change invalidates the offset, because the anchor was measured against the old
        // epoch's timeline.
        if (newest == anchorEpoch) return
        anchorState = AnchorState.UNANCHORED
        alignedFailureStreak = 0
        verifiedAnchor = null
        clearAnchorProvenance()
        if (backstopState == Backstop.VERIFIED) backstopState = Backstop.UNVERIFIED
    }

    // maps a primary stamp into backstop time once anchored
    private fun anchoredStamp(primaryStampNanos: Long): Long {
        val anchored = anchorState == AnchorState.ANCHORED
        // Before anchoring, stamps pass through unchanged. An offset of 1,600 samples maps a
        // primary stamp 100 ms earlier.
        return primaryStampNanos - (if (anchored) anchorOffsetSamples else 0) * NANOS_PER_SAMPLE
    }

    // Reads left + right backstop samples starting left samples before the mapped stamp. The read
    // is pinned to the anchor epoch when anchored, and any failed read returns null.
    private fun anchoredWindow(
        primaryStampNanos: Long,
        left: Int,
        right: Int,
    ): FloatArray? {
        val destination = FloatArray(left + right)
        val pin = if (anchorState == AnchorState.ANCHORED) anchorEpoch else null
        val start = anchoredStamp(primaryStampNanos) - left * NANOS_PER_SAMPLE
        return if (ring.window(start, destination, pin)) destination else null
    }

    // Three accumulated failures unanchor the instance, at most twice per instance. After that,
    // failures still accumulate but nothing further happens.
    private fun noteAlignedFailure() {
        alignedFailureStreak++
        if (alignedFailureStreak >= REANCHOR_FAILURE_STREAK &&
            reanchors < MAX_REANCHORS) {
            reanchors++
            alignedFailureStreak = 0
            anchorState = AnchorState.UNANCHORED
            verifiedAnchor = null
            clearAnchorProvenance()
            // the next tail window must re-verify under the new placement
            if (backstopState == Backstop.VERIFIED) backstopState = Backstop.UNVERIFIED
        }
    }

    // Returns the hint only when both its primary and backstop epochs still match; a mismatch
    // invalidates it permanently.
    private fun applicableHint(segmentEpoch: Int): AnchorHint? {
        val hint = anchorHint ?: return null
        if (hint.primaryEpoch != primaryEpoch) {
            invalidateHint(HintInvalidation.PRIMARY_EPOCH)
            return null
        }
        if (hint.backstopEpoch != segmentEpoch) {
            invalidateHint(HintInvalidation.BACKSTOP_EPOCH)
            return null
        }
        return hint
    }

    // Only shifted attempts count. OK resets the streak, and three weak or ambiguous results drop
    // the hint and schedule an unshifted control attempt.
    private fun noteShiftedOutcome(shifted: Boolean, reason: AnchorAttemptReason) {
        if (!shifted) return
        when (reason) {
            AnchorAttemptReason.OK -> shiftedFailureStreak = 0
            AnchorAttemptReason.WEAK_PEAK, AnchorAttemptReason.AMBIGUOUS_RATIO -> {
                shiftedFailureStreak++
                if (shiftedFailureStreak >= HINT_FAILURE_STREAK) {
                    invalidateHint(HintInvalidation.FAILURE_STREAK)
                    pendingUnshiftedControl = true
                }
            }
            else -> {}
        }
    }

    // For shifted attempts, three consecutive ones where no lag fits the tail inside the segment
    // invalidate the hint.
    private fun noteGeometry(shifted: Boolean, rawEndIndex: Int, segmentSamples: Int) {
        if (!shifted) return
        if (anyReachableCandidate(rawEndIndex, segmentSamples)) {
            geometricInfeasibleStreak = 0
            return
        }
        geometricInfeasibleStreak++
        if (geometricInfeasibleStreak >= GEOMETRIC_INFEASIBLE_STREAK) {
            geometricInvalidations++
            invalidateHint(HintInvalidation.GEOMETRIC)
        }
    }

    // Does nothing without an active hint. Clearing resets both streaks and the confirmation.
    private fun invalidateHint(reason: HintInvalidation) {
        if (anchorHint == null) return
        anchorHint = null
        lastHintInvalidation = reason
        shiftedFailureStreak = 0
        geometricInfeasibleStreak = 0
        confirmation.clear()
        // Past this line each lost hint, at most twice, grants two scans beyond WIDE_SCAN_CAP.
        if (reason == HintInvalidation.FENCE) return
        // a lost hint earns a bounded number of extra wide scans
        if (hintReacquisitions < MAX_HINT_REACQUISITIONS) {
            hintReacquisitions++
            reacquisitionScansRemaining = REACQUISITION_SCAN_ALLOWANCE
        }
    }

    // Feeds a scan result to the confirmation only while no hint is active. A strong peak outside
    // the corridor is rejected first. An Armed outcome becomes the active hint, its milliseconds
    // converted at 16 samples per ms.
    private fun observeHint(result: AnchorWideScan.Result): Boolean {
        if (anchorHint != null) return false
        val offsetMs = result.bestOffsetMs ?: return false
        if (!withinCorridorNow(offsetMs, result.peak)) return false
        val outcome = confirmation.observe(
            AnchorHintConfirmation.Observation(
                offsetMs,
                result.peak,
                result.secondOffsetMs,
                result.second,
                result.tailEndFrameIndex,
                result.tailEpoch,
                result.epoch,
            )
        )
        val armed = outcome as? AnchorHintConfirmation.Outcome.Armed ?: return false
        // A −700 ms observation becomes −11,200 samples.
        val hint = AnchorHint(
            offsetMs = armed.observation.offsetMs,
            offsetSamples = armed.observation.offsetMs * 16,
            primaryEpoch = armed.observation.primaryEpoch,
            backstopEpoch = armed.observation.backstopEpoch,
        )
        anchorHint = hint
        lastHint = hint
        confirmation.clear()
        geometricInfeasibleStreak = 0
        return true
    }

    // Peaks below 0.75 skip the corridor and go straight to the confirmation.
    private fun withinCorridorNow(offsetMs: Int, peak: Float): Boolean {
        // When the gate is null, withinCorridor is false, so every strong peak is refused and
        // counted.
        if (peak < ANCHOR_HINT_MIN_PEAK) return true
        val gate = ffmpegGateMillis
        if (gate != null) {
            hintCorridorLowMs = corridorLowMs(gate)
            hintCorridorHighMs = corridorHighMs(gate)
        }
        if (withinCorridor(offsetMs, gate)) return true
        hintCorridorRefusals++
        return false
    }

    // Called without the lock; the envelope receives backstop frames until diagnostics are fenced.
    fun noteBackstopFrames(samples: FloatArray, startNanos: Long, epoch: Int) {
        if (diagnosticsFenced) return
        backstopEnvelope.append(samples, startNanos, epoch)
    }

    // Converts the attempt's geometry into 20 ms frames (320 samples) relative to the segment
    // start and to the take start.
    private fun recordPlacement(segment: BackstopRing.Segment, tailEndNanos: Long) {
        val frame = 320
        val rawIndex = ((tailEndNanos - segment.startNanos) * TARGET_RATE / 1_000_000_000L)
        // floorDiv rounds negative indices down, so a tail end one sample before the segment is
        // frame −1, not 0.
        placementRawEndFrames = Math.floorDiv(rawIndex, frame.toLong()).toInt()
        val segStartIndex = ((segment.startNanos - takeStartNanos) * TARGET_RATE / 1_000_000_000L)
        placementSegmentStartFrames = Math.floorDiv(segStartIndex, frame.toLong()).toInt()
        placementSegmentEndFrames = placementSegmentStartFrames + segment.samples.size / frame
        val tailIndex = ((tailEndNanos - takeStartNanos) * TARGET_RATE / 1_000_000_000L)
        placementTailEndFrames = Math.floorDiv(tailIndex, frame.toLong()).toInt()
        placementSegmentEpoch = segment.epoch
        placementMeasured = true
    }

    // Reserves the single scan lane and hands a planned request to wideScanRunner. Non-proactive
    // calls count their skips as busy or missing history; proactive ones skip silently.
    private fun maybeDispatchWideScan(proactive: Boolean = false) {
        if (fenced) return
        // Once 5 scans have completed, only a remaining reacquisition allowance lets another go
        // out.
        if (wideScansCompleted >= WIDE_SCAN_CAP &&
            reacquisitionScansRemaining <= 0) return
        if (wideScanInFlight) {
            if (!proactive) wideScansBusy++
            return
        }
        // Both envelopes must have history, and the plan must accept them, before a request
        // exists.
        val delivered = deliveredEnvelope.snapshot()
        val backstop = backstopEnvelope.snapshot()
        val request = if (delivered != null && backstop != null) {
            AnchorWideScan.plan(delivered, backstop)
        } else {
            null
        }
        if (request == null) {
            if (!proactive) wideScansSkippedHistory++
            return
        }
        // a proactive scan over nearly the same tail adds nothing
        val lastTail = lastDispatchedTailEndFrameIndex
        // A tail end within 4 frames (80 ms) of the last dispatched scan counts as a duplicate.
        if (proactive && lastTail != null && abs(request.tailEndFrameIndex - lastTail) <= 4) {
            wideScansDuplicateTail++
            return
        }
        if (proactive) wideScansProactive++
        lastDispatchedTailEndFrameIndex = request.tailEndFrameIndex
        wideScanInFlight = true
        // The runner may throw; a synchronous runner runs the scan here, still inside the caller's
        // lock.
        try {
            wideScanRunner(Runnable { runWideScan(request) })
        } catch (_: Throwable) {
            // dispatch refusal is not proof of work: release the reservation
            // so the next eligible proposal can try again
            wideScanInFlight = false
            wideScansSubmitFailed++
        }
    }

    private fun maybeDispatchProactiveWideScan() {
        if (anchorHint != null) return
        maybeDispatchWideScan(proactive = true)
    }

    // Runs on the runner's thread. The scan itself runs without this lock, and publishing retakes
    // it.
    private fun runWideScan(request: AnchorWideScan.Request) {
        lastWideScanThreadId = Thread.currentThread().id
        // False for the default thread runner; a synchronous runner called from locked code would
        // report true.
        lastWideScanHeldLock = Thread.holdsLock(this)
        val line = try {
            // publishWideScan and releaseWideScan each take the lock separately.
            publishWideScan(AnchorWideScan.scan(request))
        } finally {
            // never leave the lane occupied, even when the scan throws
            releaseWideScan()
        }
        // The log callback runs outside the lock, and not at all once diagnostics are fenced.
        if (!diagnosticsFenced && line != null) {
            wideScanLog(line)
        }
    }

    @Synchronized
    private fun releaseWideScan() {
        wideScanInFlight = false
    }

    // Counts the scan's fate under the lock. A fenced instance or a null result produces no line;
    // otherwise the result is recorded, offered as a hint observation, and rendered.
    @Synchronized
    private fun publishWideScan(result: AnchorWideScan.Result?): String? {
        if (fenced) {
            wideScansFenced++
            return null
        }
        if (result == null) {
            wideScansDeadline++
            return null
        }
        // Scans past the cap draw down the reacquisition allowance.
        if (wideScansCompleted >= WIDE_SCAN_CAP) {
            // beyond the cap only reacquisition allowance pays for a scan
            reacquisitionScansRemaining--
            wideScansReacquisition++
        }
        wideScansCompleted++
        lastWideScanResult = result
        result.bestOffsetMs?.let { wideBestOffsetsMs += it }
        val observed = qualifiesAsPlacementHint(
            peak = result.peak,
            bestOffsetMs = result.bestOffsetMs,
        ) && anchorHint == null
        val armed = observeHint(result)
        return "wide_scan n=$wideScansCompleted " +
            "best_offset_ms=${result.bestOffsetMs ?: "none"} " +
            "peak=${renderLevel(result.peak)} second=${renderLevel(result.second)} " +
            "band_ms=3200 " +
            "coverage=${result.coverageLags} epoch=${result.epoch} " +
            "tail_end_frame=${result.tailEndFrameIndex} " +
            "epoch_skipped=${result.epochSkippedLags} " +
            "tail_epoch=${result.tailEpoch} " +
            "hint_obs=$observed hint_armed=$armed"
    }

    // Takes the upper middle of the sorted offsets: −900, −800, −700, −600 gives −700.
    private fun wideBestMedianMs(): String {
        if (wideBestOffsetsMs.isEmpty()) return "none"
        val sorted = wideBestOffsetsMs.sorted()
        // The list holds at least one entry here, so index size / 2 is in range.
        return sorted[sorted.size / 2].toString()
    }

    private fun renderPlacement(value: Int): String =
        if (placementMeasured) value.toString() else "none"

    // One line of counters for diagnostics. Native totals are converted to milliseconds, so 4,800
    // native samples at 48 kHz print as 100.
    @Synchronized
    fun summary(): String {
        // Integer division truncates toward zero.
        val holeMs = holeSamplesTotalNative * 1000 / nativeRate
        val patchedMs = patchedSamplesNative * 1000 / nativeRate
        // Prints −1 while not anchored, for example during the provisional phase.
        val anchorMs = if (anchorState == AnchorState.ANCHORED) anchorOffsetSamples * 1000 / TARGET_RATE else -1
        val carry = if (carryKeyResolved) "resolved" else "none"
        return "dropout_repair rate=$nativeRate holes=$holesDetected patched=$holesPatched " +
            "refused_align=$refusedAlignment refused_content=$refusedContent " +
            "refused_pzero=$refusedParallelZero refused_budget=$refusedBudget " +
            "refused_elapsed=$refusedElapsed " +
            "refused_unavailable=$refusedUnavailable hole_ms=$holeMs patched_ms=$patchedMs " +
            "region_switch=$regionSwitchRequested cause=${escalation.cause} " +
            "anchor_state=$anchorState anchor_ms=$anchorMs anchor_attempts=$anchorAttempts " +
            "reanchors=$reanchors anchor_elapsed_ms=$lastAnchorElapsedMs carry_key=$carry " +
            "anchor_seeded=$anchorSeeded anchor_reason=$lastAnchorReason " +
            "verify_reason=${patcher.lastVerifyReason} " +
            "best_offset=${lastBestOffset ?: "none"} boundary_hits=$boundaryHits " +
            "anchor_misses=$anchorContentfulMisses " +
            "anchor_hist=${renderAnchorHistogram()} " +
            "evid=${renderAnchorEvidence()} " +
            "place_raw_end=${renderPlacement(placementRawEndFrames)} " +
            "place_seg=${renderPlacement(placementSegmentStartFrames)}.." +
            "${renderPlacement(placementSegmentEndFrames)} " +
            "place_tail_end=${renderPlacement(placementTailEndFrames)} " +
            "place_epoch=${renderPlacement(placementSegmentEpoch)} " +
            "wide_scans=$wideScansCompleted wide_best_ms=${wideBestMedianMs()} " +
            "wide_skipped_history=$wideScansSkippedHistory " +
            "wide_busy=$wideScansBusy wide_deadline=$wideScansDeadline " +
            "wide_fenced=$wideScansFenced wide_submit_failed=$wideScansSubmitFailed " +
            "wide_proactive=$wideScansProactive wide_reacq=$wideScansReacquisition " +
            "anchor_hint_ms=${anchorHintMs ?: "none"} hint_epochs=${lastHint?.let { "${it.primaryEpoch}/${it.backstopEpoch}" } ?: "none"} hint_active=$hintActive " +
            "anchor_mode=shifted:$shiftedAttempts/unshifted:$unshiftedAttempts anchor_control=$anchorControlAttempts " +
            "hint_invalid=${lastHintInvalidation.token} hint_streak=$shiftedFailureStreak hint_reacq=$hintReacquisitions " +
            "anchor_prov=${anchorProvenance.token} refused_quarantine=$refusedQuarantine " +
            "hint_corridor=$hintCorridorRefusals " +
            "corridor=${hintCorridorLowMs ?: "none"}..${hintCorridorHighMs ?: "none"} " +
            "hint_obs=$hintObservationsRecorded hint_agreed=$hintAgreements " +
            "hint_disagreed=$hintDisagreements hint_pending=${confirmation.pending} " +
            "hint_ambig=$hintAmbiguousRefusals wide_dup_tail=$wideScansDuplicateTail " +
            "hint_geom=$geometricInvalidations geom_streak=$geometricInfeasibleStreak " +
            "tail_rms_max=${renderLevel(tailLevelMax)} seg_rms_max=${renderLevel(segmentLevelMax)} " +
            "mirror_failed=$mirrorFailed " +
            "patched_pos_ms=${patchedPositiveSamples * 1000 / TARGET_RATE} " +
            "unrepaired_pos_ms=${unrepairedPositiveSamples * 1000 / TARGET_RATE} " +
            "content_neg_ms=${contentNegativeSamples * 1000 / TARGET_RATE} " +
            "dropped_windows=$droppedOutageWindows " +
            "unk_unverified=$unknownUnverified unk_right_lag=$unknownRightLag " +
            "unk_left_missing=$unknownLeftMissing unk_epoch=$unknownEpoch " +
            "unk_contention=$unknownContention " +
            "wait_patch=$waitPatch wait_refuse=$waitRefuse wait_deadline=$waitDeadline " +
            "wait_final=$waitFinal wait_ms_max=$waitMsMax " +
            "verdict=${snapshot?.verdict ?: "unfenced"} backstop=$backstopState"
    }

    // Refuses a hole whose evidence is unavailable, counts the cause, and queues the hole so its
    // content can still be judged from the backstop later.
    private fun refuseUnknown(
        window: DropoutRepair.DecisionWindow,
        holeSamples16k: Int,
        cls: UnknownClass,
    ): DropoutRepair.Answer {
        refusedUnavailable++
        when (cls) {
            UnknownClass.UNVERIFIED -> unknownUnverified++
            UnknownClass.RIGHT_LAG -> unknownRightLag++
            UnknownClass.LEFT_MISSING -> unknownLeftMissing++
            UnknownClass.EPOCH -> unknownEpoch++
            UnknownClass.CONTENTION -> unknownContention++
            UnknownClass.QUARANTINE -> refusedQuarantine++
        }
        // Clearing the provenance means a later continuation in this run is not held to an earlier
        // patch's end.
        patchProvenance = null
        // The outage is judged later by evaluatePendingOutages, or counted content-negative on
        // expiry.
        classifyOutage(window.runId, window.holeStartNanos, holeSamples16k)
        recordWaitTerminal(patched = false)
        return DropoutRepair.Answer.Refuse
    }

    // whether the backstop already holds the whole window a decision would read
    private fun decisionEvidenceReady(): Boolean {
        // Uses admit's geometry but reads unpinned, so it says only whether the samples exist, not
        // whether a decision would succeed.
        val window = repair.pendingWindow() ?: return false
        val pre = tailFill.coerceAtMost(TAIL_SAMPLES)
        // The same 2,560-sample (160 ms) minimum tail that admit requires.
        if (pre < 2_560) return false
        val holeEndNative = window.holeStartSample + window.hole.size
        val hole16k = requiredSpan16k(window.holeStartSample, holeEndNative)
        val edge16k = requiredSpan16k(holeEndNative, holeEndNative + window.edge.size)
        val budget = driftBudget(window.holeStartNanos)
        val left = pre + budget + 320
        val right = hole16k + edge16k + budget + 320
        val probe = FloatArray(left + right)
        val from = anchoredStamp(window.holeStartNanos) - left * NANOS_PER_SAMPLE
        return ring.windowTyped(from, probe, null) == BackstopRing.WindowRead.OK
    }

    // one wait pin per hole, from its first admission until it resolves
    private class WaitPin(
        val windowRunId: Long,
        val windowStartNanos: Long,
        val primaryEpoch: Int,
        var backstopEpoch: Int?,
        val waitStartNanos: Long,
        var bypassSpent: Boolean = false,
        var waited: Boolean = false,
    )

    // Marking the pin lets recordWaitTerminal tell waited holes from ones decided at once.
    private fun waitAnswer(pin: WaitPin): DropoutRepair.Answer {
        pin.waited = true
        return DropoutRepair.Answer.Wait
    }

    // Clears the pin whatever happens. Timing and outcome counters only change for holes that
    // waited.
    private fun recordWaitTerminal(patched: Boolean) {
        val pin = waitPin ?: return
        // A hole decided on its first admission leaves every wait counter untouched.
        if (pin.waited) {
            if (patched) waitPatch++ else waitRefuse++
            if (expiryAdjudication) waitDeadline++
            if (drainAdjudication) waitFinal++
            val waitedMs = (nowNanos() - pin.waitStartNanos) / 1_000_000L
            if (waitedMs > waitMsMax) waitMsMax = waitedMs
        }
        waitPin = null
    }

    // Re-offers of the same run and hole start keep one pin, so the wait clock and epochs stay
    // those of the first admission.
    private fun ensurePin(window: DropoutRepair.DecisionWindow): WaitPin {
        val current = waitPin
        if (current != null &&
            current.windowRunId == window.runId &&
            current.windowStartNanos == window.holeStartNanos) return current
        return WaitPin(
            windowRunId = window.runId,
            windowStartNanos = window.holeStartNanos,
            primaryEpoch = primaryEpoch,
            backstopEpoch = ring.tryNewestEpoch(),
            waitStartNanos = nowNanos(),
        ).also { waitPin = it }
    }

    // Called by DropoutRepair for each hole. It refuses on epoch mismatch, a disabled backstop, a
    // short tail or HINT provenance. It waits while verification or a retryable read is pending.
    // Otherwise it reads the aligned backstop window and asks the patcher to decide.
    private fun admit(window: DropoutRepair.DecisionWindow, finalOffer: Boolean): DropoutRepair.Answer {
        val pin = ensurePin(window)
        val holeStart = window.holeStartSample
        val holeEnd = holeStart + window.hole.size
        val need16k = requiredSpan16k(holeStart, holeEnd)
        val outTailNeed16k = requiredSpan16k(holeEnd, holeEnd + window.edge.size)
        if (pin.primaryEpoch != primaryEpoch) return refuseUnknown(window, need16k, UnknownClass.EPOCH)
        // The backstop epoch is fixed per pin; a change while the hole waits refuses it as EPOCH.
        ring.tryNewestEpoch()?.let { newest ->
            // the backstop epoch is fixed once per pin
            val recorded = pin.backstopEpoch
            if (recorded == null) {
                pin.backstopEpoch = newest
            } else if (recorded != newest) {
                return refuseUnknown(window, need16k, UnknownClass.EPOCH)
            }
        }
        maybeDemoteOnEpochChange()
        if (backstopState == Backstop.DISABLED) {
            return refuseUnknown(window, need16k, UnknownClass.UNVERIFIED)
        }
        // At least 2,560 tail samples (160 ms) are needed as left context.
        val preMax = minOf(tailFill, TAIL_SAMPLES)
        if (preMax < 2_560) {
            return refuseUnknown(window, need16k, UnknownClass.UNVERIFIED)
        }
        // A retryable wait becomes an UNVERIFIED refusal on the final offer.
        if (backstopState != Backstop.VERIFIED) {
            return if (finalOffer) refuseUnknown(window, need16k, UnknownClass.UNVERIFIED)
                   else waitAnswer(pin)
        }
        // With a full tail, a 640 drift budget, a 3,200-sample hole and an 800-sample edge, left
        // is 7,360 and right is 4,960. The read is 12,320 samples, and the hole's mapped start
        // sits at index 7,360.
        val drift = driftBudget(window.holeStartNanos)
        val left = preMax + drift + 320
        val right = need16k + outTailNeed16k + drift + 320
        val window16k = FloatArray(left + right)
        val epochPin = if (anchorState == AnchorState.ANCHORED) anchorEpoch else null
        val windowStartNanos = anchoredStamp(window.holeStartNanos) - left * NANOS_PER_SAMPLE
        return when (ring.windowTyped(windowStartNanos, window16k, epochPin)) {
            BackstopRing.WindowRead.OK -> {
                val provenance = patchProvenance
                // a continuation must land where the previous accepted patch ended
                val acceptanceConstraint =
                    window.continuation && provenance != null &&
                    provenance.runId == window.runId &&
                    provenance.primaryEpoch == primaryEpoch &&
                    provenance.backstopEpoch == anchorEpoch
                // The previous patch's end becomes an index in this window. A patch ending 460 ms
                // after the window start gives 7,360, which decide may move by up to 640 samples.
                // An index with no room for the hole is dropped.
                val expectedPatchPlacement = if (acceptanceConstraint) {
                    val floorEnd = ((provenance!!.endNanos - windowStartNanos) * TARGET_RATE /
                        1_000_000_000L).toInt()
                    floorEnd.takeIf { it >= 0 && it + need16k <= window16k.size }
                } else {
                    null
                }
                // The native edge is resampled to exactly the 16 kHz span the window reserved for
                // it.
                val edge16kSamples = if (window.edge.isEmpty()) FloatArray(0)
                    else stretchToExactly(window.edge, outTailNeed16k)
                // HINT-provenance anchors are quarantined even though the backstop read succeeded.
                if (anchorProvenance == AnchorProvenance.HINT) {
                    return refuseUnknown(window, need16k, UnknownClass.QUARANTINE)
                }
                val result = patcher.decide(
                    FloatArray(need16k),
                    edge16kSamples,
                    tailCopy(preMax),
                    window16k,
                    left,
                    drift,
                    tailCopy(minOf(preMax, CANONICAL_SAMPLES)),
                    deliveredSamples16k,
                    expectedPatchPlacement,
                    if (expectedPatchPlacement != null) 640 else 0,
                )
                // Alignment refusals push toward a re-anchor, just like indecisive verifies.
                if (result.refusal == HolePatcher.Refusal.ALIGNMENT) {
                    noteAlignedFailure()
                }
                when (result.refusal) {
                    null -> {}
                    HolePatcher.Refusal.ALIGNMENT -> refusedAlignment++
                    HolePatcher.Refusal.CONTENT -> refusedContent++
                    HolePatcher.Refusal.PARALLEL_ZERO -> refusedParallelZero++
                    HolePatcher.Refusal.BUDGET -> refusedBudget++
                    HolePatcher.Refusal.ELAPSED -> refusedElapsed++
                }
                val patch = result.patch
                if (patch != null) {
                    // The placement is an index into window16k, so the patch's end is that index
                    // plus the hole length, converted at 62,500 ns per sample.
                    val candidatePlacement = result.alignedHoleStart!!
                    val patchEndNanos = windowStartNanos +
                        (candidatePlacement + need16k) * NANOS_PER_SAMPLE
                    pendingAcceptance = PatchProvenance(
                        runId = window.runId,
                        windowStartNanos = window.holeStartNanos,
                        endNanos = patchEndNanos,
                        primaryEpoch = primaryEpoch,
                        backstopEpoch = anchorEpoch,
                        holeSamples16k = need16k,
                    )
                    // Patch audio is stretched back to the exact native lengths DropoutRepair
                    // expects.
                    val hole = stretchToExactly(patch.hole, window.hole.size)
                    val edge = patch.edge?.let { stretchToExactly(it, window.edge.size) }
                    return DropoutRepair.Answer.Grant(DropoutRepair.Patch(hole, edge))
                }
                // An elapsed decision refuses as CONTENTION and is queued for a later content
                // judgment instead of being counted here.
                if (result.refusal == HolePatcher.Refusal.ELAPSED) {
                    return refuseUnknown(window, need16k, UnknownClass.CONTENTION)
                }
                // Here content is already known from this decision, so the hole is counted
                // directly rather than queued.
                if (result.contentPositive) {
                    unrepairedPositiveSamples += need16k
                    if (escalation.onHole(
                            window.runId,
                            false,
                            true,
                            need16k,
                            nowNanos(),
                        )) {
                        regionSwitchRequested = true
                    }
                } else {
                    contentNegativeSamples += need16k
                }
                patchProvenance = null
                recordWaitTerminal(patched = false)
                DropoutRepair.Answer.Refuse
            }
            // a retryable read refuses only on the final offer
            BackstopRing.WindowRead.SHORT ->
                if (finalOffer) refuseUnknown(window, need16k, UnknownClass.RIGHT_LAG)
                else waitAnswer(pin)
            BackstopRing.WindowRead.CONTENTION ->
                if (finalOffer) refuseUnknown(window, need16k, UnknownClass.CONTENTION)
                else waitAnswer(pin)
            // Missing backstop audio before or inside the window cannot improve, so even a
            // non-final offer refuses.
            BackstopRing.WindowRead.BEFORE_COVERAGE, BackstopRing.WindowRead.GAP ->
                refuseUnknown(window, need16k, UnknownClass.LEFT_MISSING)
            BackstopRing.WindowRead.EPOCH -> refuseUnknown(window, need16k, UnknownClass.EPOCH)
        }
    }

    // Counts an accepted patch as content-positive and repaired. It also keeps the matching
    // grant's provenance so the next continuation is held to where this patch ended.
    private fun recordAcceptedPatch(
        runId: Long,
        holeStartNanos: Long,
        patchedSamplesNative: Int,
        continuation: Boolean,
    ) {
        val pending = pendingAcceptance
        val known =
            pending?.takeIf { it.runId == runId && it.windowStartNanos == holeStartNanos }
        // without the matching grant, count the accepted native span instead
        val deliveredHole16k =
            known?.holeSamples16k
                ?: requiredSpan16k(0L, patchedSamplesNative.toLong())
        // Patched holes always count as content-positive, with or without a known grant.
        patchedPositiveSamples += deliveredHole16k
        patchProvenance = known
        pendingAcceptance = null
        recordWaitTerminal(patched = true)
        // Reported as patched and content-positive; a true return still latches the region switch.
        if (escalation.onHole(
                runId,
                true,
                true,
                deliveredHole16k,
                nowNanos(),
            )) {
            regionSwitchRequested = true
        }
    }

    // Forwards delivered audio, then mirrors it to 16 kHz into the tail, the delivered envelope
    // and the sample count.
    private fun deliverTracked(samples: FloatArray, captureStartNanos: Long) {
        // Delivery comes first, so a failing mirror never holds back the output.
        deliver(samples, captureStartNanos)
        // a failed mirror disables the backstop: tail math can no longer be trusted
        val mirrored = runCatching { mirror.append(samples) }.getOrElse {
            if (!mirrorFailed) {
                mirrorFailed = true
                backstopState = Backstop.DISABLED
                verifiedAnchor = null
            }
            FloatArray(0)
        }
        // Only the first non-empty mirrored block fixes the anchor stamp. Later blocks are stamped
        // 62,500 ns per sample after it, so 1,600 samples later means 100 ms.
        if (mirrorAnchorNanos == Long.MIN_VALUE && mirrored.isNotEmpty()) {
            mirrorAnchorNanos = captureStartNanos
            mirrorAnchorSamples16k = deliveredSamples16k
        }
        if (mirrored.isNotEmpty() && !diagnosticsFenced) {
            // The envelope carries the primary epoch current at delivery time.
            deliveredEnvelope.append(
                mirrored,
                mirrorAnchorNanos + (deliveredSamples16k - mirrorAnchorSamples16k) * NANOS_PER_SAMPLE,
                primaryEpoch,
            )
        }
        // Writing past index 6,399 wraps to 0, overwriting the oldest sample.
        for (s in mirrored) {
            tail[tailHead] = s
            tailHead = (tailHead + 1) % TAIL_SAMPLES
        }
        // The fill saturates at 6,400 and is reset only by a primary epoch change.
        if (tailFill < TAIL_SAMPLES) {
            tailFill = minOf(tailFill + mirrored.size, TAIL_SAMPLES)
        }
        deliveredSamples16k += mirrored.size
        // 480 native samples at 48 kHz end 10,000,000 ns after their capture start.
        lastDeliveredEndNanos =
            captureStartNanos + samples.size * 1_000_000_000L / nativeRate
    }

    // Returns the newest n tail samples, oldest first. Callers check tailFill beforehand, because
    // the ring is never zeroed after an epoch reset.
    private fun tailCopy(n: Int): FloatArray {
        val out = FloatArray(n)
        // With tailHead at 100 and n at 6,400, floorMod(−6,300, 6,400) is 100, so the copy starts
        // at the oldest sample.
        var index = Math.floorMod(tailHead - n, TAIL_SAMPLES)
        for (i in out.indices) {
            out[i] = tail[index]
            index = (index + 1) % TAIL_SAMPLES
        }
        return out
    }

    // drift allowance grows with take age, clamped to [640, MAX_BUDGET_SAMPLES]
    private fun driftBudget(atNanos: Long): Int {
        // The budget grows by 4 samples per elapsed second. Up to 160 s it stays at 640, and at
        // 1,600 s it reaches the 6,400 cap.
        val elapsedSeconds = ((atNanos - takeStartNanos) / 1_000_000_000L).coerceAtLeast(0L)
        return (elapsedSeconds * 4).toInt().coerceIn(640, MAX_BUDGET_SAMPLES)
    }

    // Tokens are the short names used in histograms and evidence keys.
    enum class AnchorAttemptReason(val token: String) {
        NONE("none"),
        COVERAGE("cov"),
        QUIET("quiet"),
        WEAK_PEAK("weak"),
        AMBIGUOUS_RATIO("ratio"),
        ELAPSED("elapsed"),
        CONTENTION("contention"),
        OK("ok"),
    }

    // offsetSamples is offsetMs × 16. The hint applies only while both epochs match the ones it
    // was observed under.
    private class AnchorHint(
        val offsetMs: Int,
        val offsetSamples: Int,
        val primaryEpoch: Int,
        val backstopEpoch: Int,
    )

    // HINT marks anchors built from any hint-shifted measurement.
    enum class AnchorProvenance(val token: String) {
        CLOCK("clock"),
        HINT("hint"),
    }

    // PROVISIONAL holds one unconfirmed measurement.
    enum class AnchorState { UNANCHORED, PROVISIONAL, ANCHORED }

    // DISABLED is terminal within this class.
    enum class Backstop { UNVERIFIED, VERIFIED, DISABLED }

    // Records why the last hint was dropped, shown in summary as its token.
    enum class HintInvalidation(
        val token: String,
    ) {
        NONE("none"),
        PRIMARY_EPOCH("pri_epoch"),
        BACKSTOP_EPOCH("bs_epoch"),
        FAILURE_STREAK("streak"),
        GEOMETRIC("geom"),
        FENCE("fence"),
    }

    // The refusal categories that refuseUnknown counts separately.
    private enum class UnknownClass {
        UNVERIFIED,
        RIGHT_LAG,
        LEFT_MISSING,
        EPOCH,
        CONTENTION,
        QUARANTINE,
    }

    // The immutable verdict published once per instance and tagged with the generation passed in
    // at construction.
    class VerdictSnapshot(
        val generation: Int,
        val verdict: DropoutVerdict.Verdict,
        val patchedPositiveSamples: Long,
        val unrepairedPositiveSamples: Long,
        val regionSwitchCause: DropoutEscalation.Cause,
    )

    companion object {
        const val TARGET_RATE = 16_000
        /**
         * 62,500 ns per 16 kHz sample.
         */
        const val NANOS_PER_SAMPLE = 1_000_000_000L / TARGET_RATE
        /**
         * 400 ms of 16 kHz audio; CANONICAL_SAMPLES is half that.
         */
        const val TAIL_SAMPLES = 6_400
        const val CANONICAL_SAMPLES = 3_200
        const val MAX_BUDGET_SAMPLES = CANONICAL_SAMPLES * 2
        const val VERIFY_THROTTLE_NANOS = 500_000_000L
        /**
         * 350 ms before a waiting hole gets its final offer.
         */
        const val WAIT_DEADLINE_NANOS = 350_000_000L
        /**
         * 60 ms on either side of a queued hole's window.
         */
        const val OUTAGE_DRIFT_MARGIN_NANOS = 60_000_000L
        const val OUTAGE_DRIFT_MARGIN_SAMPLES = 960
        /**
         * 3 s before a queued outage is settled without evidence.
         */
        const val OUTAGE_PENDING_DEADLINE_NANOS = 3_000_000_000L
        const val OUTAGE_QUEUE_CAP = 8
        /**
         * 240 ms, also scaled to native samples as DropoutRepair's first threshold.
         */
        const val OUTAGE_MIN_JUDGE_SAMPLES = 3_840
        const val SPAN_CEIL_SLACK = 2
        /**
         * 100 ms of extra segment allowed beyond the 19,200 samples requested.
         */
        const val ANCHOR_MARGIN_SAMPLES = 1_600
        /**
         * 40 ms is the most two provisional measurements may differ and still agree.
         */
        const val ANCHOR_RESIDUAL_SAMPLES = 640
        const val ANCHOR_AGREEMENT_GAP_NANOS = 1_000_000_000L
        const val REANCHOR_FAILURE_STREAK = 3
        const val MAX_REANCHORS = 2
        /**
         * ±6,400 samples is a ±400 ms search band.
         */
        const val ANCHOR_SEARCH_MAX_SAMPLES = 6_400
        const val ANCHOR_SEARCH_MIN_SAMPLES = -6_400
        const val WIDE_SCAN_CAP = 5
        /**
         * Peaks at or above this are strong enough to be corridor-checked and to count as
         * placement hints.
         */
        const val ANCHOR_HINT_MIN_PEAK = 0.75f
        const val HINT_FAILURE_STREAK = 3
        const val MAX_HINT_REACQUISITIONS = 2
        const val REACQUISITION_SCAN_ALLOWANCE = 2
        /**
         * A gate of 800 ms gives a corridor from −2,000 to −400 ms.
         */
        const val CORRIDOR_LOWER_MARGIN_MS = 1_200
        const val CORRIDOR_UPPER_MARGIN_MS = 400
        const val GEOMETRIC_INFEASIBLE_STREAK = 3

        // each scan runs on its own low-priority daemon thread
        internal val DEFAULT_WIDE_SCAN_RUNNER: (Runnable) -> Unit = { task ->
            Thread(task, "sysalia-anchor-widescan").apply {
                // A daemon thread never keeps the JVM alive after the rest of the program ends.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }.start()
        }

        /**
         * Mirrors the corridor check's peak threshold; used only for the hint_obs diagnostic.
         */
        internal fun qualifiesAsPlacementHint(peak: Float, bestOffsetMs: Int?): Boolean =
            bestOffsetMs != null && peak >= ANCHOR_HINT_MIN_PEAK

        /**
         * Without a gate no offset is within the corridor.
         */
        internal fun withinCorridor(hintMs: Int, gateMillis: Int?): Boolean =
            gateMillis != null &&
                hintMs >= corridorLowMs(gateMillis) && hintMs <= corridorHighMs(gateMillis)

        /**
         * The corridor lies at negative offsets; for gate g it spans −(g + 1,200) to −(g − 400).
         */
        internal fun corridorLowMs(gateMillis: Int): Int = -(gateMillis + CORRIDOR_LOWER_MARGIN_MS)

        internal fun corridorHighMs(gateMillis: Int): Int = -(gateMillis - CORRIDOR_UPPER_MARGIN_MS)

        // whether any frame lag in the search band keeps the whole tail inside the segment
        internal fun anyReachableCandidate(rawEndIndex: Int, segmentSamples: Int): Boolean {
            val frame = 320
            // Tries lags from −20 to +20 frames. With rawEndIndex 19,200 in a 19,200-sample
            // segment, lag 0 ends at 19,200, which keeps the tail inside.
            for (lag in ANCHOR_SEARCH_MIN_SAMPLES / frame..ANCHOR_SEARCH_MAX_SAMPLES / frame) {
                val end = rawEndIndex - lag * frame
                if (end - TAIL_SAMPLES >= 0 && end <= segmentSamples) return true
            }
            return false
        }

        /**
         * Converts the tail end into a sample index within the segment; it can be negative or past
         * the end.
         */
        internal fun rawEndIndex(tailEndNanos: Long, segmentStartNanos: Long): Int =
            ((tailEndNanos - segmentStartNanos) * TARGET_RATE / 1_000_000_000L).toInt()

        /**
         * A positive hint moves the tail end earlier, by 62,500 ns per sample.
         */
        internal fun shiftedTailEndNanos(tailEndNanos: Long, hintSamples: Int): Long =
            tailEndNanos - hintSamples * NANOS_PER_SAMPLE

        // linear resample of src to exactly n samples
        internal fun stretchToExactly(src: FloatArray, n: Int): FloatArray {
            // Degenerate sizes return zeros or a repeated or first sample, so the step below never
            // divides by zero.
            if (n <= 0) return FloatArray(0)
            if (src.isEmpty()) return FloatArray(n)
            if (src.size == 1) return FloatArray(n) { src[0] }
            if (n == 1) return floatArrayOf(src[0])
            val out = FloatArray(n)
            // The step maps the first and last outputs onto the first and last inputs. Three
            // inputs stretched to five give src[0], the midpoint of 0 and 1, src[1], the midpoint
            // of 1 and 2, and src[2].
            val step = (src.size - 1).toDouble() / (n - 1)
            for (i in 0 until n) {
                val pos = i * step
                val index = pos.toInt()
                // Guards the final position, where rounding may land on the last index.
                if (index >= src.size - 1) {
                    out[i] = src[src.size - 1]
                } else {
                    val frac = (pos - index).toFloat()
                    out[i] = src[index] + (src[index + 1] - src[index]) * frac
                }
            }
            return out
        }
    }
}
