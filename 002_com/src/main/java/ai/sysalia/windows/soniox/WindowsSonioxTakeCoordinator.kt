/*
 * Runs one take's streaming attempt against Soniox, from captured audio to a checked result, a
 * Groq fallback, a parked take or a discarded take. Captured float blocks pass through a
 * SonioxCaptureFeed under `lock`. They are copied into the canonical list and the chunk plan, then
 * queued as PCM16 frames in a ring that the JvmSonioxStreamTransport drains. Admission runs once
 * on the IO dispatcher and opens the transport, whose callbacks supply final evidence, completion
 * echoes, fallback claims and parking. Every path ends by completing the single `outcome`, which
 * also publishes a terminal READY. Checkpoints are written under `checkpointIo` and never go from
 * a terminal disposition back to streaming. A Groq authorization is published only after
 * recordingStopped has run.
 */
package ai.sysalia.windows.soniox

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.util.Log

import com.telrivio.core.ASRRoute
import com.telrivio.core.ASRRouteSnapshot
import com.telrivio.core.AudioGate
import com.telrivio.core.CapturePcm16
import com.telrivio.core.DurableChunkingRecipe
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.JvmSonioxStreamTransport
import com.telrivio.core.PrevLatencyReport
import com.telrivio.core.SonioxAdmissionOutcome
import com.telrivio.core.SonioxCanonicalBlock
import com.telrivio.core.SonioxCaptureFeed
import com.telrivio.core.SonioxCheckpointAggregates
import com.telrivio.core.SonioxCheckpointEvidence
import com.telrivio.core.SonioxCompletion
import com.telrivio.core.SonioxCompletionEchoPolicy
import com.telrivio.core.SonioxCompletionRoute
import com.telrivio.core.SonioxConfig
import com.telrivio.core.SonioxContext
import com.telrivio.core.SonioxContextSelector
import com.telrivio.core.SonioxControlBackend
import com.telrivio.core.SonioxDurableCheckpoint
import com.telrivio.core.SonioxFailure
import com.telrivio.core.SonioxFinalEvidence
import com.telrivio.core.SonioxFirstStreamContextMode
import com.telrivio.core.SonioxLanguagePolicy
import com.telrivio.core.SonioxPCMConversion
import com.telrivio.core.SonioxPCMFrame
import com.telrivio.core.SonioxPCMRing
import com.telrivio.core.SonioxPlanOnlyRecorder
import com.telrivio.core.SonioxProviderErrorType
import com.telrivio.core.SonioxRecoveryGate
import com.telrivio.core.SonioxReleaseBarrier
import com.telrivio.core.SonioxResultFrame
import com.telrivio.core.SonioxResultSafety
import com.telrivio.core.SonioxSessionRef
import com.telrivio.core.SonioxStreamChannel
import com.telrivio.core.SonioxTerminalDisposition
import com.telrivio.core.SonioxTranscriptAssembler
import com.telrivio.core.SonioxTransportInput
import com.telrivio.core.SonioxTransportMachine
import com.telrivio.core.SonioxTransportState
import com.telrivio.core.SonioxWire
import com.telrivio.core.SpeculationProbe
import com.telrivio.core.TakeTimingTrace

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.min

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns one take's Soniox attempt: capture feed, admission, shared PCM ring,
 * transport, durable checkpoints and completion. When Soniox cannot finish
 * the take it either authorizes a Groq fallback or parks the take for recovery.
 */
internal class WindowsSonioxTakeCoordinator(
    private val scope: CoroutineScope,
    internal val provider: SonioxControlBackend,
    private val durable: WindowsDurabilityCoordinator.LiveTake,
    private val owner: DurableTakeOwner,
    private val languages: List<String>,
    private val appBuild: Int,
    /** The take's first-stream context selection; applied when the socket opens. */
    private val firstStream: SonioxContextSelector.Selection =
        SonioxContextSelector.Selection.NONE,
    private val channelFactory: () -> SonioxStreamChannel,
    /** Notified once with the first provider terminal error type. */
    private val onProviderTerminal: ((SonioxProviderErrorType) -> Unit)? = null,
    /** Routes final evidence to piggyback or completion-first resolution. */
    private val completionRouter: ((SonioxFinalEvidence) -> SonioxCompletionRoute)? = null,
    /** Process-wide release barrier; shared by default. */
    private val releaseBarrier: SonioxReleaseBarrier = SonioxReleaseBarrier.shared,
    private val onLiveText: ((String) -> Unit)? = null,
) : WindowsSonioxPiggyback.Host {
    /**
     * First provider terminal error type, set once by compareAndSet in the onProviderTerminal
     * callback; every later checkpoint and fallback claim carries it.
     */
    private val providerErrorType = AtomicReference<SonioxProviderErrorType?>(null)
    /**
     * Arguments of the last checkpoint write that succeeded, read and written only under
     * `checkpointIo`; used to refuse a downgrade and to rewrite the checkpoint when the provider
     * error type arrives.
     */
    private var lastCheckpointShape: CheckpointShape? = null
    /**
     * Serializes checkpoint writes; persistCheckpointLocked takes `lock` inside it to read the
     * chunk plan, so the nesting order is `checkpointIo` then `lock`.
     */
    private val checkpointIo = Any()
    /**
     * Writes the attempt marker, checkpoints and floor text under the take's Soniox directory;
     * cancel() deletes it.
     */
    private val store = WindowsSonioxCheckpointStore(durable.sonioxDirectory)
    /**
     * Builds the chunk plan from every canonical block, using the chunking recipe version of the
     * durable start recipe; it is sealed at stop, at Groq publication and when the transport asks
     * capture to stop.
     */
    private val plan = SonioxPlanOnlyRecorder(
        DurableChunkingRecipe.parameters(durable.startRecipe.chunkingRecipeVersion),
        durable.startRecipe.chunkingRecipeVersion,
    )
    /**
     * Bounded queue between the capture thread and the transport; tryEnqueue reports OVERFLOW, and
     * evaluateLag is checked before connecting.
     */
    private val ring = SonioxPCMRing()
    /**
     * Accumulates transport result frames into the live preview, the committed final text, final
     * tokens and aggregates.
     */
    private val assembler = SonioxTranscriptAssembler()
    /**
     * Guards the capture and wiring state: feed, canonical, plan, transport, wav, stopped,
     * pendingGroq, forcedFloorText, finalEvidence and the admission and bridge flags.
     */
    private val lock = Any()

    /**
     * Created once by prepareCapture; while it is null, audio() rejects every block.
     */
    private var feed: SonioxCaptureFeed? = null
    /**
     * Own copies of every committed block, in capture order; source of the PCM16 identity check
     * and of the samples handed to Groq.
     */
    private val canonical = mutableListOf<FloatArray>()
    /**
     * Route snapshot from admission, set by open(); while it is null, checkpoints record a pending
     * placeholder route.
     */
    private var snapshot: ASRRouteSnapshot? = null
    /**
     * Live transport, set once in open(); while it is null, fail() goes straight to the claim
     * ladder.
     */
    private var transport: JvmSonioxStreamTransport? = null
    /**
     * Recording bytes set at stop; streamFinished needs them for the speech gate and the duration,
     * and fails with ABORTED without them.
     */
    private var wav: ByteArray? = null
    /**
     * Latch set by recordingStopped; it makes stop handling run once and lets later Groq
     * authorizations publish at once.
     */
    private var stopped = false
    /** Groq authorization held until capture stops. */
    private var pendingGroq: Triple<String, Boolean, Boolean>? = null
    /**
     * Context terms the language policy actually attached to the stream config; carried into
     * Accepted outcomes and Piggyback READY.
     */
    private var attachedContextTerms: List<String> = emptyList()
    /**
     * Equals firstStream only when terms were attached, otherwise NONE; its identity is written to
     * checkpoints as realTimeTerms.
     */
    private var effectiveFirstStream: SonioxContextSelector.Selection = SonioxContextSelector.Selection.NONE
    /** The floor text persisted at stream finish; an accepted result must match it. */
    private var forcedFloorText: String? = null
    /**
     * Set once by cancel(); checked before most steps so that later work stops quietly.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Set once by durabilityRevoked; it stops audio intake and turns later results into ABORTED
     * failures.
     */
    private val revoked = AtomicBoolean(false)
    /**
     * Single result of the attempt; only the first complete() takes effect, so the first path to
     * resolve wins.
     */
    private val outcome = CompletableDeferred<WindowsSonioxTakeOutcome>()
    /**
     * Admission coroutine; a non-null value means admission has been launched and must not be
     * launched again.
     */
    private var startJob: Job? = null

    // ── Enhancement bridge ─────────────────────
    private var finalEvidence: SonioxFinalEvidence? = null
    // ── Completion tiering — the READY contract ───────────────
    /**
     * Published once: a Piggyback from completion routing, or [Terminal]
     * when the outcome completes, so [awaitReady] never hangs.
     */
    private val ready = CompletableDeferred<WindowsSonioxReady>()

    /**
     * Observes a fingerprint of each live preview, is stopped at capture stop and finished against
     * the final text; the rendered result goes to the latency trace.
     */
    private val speculation = SpeculationProbe()
    /**
     * Guards `speculation`; recordingStopped takes it inside `lock`, while frame callbacks and
     * streamFinished take it alone.
     */
    private val speculationLock = Any()

    /**
     * Consumed before the completion router is called, so the router runs at most once even if the
     * ResolveCompletion effect comes again.
     */
    private val readyPublished = AtomicBoolean(false)
    /** Resolution deadline; set when recording stops, zero before. */
    @Volatile private var resolutionDeadlineNanos = 0L

    /**
     * Set by beginAdmission even while admission is deferred, so captureReady knows to launch it
     * later.
     */
    private var admissionRequested = false
    /** Admission waits for capture-ready while set. */
    private var admissionDeferred = false
    /**
     * Set when the take was prepared with deferred admission; cleared when
     * capture becomes ready without a bridge candidate.
     */
    private var deferredCapturePlan = false
    // Set at capture-ready for a bridge candidate; ring lag is then measured
    // from [bridgeEligibleNanos] until the transport opens.
    private var bridgeCandidateArmed = false
    /**
     * Host clock time at which an armed bridge candidate became capture-ready; it is the lower
     * bound for ring timestamps until the transport opens.
     */
    private var bridgeEligibleNanos = 0L
    // Set when durability is revoked on an armed bridge candidate; a Groq
    // outcome then skips the canonical identity comparison.
    private val bridgeCanonicalAbandoned = AtomicBoolean(false)
    /**
     * Shared by feed overflow and ring overflow, so at most one BACKPRESSURE_OVERFLOW failure is
     * ever launched.
     */
    private val backpressureFailureLaunched = AtomicBoolean(false)
    /**
     * Makes claimLadder run at most once per take, whichever failure reaches it first.
     */
    private val ladderClaimed = AtomicBoolean(false)
    /**
     * Which path confirmed completion; starts at NONE and keeps the first recorded kind.
     */
    private val completionKind = AtomicReference(SonioxCompletion.NONE)

    /**
     * Registers the attempt at construction; whatever completes `outcome` (accept, Groq, park,
     * discard) also unregisters it and publishes Terminal READY.
     */
    init {
        WindowsSonioxAttemptRegistry.register(owner, this)
        outcome.invokeOnCompletion {
            WindowsSonioxAttemptRegistry.unregister(this)
            ready.complete(WindowsSonioxReady.Terminal)
        }
    }

    /**
     * Reports the cancellation flag to the piggyback host.
     */
    override fun isCancelled(): Boolean = cancelled.get()

    // ── Latency trace ──
    /** The take's timing trace. */
    private val latencyTrace: TakeTimingTrace
        get() = durable.timingTrace

    /**
     * Read by callers after resolution; stays NONE if no completion path was confirmed.
     */
    val completion: SonioxCompletion
        get() = completionKind.get()

    /**
     * Durability revoked for this take. A deferred take that never started
     * admission is handed to Groq directly; otherwise the attempt fails with
     * ABORTED.
     */
    fun durabilityRevoked(reason: String) {
        // compareAndSet makes revocation run once; a second call returns at once.
        if (!revoked.compareAndSet(false, true)) return
        val armed = synchronized(lock) { bridgeCandidateArmed }
        // An armed bridge candidate gives up its canonical comparison: awaitDurableIdentity then
        // releases a Groq outcome after the seal without comparing.
        if (armed) bridgeCanonicalAbandoned.set(true)
        // Direct handover needs the deferred plan still set, no armed bridge, no admission job, no
        // snapshot and no transport. For example, prepareCapture(true) then revocation before
        // captureReady gives true; after captureReady(false) the plan flag is cleared and the
        // attempt fails with ABORTED instead.
        val wasDeferredBeforeAdmission = synchronized(lock) {
            deferredCapturePlan && !bridgeCandidateArmed && startJob == null &&
                snapshot == null && transport == null
        }
        if (wasDeferredBeforeAdmission) {
            // No provider connection exists yet, so authorize Groq without
            // the canonical identity check.
            authorizeGroq(reason, journalOnly = false, verifyCanonicalIdentity = false)
        } else {
            // fail() suspends, so it runs in a coroutine; with no transport it falls to the claim
            // ladder, which sees `revoked` only through its reason.
            scope.launch { fail(SonioxFailure.ABORTED) }
        }
    }

    /** Records the completion kind; the first one wins. */
    private fun noteCompletion(kind: SonioxCompletion) {
        // Only a change away from NONE succeeds: after CLAIM, a later PIGGYBACK leaves the value
        // at CLAIM.
        completionKind.compareAndSet(SonioxCompletion.NONE, kind)
    }

    /** Creates the capture feed once; optionally defers admission until capture is ready. */
    fun prepareCapture(deferAdmissionUntilCaptureReady: Boolean = false) {
        // A second call returns early and keeps the first call's deferral choice and feed.
        synchronized(lock) {
            if (feed != null) return
            admissionDeferred = deferAdmissionUntilCaptureReady
            deferredCapturePlan = deferAdmissionUntilCaptureReady
            feed = SonioxCaptureFeed(
                false,
                72_000,
                SonioxCaptureFeed.BridgeOverflowPolicy.RELEASE,
            )
        }
    }

    /** Requests admission; launches it now unless admission is deferred. */
    fun beginAdmission() {
        // Marks the request even when deferred, so that captureReady can launch admission later.
        val launch = synchronized(lock) {
            admissionRequested = true
            !admissionDeferred && startJob == null && !cancelled.get() && !revoked.get()
        }
        if (launch) launchAdmission()
    }

    /**
     * Signals that capture is ready. When cancelled, revoked or resolved, it returns false and
     * changes nothing. An armed candidate stamps its eligibility time and keeps
     * deferredCapturePlan; otherwise the plan flag is cleared, so a later revocation fails the
     * attempt instead of handing it to Groq. In both cases deferral is lifted, and a pending
     * request launches admission.
     */
    fun captureReady(armedBridgeCandidate: Boolean): Boolean {
        val launch = synchronized(lock) {
            if (cancelled.get() || revoked.get() || outcome.isCompleted) return false
            if (armedBridgeCandidate) {
                bridgeCandidateArmed = true
                bridgeEligibleNanos = System.nanoTime()
            } else {
                deferredCapturePlan = false
            }
            admissionDeferred = false
            // Launch only if beginAdmission already asked for it and no job exists yet.
            admissionRequested && startJob == null && !cancelled.get() && !revoked.get()
        }
        if (launch) launchAdmission()
        // Rechecked after any launch; true means the attempt is still live.
        return !cancelled.get() && !revoked.get() && !outcome.isCompleted
    }

    /**
     * Rechecks under `lock`, so concurrent callers of beginAdmission and captureReady launch
     * admission only once.
     */
    private fun launchAdmission() {
        synchronized(lock) {
            if (startJob != null || cancelled.get() || revoked.get()) return
            // Admission work runs on the IO dispatcher.
            startJob = scope.launch(Dispatchers.IO) { startAdmission() }
        }
    }

    /**
     * Feeds one captured block; never suspends. Returns false once the take
     * is cancelled or revoked, or when no feed has been prepared.
     */
    fun audio(samples: FloatArray, captureStartNanos: Long): Boolean {
        // Quick rejection before taking the lock.
        if (cancelled.get() || revoked.get()) return false
        val blocks = synchronized(lock) {
            // Without a prepared feed the block is dropped and false is returned.
            val feed = this.feed ?: return false
            // The feed returns the blocks it commits as canonical, possibly none for this call.
            val committed = feed.audio(samples, captureStartNanos)
            // Feed overflow launches a single BACKPRESSURE_OVERFLOW failure through the shared
            // flag.
            if (feed.overflowed && backpressureFailureLaunched.compareAndSet(false, true)) {
                scope.launch { fail(SonioxFailure.BACKPRESSURE_OVERFLOW) }
            }
            committed
        }
        // Committed after the lock is released; commit() takes the lock again and skips empty
        // lists.
        commit(blocks)
        return !cancelled.get() && !revoked.get()
    }

    /** Capture stopped: durable samples sealed; the transport drains per policy. */
    fun recordingStopped(wav: ByteArray) {
        // The `stopped` latch makes a second call return with no effect.
        val pending = synchronized(lock) {
            if (stopped) return
            // Opens the foreground budget: a stop at nanoTime T sets the deadline to T +
            // 45,000,000,000.
            resolutionDeadlineNanos = System.nanoTime() + FOREGROUND_RESOLUTION_MS * 1_000_000L
            this.wav = wav
            synchronized(speculationLock) {
                // Reuse the trace's STOP_ENTRY stamp when present.
                val stopNanos = latencyTrace.tickNanos(TakeTimingTrace.Stage.STOP_ENTRY)
                    ?: System.nanoTime()
                speculation.stop(stopNanos)
            }
            // Flushes blocks still held by the feed; with no feed this is an empty list.
            val recovered = feed?.stopped().orEmpty()
            // Already holding `lock`, so commitLocked is called directly; unlike commit(), this
            // path does not check `cancelled`.
            commitLocked(recovered)
            // Sealed after the final blocks, so the chunk plan covers the whole recording.
            plan.seal()
            stopped = true
            // Setting `stopped` and taking pendingGroq under the same lock means a held
            // authorization is published exactly once, and later ones publish directly.
            pendingGroq.also { pendingGroq = null }
        }
        // Published outside the lock, since publishGroq takes the lock itself.
        pending?.let { publishGroq(it.first, it.second, it.third) }
        // If the transport is not open yet, this stop is a no-op; open() checks `stopped` after
        // installing the transport and stops it there.
        scope.launch { transport?.stop() }
    }

    /**
     * Milliseconds left in the foreground resolution budget, which opens
     * when recording stops. Before stop the full budget is returned.
     * Clamped to `[0, FOREGROUND_RESOLUTION_MS]`.
     */
    override fun remainingResolutionMs(): Long {
        val deadline = resolutionDeadlineNanos
        if (deadline == 0L) return FOREGROUND_RESOLUTION_MS
        // Worked values: 12.3 s before the deadline gives 12,300; past the deadline the negative
        // value becomes 0; before stop the full 45,000 is returned.
        return ((deadline - System.nanoTime()) / 1_000_000L).coerceIn(0L, FOREGROUND_RESOLUTION_MS)
    }

    /**
     * Suspends until the take publishes READY. On timeout the attempt is
     * parked for recovery and [Terminal] is returned.
     */
    suspend fun awaitReady(
        timeoutMs: Long = remainingResolutionMs(),
    ): WindowsSonioxReady = withTimeoutOrNull(timeoutMs) { ready.await() }
        ?: WindowsSonioxReady.Terminal.also { quiesceForRecovery("resolution_timeout") }

    /** Parks this attempt for later recovery. */
    override suspend fun parkForeground(reason: String): WindowsSonioxTakeOutcome.Parked =
        if (outcome.isCompleted) {
            // Already resolved: returns a new Parked carrying this reason and touches neither the
            // outcome nor the disk.
            WindowsSonioxTakeOutcome.Parked(reason)
        } else {
            quiesceForRecovery(reason)
        }

    /**
     * Bounded wait for the take's outcome; on timeout the attempt is parked.
     * With [durableIdentityGate] the outcome is checked against the durable
     * recording first.
     */
    override suspend fun awaitOutcome(
        timeoutMs: Long,
        durableIdentityGate: Boolean,
    ): WindowsSonioxTakeOutcome =
        if (timeoutMs <= 0L) {
            // A zero or negative budget parks at once without waiting.
            quiesceForRecovery("resolution_timeout")
        } else {
            // A timeout yields null and parks; a resolved outcome goes through the identity gate
            // only when requested.
            withTimeoutOrNull(timeoutMs) {
                outcome.await()
            }?.let { resolved ->
                if (durableIdentityGate) awaitDurableIdentity(resolved) else resolved
            } ?: quiesceForRecovery("resolution_timeout")
        }

    /**
     * Verifies that the durably recorded audio matches the in-memory
     * canonical samples before an accepted or Groq outcome is released.
     */
    override suspend fun awaitDurableIdentity(
        resolved: WindowsSonioxTakeOutcome,
    ): WindowsSonioxTakeOutcome {
        // Parked and Discarded outcomes pass through unchecked.
        if (resolved !is WindowsSonioxTakeOutcome.Accepted &&
            resolved !is WindowsSonioxTakeOutcome.GroqAuthorized
        ) return resolved
        // A Groq authorization created without verification passes without waiting for the seal.
        if (resolved is WindowsSonioxTakeOutcome.GroqAuthorized &&
            !resolved.verifyCanonicalIdentity
        ) return resolved
        // Waits up to 20 seconds for the durable local recording; on timeout the caller gets
        // Parked, even for a Groq outcome.
        val recovered = withTimeoutOrNull(20_000L) {
            durable.awaitRecordedLocal()
        } ?: return WindowsSonioxTakeOutcome.Parked("durable_seal_failed")
        // When the bridge canonical was abandoned, a Groq outcome is released once the seal
        // exists, without comparing bytes.
        if (resolved is WindowsSonioxTakeOutcome.GroqAuthorized && bridgeCanonicalAbandoned.get()) {
            return resolved
        }
        // Canonical blocks encoded as PCM16 under `lock`, to compare with the reconstruction from
        // disk.
        val local = synchronized(lock) { CapturePcm16.encode(canonical) }
        val persisted = try {
            // Any throw while reconstructing parks the take instead of releasing the outcome.
            recovered.reconstructPcm16()
        } catch (_: Throwable) {
            return WindowsSonioxTakeOutcome.Parked("durable_reconstruction_failed")
        }
        // Compares bytes. On a mismatch a Groq outcome is returned as a journal-only copy, and an
        // Accepted outcome is checkpointed as deferred and returned as Parked. `outcome` itself
        // stays completed with its earlier value.
        if (!local.contentEquals(persisted)) {
            return if (resolved is WindowsSonioxTakeOutcome.GroqAuthorized) {
                resolved.copy(journalOnly = true)
            } else {
                persistCheckpoint(SonioxTerminalDisposition.DEFERRED_TO_RECOVERY, null, null)
                WindowsSonioxTakeOutcome.Parked("canonical_identity_mismatch")
            }
        }
        return resolved
    }

    /**
     * Cancels the live transport, checkpoints the take as deferred to
     * recovery and completes the outcome as parked.
     */
    private suspend fun quiesceForRecovery(reason: String): WindowsSonioxTakeOutcome.Parked {
        // Already resolved: returns the stored Parked if there is one, otherwise a new Parked; no
        // transport cancel and no checkpoint.
        if (outcome.isCompleted) {
            return outcome.getCompleted() as? WindowsSonioxTakeOutcome.Parked
                ?: WindowsSonioxTakeOutcome.Parked(reason)
        }
        // The transport reference is read under `lock`, then cancelled outside it.
        synchronized(lock) { transport }?.cancel()
        // The deferred checkpoint is written before the outcome completes; the rank rule lets it
        // replace STREAMING.
        persistCheckpoint(SonioxTerminalDisposition.DEFERRED_TO_RECOVERY, null, null)
        // If another path completes `outcome` first, complete() has no effect, but the caller
        // still receives this Parked.
        return WindowsSonioxTakeOutcome.Parked(reason).also { outcome.complete(it) }
    }

    /**
     * One-shot teardown. It cancels the admission job, deletes stored checkpoints, registers a
     * release-barrier token, then runs bounded steps on CANCEL_SCOPE, outside the take's scope.
     * The outcome becomes Discarded even if a step throws or times out.
     */
    fun cancel() {
        if (!cancelled.compareAndSet(false, true)) return
        startJob?.cancel()
        store.cancelAndDelete()
        val takeId = durable.takeContext.takeId
        val liveTransport = synchronized(lock) { transport }
        // The barrier token is registered before any teardown runs, so a
        // later admission for this user waits behind it.
        val barrier = releaseBarrier
        val token = barrier.register(owner.userId)
        val livePurge = CANCEL_SCOPE.launch {
            try {
                runCatching {
                    // Each step is bounded to 10 seconds, and runCatching swallows the transport's
                    // cancel errors.
                    withTimeoutOrNull(CANCEL_RELEASE_TIMEOUT_MS) { liveTransport?.cancel() }
                }
                // A child coroutine waits for the transport's peer close and settles the barrier
                // token (held on a confirmed close, else abandoned); the outer job completes only
                // after this child finishes.
                launch {
                    withTimeoutOrNull(CANCEL_RELEASE_TIMEOUT_MS) {
                        confirmCancelOnBarrier(barrier, token, liveTransport, this@WindowsSonioxTakeCoordinator, takeId)
                    }
                }
                runCatching {
                    withTimeoutOrNull(CANCEL_RELEASE_TIMEOUT_MS) {
                        // Asks the backend, bounded, to release this take; its result is not used.
                        cancelRelease(this@WindowsSonioxTakeCoordinator, takeId)
                    }
                }
            } finally {
                // Runs when the steps above finish, which can be before the release child is done.
                outcome.complete(WindowsSonioxTakeOutcome.Discarded)
            }
        }
        // Runs after the whole job, child included, so abandonIfPending always follows the
        // confirmation attempt.
        livePurge.invokeOnCompletion { barrier.abandonIfPending(token) }
    }

    // ── Capture side: canonical copy, plan and ring ─

    private fun commit(blocks: List<SonioxCanonicalBlock>) {
        // Empty lists and blocks arriving after cancel() are dropped without taking the lock.
        if (blocks.isEmpty() || cancelled.get()) return
        synchronized(lock) {
            commitLocked(blocks)
        }
    }

    /**
     * Caller must hold `lock`; ring timestamps depend on bridge state and `transport`, which are
     * read here.
     */
    private fun commitLocked(blocks: List<SonioxCanonicalBlock>) {
        blocks.forEach { block ->
            val samples = block.samples.copyOf().also { canonical += it; plan.append(it) }
            // With no transport and a resolved outcome nothing will drain the ring, so the enqueue
            // is skipped and counted as admitted; canonical and plan still grow.
            val admission = if (transport == null && outcome.isCompleted) {
                SonioxPCMRing.Admission.ADMITTED
            } else {
                // Frame time is the lag value in seconds: 2,500,000,000 ns becomes 2.5.
                ring.tryEnqueue(
                    SonioxPCMFrame(
                        SonioxPCMConversion.floatToInt16(samples),
                        ringLagHostNanos(
                            block.captureStartNanos,
                            bridgeEligibleNanos,
                            bridgeCandidateArmed,
                            transport != null,
                        ) /
                            1_000_000_000.0,
                    ),
                )
            }
            // Ring overflow shares the single BACKPRESSURE_OVERFLOW launch with feed overflow.
            if (admission == SonioxPCMRing.Admission.OVERFLOW &&
                backpressureFailureLaunched.compareAndSet(false, true)
            ) {
                scope.launch { fail(SonioxFailure.BACKPRESSURE_OVERFLOW) }
            }
        }
    }

    // ── Admission ─

    private suspend fun startAdmission() {
        // Revoked before any network work: straight to the fallback ladder with ABORTED.
        if (revoked.get()) {
            claimLadder(SonioxFailure.ABORTED)
            return
        }
        // The take directory is two levels above the Soniox directory; without it the take is
        // parked.
        val takeDir = durable.sonioxDirectory.parentFile?.parentFile
        if (takeDir == null) {
            park("missing_take_dir")
            return
        }
        // Fence the attempt on disk before any provider admission.
        val prepared = withTimeoutOrNull(5_000L) {
            // Fences the take directory within 5 seconds; a timeout gives null, which fails the
            // check below just as false does.
            WindowsTakePrivacy.prepareTakeDir(takeDir)
        }
        // The attempt marker must be on disk before admission; any failure here parks.
        if (prepared != true ||
            cancelled.get() ||
            !store.persistAttemptMarker()
        ) {
            park("attempt_fence_failed")
            return
        }
        // Wait until an earlier cancelled take of this user has released.
        releaseBarrier.awaitClear(owner.userId)
        // Cancelled while waiting: return without resolving; cancel() completes the outcome as
        // Discarded.
        if (cancelled.get()) return
        val admissionStart = System.nanoTime()
        val parsed = provider.sonioxAdmission(durable.takeContext.takeId, "windows", appBuild, languages)
        val admissionMs = (System.nanoTime() - admissionStart) / 1_000_000L
        // Admission latency in milliseconds goes with the parsed result into the latency report.
        latencyTrace.sonioxAdmission = PrevLatencyReport.sxAdmission(parsed, admissionMs)
        when (parsed) {
            is SonioxWire.AdmissionParse.Outcome -> when (val out = parsed.outcome) {
                is SonioxAdmissionOutcome.Soniox -> {
                    // A Soniox route without a temporary key cannot open a stream and goes to the
                    // ladder.
                    val tempKey = parsed.tempKey
                    if (tempKey == null) claimLadder(SonioxFailure.ADMISSION_UNAVAILABLE)
                    else open(out.snapshot, tempKey)
                }
                is SonioxAdmissionOutcome.GroqBatch -> authorizeGroq(out.reason, journalOnly = false)
                // Soniox work for this take already completed elsewhere.
                SonioxAdmissionOutcome.Completed -> outcome.complete(WindowsSonioxTakeOutcome.Discarded)
                is SonioxAdmissionOutcome.RetryLater,
                is SonioxAdmissionOutcome.Unavailable,
                -> claimLadder(SonioxFailure.ADMISSION_UNAVAILABLE)
            }
            // Consent-blocked and malformed admission responses go to the ladder just as
            // unavailable routes do.
            SonioxWire.AdmissionParse.ConsentBlocked,
            SonioxWire.AdmissionParse.Malformed,
            -> claimLadder(SonioxFailure.ADMISSION_UNAVAILABLE)
        }
    }

    // ── Transport wiring ──────────────────────────────────────────────

    private suspend fun open(value: ASRRouteSnapshot, tempKey: String) {
        // After cancel() nothing is opened and nothing is claimed; cancel() owns the outcome.
        if (cancelled.get()) return
        if (revoked.get()) {
            claimLadder(SonioxFailure.ABORTED)
            return
        }
        // Language hints, strictness, language identification and context terms come from the
        // policy, using the route's context mode and the first-stream terms.
        val languagePlan = SonioxLanguagePolicy.config(
            languages,
            value.contextMode.toPolicyMode(),
            firstStream.terms,
        )
        attachedContextTerms = languagePlan.contextTerms
        // Terms dropped by the policy also drop the first-stream identity from checkpoints.
        effectiveFirstStream = if (attachedContextTerms.isEmpty()) {
            SonioxContextSelector.Selection.NONE
        } else {
            firstStream
        }
        // Set before the first checkpoint, so the STREAMING checkpoint records the real route.
        snapshot = value
        // Also returns false when a terminal disposition is already on disk, so an attempt that
        // was already parked or routed never connects.
        if (!persistCheckpoint(SonioxTerminalDisposition.STREAMING, null, null)) {
            // Do not open a provider stream without a checkpoint.
            claimLadder(SonioxFailure.ABORTED)
            return
        }
        // Capture already lags beyond the ring's bound; do not connect.
        if (ring.evaluateLag(System.nanoTime() / 1_000_000_000.0)) {
            claimLadder(SonioxFailure.BACKPRESSURE_LAG)
            return
        }
        // A fresh channel from the factory for this stream.
        val channel = channelFactory()
        // Context is omitted entirely when the policy attached no terms.
        val context = languagePlan.contextTerms
            .takeIf { it.isNotEmpty() }
            ?.let { SonioxContext(terms = it) }
        val config = SonioxConfig(
            languageHints = languagePlan.languageHints,
            strictHints = languagePlan.strictHints,
            enableLanguageIdentification = languagePlan.enableLanguageIdentification,
            context = context,
        )
        // Callbacks run on the transport's side; each one that may suspend or resolve work
        // launches into `scope`.
        val callbacks = JvmSonioxStreamTransport.Callbacks(
            frameReceived = { frame ->
                val tick = System.nanoTime()
                assembler.ingest(frame)
                val preview = assembler.internalPreview
                if (onLiveText != null && preview.isNotEmpty()) onLiveText.invoke(preview)
                val fingerprint = SonioxRecoveryGate.fingerprint(preview)
                synchronized(speculationLock) { speculation.observe(tick, fingerprint) }
            },
            streamFinished = { frame -> frame?.let(::streamFinished) },
            resolveCompletion = { scope.launch { onResolveCompletionEffect() } },
            claimGroqFallback = { failure ->
                scope.launch { claimOnce(failure) }
            },
            retryClaimFallback = { failure, after ->
                scope.launch {
                    // Waits the backoff the machine surfaced (in ms), then claims once unless
                    // cancelled.
                    delay(after.toLong())
                    if (!cancelled.get()) claimOnce(failure)
                }
            },
            deferClaimToRecovery = { failure ->
                park(failure.wire)
            },
            beginGroqFallback = { reason -> authorizeGroq(reason.wire, journalOnly = false) },
            sealChunkPlan = { synchronized(lock) { plan.seal() } },
            deliverResult = { accepted ->
                if (revoked.get()) {
                    // A revocation that arrives before the result turns it into an ABORTED
                    // failure.
                    scope.launch { fail(SonioxFailure.ABORTED) }
                } else {
                    // Compared with the floor persisted in streamFinished; if no floor was set,
                    // `forced` is null and never equals the text.
                    val forced = synchronized(lock) { forcedFloorText }
                    if (forced != accepted.text) {
                        // On a mismatch the outcome is completed as Parked directly, without
                        // writing a checkpoint here.
                        outcome.complete(WindowsSonioxTakeOutcome.Parked("floor_result_mismatch"))
                    } else {
                        latencyTrace.mark(TakeTimingTrace.Stage.EVIDENCE_ACCEPTED)
                        // The accepted text is checkpointed durably before the outcome completes.
                        durable.checkpointSonioxResult(accepted.text)
                        outcome.complete(
                            WindowsSonioxTakeOutcome.Accepted(accepted, attachedContextTerms),
                        )
                    }
                }
            },
            providerError = { type ->
                if (providerErrorType.compareAndSet(null, type)) {
                    // Rewrites the last checkpoint so it carries the error type, then notifies the
                    // caller once.
                    persistProviderTerminalIntoCheckpoint()
                    onProviderTerminal?.invoke(type)
                }
            },
            eosSent = {
                latencyTrace.mark(TakeTimingTrace.Stage.EOS_SENT)
            },
            eosDrain = { kb, ms, drainOutcome ->
                latencyTrace.sonioxDrain = PrevLatencyReport.sxDrain(kb, ms, drainOutcome)
            },
        )
        // The stream uses the temporary key from admission and drains the shared ring.
        val runtime = JvmSonioxStreamTransport(
            scope = scope,
            channel = channel,
            ring = ring,
            config = config,
            tempKey = tempKey,
            callbacks = callbacks,
        )
        // From here on fail() goes through this transport, and ring timestamps stop using the
        // bridge floor.
        synchronized(lock) { transport = runtime }
        // Covers a stop that came before the transport existed, when recordingStopped's stop found
        // nothing.
        if (stopped) runtime.stop()
        // Admission starts on the transport only after the stop check.
        runtime.admit(value)
    }

    /**
     * Turns the final frame into input for the transport: either StreamFinished with evidence or
     * Failed with a reason the transport then handles.
     */
    internal fun streamFinished(frame: SonioxResultFrame): SonioxTransportInput {
        if (revoked.get()) return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
        latencyTrace.mark(TakeTimingTrace.Stage.STREAM_FINISHED)
        assembler.ingest(frame)
        // The recording is set only at stop; without it the stream cannot be judged and fails as
        // ABORTED.
        val wav = synchronized(lock) { wav } ?: return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
        // A recording without speech is rejected before the final text is judged.
        if (!AudioGate.hasSpeech(wav)) return SonioxTransportInput.Failed(SonioxFailure.SAFETY_REJECTED)
        // Worked value: 320,044 bytes gives 320,000 / 2 / 16,000 = 10.0 seconds; fewer than 44
        // bytes gives 0.
        val duration = (wav.size - 44).coerceAtLeast(0) / 2.0 / 16_000.0
        val evidence = SonioxFinalEvidence(
            text = assembler.committedFinal,
            finalAudioProcMs = assembler.finalAudioProcMs,
            audioDurationSeconds = duration,
            aggregates = assembler.aggregates,
            admittedLanguages = languages,
            finalTokens = assembler.finalTokens.toList(),
        )
        // Final-text safety is terminal evidence inspection, not a live result mutation.
        if (SonioxResultSafety.evaluate(evidence) != SonioxResultSafety.Verdict.Accept) {
            return SonioxTransportInput.Failed(SonioxFailure.SAFETY_REJECTED)
        }
        latencyTrace.mark(TakeTimingTrace.Stage.EVIDENCE_ACCEPTED)
        // Kept for onResolveCompletionEffect, which routes on it.
        synchronized(lock) { finalEvidence = evidence }
        val durationMs = (duration * 1000.0).toLong()
        latencyTrace.specGroup =
            synchronized(speculationLock) {
                val result = speculation.finish(SonioxRecoveryGate.fingerprint(evidence.text))
                // Tail is duration minus the last token end: 10,000 − 9,400 = 600 ms; null when no
                // token has an end time.
                val tailMs = evidence.aggregates.maxEndMs?.let { durationMs - it }
                SpeculationProbe.render(result, tailMs, durationMs)
            }
        // The floor must be persisted before forcedFloorText is set, so onResult never compares
        // against text that is not on disk.
        if (!store.persistFloor(evidence.text)) return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
        // Accepted results are compared against this persisted floor text.
        latencyTrace.mark(TakeTimingTrace.Stage.FLOOR_PERSISTED)
        synchronized(lock) { forcedFloorText = evidence.text }
        // A STREAMING checkpoint with evidence; it fails if a terminal checkpoint is already on
        // disk, which aborts the stream.
        if (!persistCheckpoint(SonioxTerminalDisposition.STREAMING, null, evidence)) {
            return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
        }
        return SonioxTransportInput.StreamFinished(evidence)
    }

    /**
     * With the take's final evidence in hand, a take the router assigns
     * ENHANCE_PIGGYBACK publishes a READY Piggyback without the completion
     * call. Everything else resolves completion-first.
     */
    internal suspend fun onResolveCompletionEffect() {
        // Runs on every ResolveCompletion effect; it does nothing once cancelled or resolved.
        if (cancelled.get() || outcome.isCompleted) return
        val evidence = synchronized(lock) { finalEvidence }
        // readyPublished is consumed before the router is called, so the router runs once. If it
        // picks another route, the flag stays set and later effects go straight to completion-first.
        // With no evidence yet, the flag is left untouched.
        if (evidence != null &&
            completionRouter != null &&
            readyPublished.compareAndSet(false, true) &&
            completionRouter.invoke(evidence) == SonioxCompletionRoute.ENHANCE_PIGGYBACK &&
            !cancelled.get() &&
            !outcome.isCompleted
        ) {
            // Publishes READY while `outcome` stays open; the piggyback host later reports back
            // through completionResolved.
            ready.complete(
                WindowsSonioxReady.Piggyback(
                    evidence = evidence,
                    sessionRef = sessionRef(),
                    contextTerms = attachedContextTerms,
                ),
            )
            return
        }
        // Default path, tagged COMPLETE_FIRST.
        resolveCompletion()
    }

    /** The session reference carried by a piggyback READY. */
    private fun sessionRef(): SonioxSessionRef =
        SonioxSessionRef(
            takeId = durable.takeContext.takeId,
            durationMs = synchronized(lock) { wav }?.let {
                ((it.size - 44).coerceAtLeast(0) / 2 * 1000L / 16_000).toInt()
            },
            localDay = durable.takeContext.localDay,
        )

    /**
     * [WindowsSonioxPiggyback.Host]: completion echo from the piggyback path.
     * A null state resolves completion directly.
     */
    override suspend fun completionResolved(state: String?, winnerFingerprint: String?) {
        // Echoes that arrive after cancellation or resolution are ignored.
        if (cancelled.get() || outcome.isCompleted) return
        if (state == null) {
            // A null state asks the backend, tagged PIGGYBACK; an unconfirmed answer is then not
            // treated as a failure.
            resolveCompletion(completion = SonioxCompletion.PIGGYBACK)
        } else {
            ingestEcho(
                state = state,
                winnerFingerprint = winnerFingerprint,
                completion = SonioxCompletion.PIGGYBACK,
            )
        }
    }

    /** Completion-first resolution: the backend confirms the final text before the transport closes. */
    private suspend fun resolveCompletion(
        completion: SonioxCompletion = SonioxCompletion.COMPLETE_FIRST,
    ) {
        val evidence = synchronized(lock) { assembler.committedFinal }
        val audio = synchronized(lock) { wav }
        // Remaining budget in seconds, capped at 15 below: 8,400 ms left gives 8.4, and a full
        // budget gives 15.
        val remaining = remainingResolutionMs() / 1000.0
        val outcome = provider.sonioxTranscriptionComplete(
            takeId = durable.takeContext.takeId,
            rawText = evidence,
            durationMs = audio?.let {
                ((it.size - 44).coerceAtLeast(0) / 2 * 1000L / 16_000).toInt()
            },
            localDay = durable.takeContext.localDay,
            timeoutSeconds = min(15.0, remaining),
        )
        // Only a State resolve carries a state; every other resolve counts as unconfirmed.
        val state = (outcome.resolve as? SonioxWire.StateResolve.State)?.state
        // An unconfirmed completion-first resolution goes to the fallback path.
        if (state == null && completion == SonioxCompletion.COMPLETE_FIRST) {
            // Only complete-first fails on an unconfirmed result; a piggyback passes the null
            // state on.
            fail(SonioxFailure.COMPLETION_UNCONFIRMED)
            return
        }
        // The result's local variable named `outcome` shadows the field; the backend's winner
        // fingerprint goes to the echo policy.
        ingestEcho(state, outcome.winnerFingerprint, completion)
    }

    /**
     * Checks the completion echo's winner fingerprint against this take's
     * final text; a mismatch parks the take for recovery.
     */
    private suspend fun ingestEcho(
        state: String?,
        winnerFingerprint: String?,
        completion: SonioxCompletion,
    ) {
        // The local committed text is what the policy compares against the winner fingerprint.
        val local = synchronized(lock) { assembler.committedFinal }
        when (SonioxCompletionEchoPolicy.decide(state, winnerFingerprint, local)) {
            is SonioxCompletionEchoPolicy.Decision.Ingest -> {
                latencyTrace.mark(TakeTimingTrace.Stage.COMPLETION_RESOLVED)
                noteCompletion(completion)
                val runtime = synchronized(lock) { transport }
                // A null state is passed to the transport as "unconfirmed".
                runtime?.completionResolved(state ?: "unconfirmed")
                // If the transport reports it lost the race, the take is discarded.
                if (runtime?.state() is SonioxTransportState.LostRace) {
                    outcome.complete(WindowsSonioxTakeOutcome.Discarded)
                }
            }
            // A winner that does not match this take's text parks it with a deferred checkpoint.
            SonioxCompletionEchoPolicy.Decision.ParkWinnerMismatch -> quiesceForRecovery(
                "winner_mismatch",
            )
        }
    }

    /** Routes a failure through the live transport, or straight to the claim ladder without one. */
    internal suspend fun fail(reason: SonioxFailure) {
        // With a transport, the failure goes to its state machine, which may surface claims;
        // without one, the ladder runs directly.
        val runtime = synchronized(lock) { transport }
        if (runtime == null) claimLadder(reason) else runtime.failed(reason)
    }

    /**
     * Single claim used by transport callbacks; the resolved state goes back to the transport,
     * which reads `transport` here without the lock and does nothing if there is none.
     */
    internal suspend fun claimOnce(reason: SonioxFailure) {
        val resolved = provider.sonioxClaimFallback(
            durable.takeContext.takeId,
            reason.wire,
            providerErrorType.get(),
        )
        val state = (resolved as? SonioxWire.StateResolve.State)?.state
        // Any confirmed state records CLAIM as the completion kind if none was recorded yet.
        if (state != null) noteCompletion(SonioxCompletion.CLAIM)
        (transport ?: return).fallbackClaimResolved(state)
    }

    /**
     * Up to three fallback claims, once per take. `missing` or
     * `groq_fallback_claimed` authorize Groq; finished states discard the
     * take; an invalid take or exhausted attempts park it for recovery.
     */
    private suspend fun claimLadder(reason: SonioxFailure) {
        // compareAndSet makes the ladder run once; later failures return at once.
        if (!ladderClaimed.compareAndSet(false, true)) return
        val wire = reason.wire
        val bridge = synchronized(lock) { bridgeCandidateArmed }
        Log.w("soniox", "fallback ladder reason=$wire bridge=$bridge")
        // Three claims at most; each non-final answer waits claimRetryBackoffMs for steps 1, 2 and
        // 3 in turn, including after the third claim, before parking.
        for (attempt in 0 until 3) {
            // Stops quietly if another path resolved the take or it was cancelled during a
            // backoff.
            if (cancelled.get() || outcome.isCompleted) return
            val resolve = provider.sonioxClaimFallback(
                durable.takeContext.takeId,
                reason.wire,
                providerErrorType.get(),
            )
            when (resolve) {
                is SonioxWire.StateResolve.State -> when (resolve.state) {
                    "missing", "groq_fallback_claimed" -> {
                        noteCompletion(SonioxCompletion.CLAIM)
                        authorizeGroq(reason.wire, journalOnly = false)
                        return
                    }
                    "completed", "cancelled", "soniox_result_pending" -> {
                        outcome.complete(WindowsSonioxTakeOutcome.Discarded)
                        return
                    }
                    // Other states retry after the backoff below.
                    else -> Unit
                }
                // The backend does not know the take: park at once, without more claims.
                SonioxWire.StateResolve.InvalidTake -> {
                    park(reason.wire)
                    return
                }
                else -> Unit
            }
            // Backoff grows with the attempt number passed in.
            delay(SonioxTransportMachine.claimRetryBackoffMs(attempt + 1).toLong())
        }
        // All three claims gave no final answer, so the take is parked for recovery.
        park(reason.wire)
    }

    /**
     * Before stop the authorization is held, latest wins; after stop it is published at once.
     */
    private fun authorizeGroq(
        reason: String,
        journalOnly: Boolean,
        verifyCanonicalIdentity: Boolean = true,
    ) {
        val publishNow = synchronized(lock) {
            if (!stopped) {
                pendingGroq = Triple(reason, journalOnly, verifyCanonicalIdentity)
                false
            } else {
                true
            }
        }
        if (publishNow) publishGroq(reason, journalOnly, verifyCanonicalIdentity)
    }

    private fun publishGroq(
        reason: String,
        journalOnly: Boolean,
        verifyCanonicalIdentity: Boolean = true,
    ) {
        // A resolved outcome wins over a late authorization.
        if (outcome.isCompleted) return
        // Sealing first makes the chunk plan final before it is read.
        synchronized(lock) { plan.seal() }
        val chunkPlan = synchronized(lock) { plan.chunkPlan }
        // Deep copies, so the outcome's samples are unaffected by later changes to `canonical`.
        val canonicalSamples = synchronized(lock) { canonical.map(FloatArray::copyOf) }
        // The outcome completes before the ROUTED_TO_GROQ_BATCH checkpoint below is written.
        outcome.complete(
            WindowsSonioxTakeOutcome.GroqAuthorized(
                reason = reason,
                plan = chunkPlan,
                canonical = canonicalSamples,
                journalOnly = journalOnly,
                verifyCanonicalIdentity = verifyCanonicalIdentity,
            ),
        )
        // Terminal rank, so it can replace both STREAMING and DEFERRED_TO_RECOVERY on disk.
        persistCheckpoint(SonioxTerminalDisposition.ROUTED_TO_GROQ_BATCH, null, null)
    }

    /**
     * Checkpoints first; if the outcome is already resolved, the checkpoint is still written but
     * complete() has no effect.
     */
    private fun park(reason: String) {
        persistCheckpoint(SonioxTerminalDisposition.DEFERRED_TO_RECOVERY, null, null)
        outcome.complete(WindowsSonioxTakeOutcome.Parked(reason))
    }

    /**
     * Returns false on a downgrade or a failed store write; every caller goes through
     * `checkpointIo`.
     */
    internal fun persistCheckpoint(
        terminal: SonioxTerminalDisposition,
        fallback: SonioxFailure?,
        evidence: SonioxFinalEvidence?,
    ): Boolean = synchronized(checkpointIo) {
        persistCheckpointLocked(terminal, fallback, evidence)
    }

    /**
     * Arguments of the last successful write, kept so the checkpoint can be rewritten when the
     * provider error type arrives.
     */
    private data class CheckpointShape(
        val terminal: SonioxTerminalDisposition,
        val fallback: SonioxFailure?,
        val evidence: SonioxFinalEvidence?,
    )

    private fun persistCheckpointLocked(
        terminal: SonioxTerminalDisposition,
        fallback: SonioxFailure?,
        evidence: SonioxFinalEvidence?,
    ): Boolean {
        // A terminal checkpoint is never downgraded back to streaming.
        val onDisk = lastCheckpointShape?.terminal
        /**
         * Example: with DEFERRED_TO_RECOVERY (rank 1) on disk, STREAMING (rank 0) is refused;
         * terminal-to-terminal writes pass, since 1 < 1 is false.
         */
        if (onDisk != null && dispositionRank(terminal) < dispositionRank(onDisk)) {
            return false
        }
        // Before admission there is no route snapshot; record a pending placeholder.
        val accepted = snapshot
            ?: ASRRouteSnapshot(
                route = ASRRoute.GROQ_BATCH,
                routeConfigVersion = 0,
                sessionReferenceId = "pending",
                keyExpiryEpochMs = null,
                maxSessionDurationSeconds = 0.0,
            )
        /**
         * Every field is rebuilt on each write; the chunk plan is read under `lock`, and the final
         * text object name is set only when evidence is present.
         */
        return store.persist(
            SonioxDurableCheckpoint(
                route = accepted.route,
                routeConfigVersion = accepted.routeConfigVersion,
                sessionReferenceId = accepted.sessionReferenceId,
                keyExpiryEpochMs = accepted.keyExpiryEpochMs,
                maxSessionDuration = accepted.maxSessionDurationSeconds,
                firstStreamContext = effectiveFirstStream.identity,
                terminal = terminal,
                fallbackReason = fallback,
                chunkPlan = synchronized(lock) { plan.chunkPlan },
                evidence = evidence?.let {
                    checkpointEvidence(it)
                },
                finalTextSidecar = if (evidence == null) null else "final_text.txt",
                providerErrorType = providerErrorType.get(),
            ),
        ).also {
            // The shape is recorded only after a successful write, so a failed write neither
            // blocks later writes nor gets replayed.
            if (it) {
                lastCheckpointShape = CheckpointShape(
                    terminal = terminal,
                    fallback = fallback,
                    evidence = evidence,
                )
            }
        }
    }

    /**
     * STREAMING ranks 0 and every other disposition ranks 1, so terminal dispositions share one
     * rank.
     */
    private fun dispositionRank(disposition: SonioxTerminalDisposition): Int =
        if (disposition == SonioxTerminalDisposition.STREAMING) 0 else 1

    /** Re-persists the most recent checkpoint shape with the now-known provider error type. */
    private fun persistProviderTerminalIntoCheckpoint() {
        synchronized(checkpointIo) {
            // With no earlier successful write there is nothing to rewrite; the error type is
            // still included in the next write.
            val shape = lastCheckpointShape ?: return
            persistCheckpointLocked(shape.terminal, shape.fallback, shape.evidence)
        }
    }

    /**
     * Worked example: starts 100, 400, null; ends 300, null, 700; confidences 0.9, 0.8. This gives
     * count 3, earliest start 100, latest end 700, confidence sum 1.7 over 2 values and last start
     * 400. Languages are normalized, empty codes dropped and the rest counted. With no start times
     * the last start is Int.MIN_VALUE.
     */
    private fun checkpointEvidence(
        evidence: SonioxFinalEvidence,
    ): SonioxCheckpointEvidence {
        val starts = evidence.finalTokens.mapNotNull { it.startMs }
        val ends = evidence.finalTokens.mapNotNull { it.endMs }
        val confidences = evidence.finalTokens.mapNotNull { it.confidence }
        return SonioxCheckpointEvidence(
            finalTokens = evidence.finalTokens,
            finalAudioProcMs = evidence.finalAudioProcMs,
            audioDurationSeconds = evidence.audioDurationSeconds,
            aggregates = SonioxCheckpointAggregates(
                evidence.finalTokens.size,
                evidence.aggregates.monotonicityViolated,
                starts.minOrNull(),
                ends.maxOrNull(),
                confidences.sum(),
                confidences.size,
                evidence.finalTokens
                    .mapNotNull { it.language }
                    .map(SonioxLanguagePolicy::normalizeBaseCode)
                    .filter { it.isNotEmpty() }
                    .groupingBy { it }
                    .eachCount(),
                starts.lastOrNull() ?: Int.MIN_VALUE,
            ),
            admittedLanguages = evidence.admittedLanguages,
            detectedLanguage = evidence.detectedLanguage,
        )
    }

    /**
     * Timing constants and the detached cancellation scope shared by every coordinator in the
     * process.
     */
    companion object {
        /** Foreground resolution budget after recording stops. */
        const val FOREGROUND_RESOLUTION_MS = 45_000L

        /** Bound for each cancellation teardown step. */
        private const val CANCEL_RELEASE_TIMEOUT_MS = 10_000L

        /** Process-lifetime scope for bounded cancellation teardown. */
        private val CANCEL_SCOPE =
            CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Time base for a ring frame. Armed and not yet open: a capture at 1,000 ns with
         * eligibility at 5,000 ns gives 5,000. Once open, or unarmed, the capture time 1,000 is
         * used.
         */
        internal fun ringLagHostNanos(
            captureStartNanos: Long,
            bridgeEligibleNanos: Long,
            bridgeCandidateArmed: Boolean,
            transportOpen: Boolean,
        ): Long =
            if (bridgeCandidateArmed && !transportOpen) {
                maxOf(captureStartNanos, bridgeEligibleNanos)
            } else {
                captureStartNanos
            }
    }
}

/**
 * An exhaustive when, so a new first-stream mode won't compile until it is mapped here.
 */
private fun SonioxFirstStreamContextMode.toPolicyMode(): SonioxLanguagePolicy.ContextMode =
    when (this) {
        SonioxFirstStreamContextMode.NONE -> SonioxLanguagePolicy.ContextMode.NONE
        SonioxFirstStreamContextMode.DICTIONARY_TERMS_V2 ->
            SonioxLanguagePolicy.ContextMode.DICTIONARY_TERMS_V2
    }
