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
import com.telrivio.core.SonioxAdmissionOutcome
import com.telrivio.core.SonioxCanonicalBlock
import com.telrivio.core.SonioxCaptureFeed
import com.telrivio.core.SonioxCheckpointAggregates
import com.telrivio.core.SonioxCheckpointEvidence
import com.telrivio.core.SonioxConfig
import com.telrivio.core.SonioxContext
import com.telrivio.core.SonioxContextSelector
import com.telrivio.core.SonioxControlBackend
import com.telrivio.core.SonioxDurableCheckpoint
import com.telrivio.core.SonioxFailure
import com.telrivio.core.SonioxFinalEvidence
import com.telrivio.core.SonioxLanguagePolicy
import com.telrivio.core.SonioxPCMConversion
import com.telrivio.core.SonioxPCMFrame
import com.telrivio.core.SonioxPCMRing
import com.telrivio.core.SonioxPlanOnlyRecorder
import com.telrivio.core.SonioxResultFrame
import com.telrivio.core.SonioxResultSafety
import com.telrivio.core.SonioxStreamChannel
import com.telrivio.core.SonioxTerminalDisposition
import com.telrivio.core.SonioxTranscriptAssembler
import com.telrivio.core.SonioxTransportInput
import com.telrivio.core.SonioxTransportMachine
import com.telrivio.core.SonioxWire
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import com.telrivio.core.SonioxFirstStreamContextMode

/** Coordinates one Soniox streaming attempt for a Windows take, with Groq batch fallback and durable checkpoints. */
class WindowsSonioxTakeCoordinator internal constructor(
  private val scope: CoroutineScope,
  private val provider: SonioxControlBackend,
  internal val durable: WindowsDurabilityCoordinator.LiveTake,
  private val owner: DurableTakeOwner,
  private val languages: List<String>,
  private val appBuild: Int,
  private val firstStream: SonioxContextSelector.Selection = SonioxContextSelector.Selection.NONE,
  private val channelFactory: () -> SonioxStreamChannel,
) {
  private val store = WindowsSonioxCheckpointStore(durable.sonioxDirectory)
  private val plan = SonioxPlanOnlyRecorder(
    parameters = DurableChunkingRecipe.parameters(durable.startRecipe.chunkingRecipeVersion),
    algorithmVersion = durable.startRecipe.chunkingRecipeVersion,
  )
  private val ring = SonioxPCMRing()
  private val assembler = SonioxTranscriptAssembler()
  private val lock = Any()
  private var feed: SonioxCaptureFeed? = null
  /**
   * These are owned copies of every committed block, in capture order. They are the source for
   * Groq blocks and for the identity check against durable PCM.
   */
  private val canonical = ArrayList<FloatArray>()
  private var snapshot: ASRRouteSnapshot? = null
  private var transport: JvmSonioxStreamTransport? = null
  private var wav: ByteArray? = null
  private var stopped = false
  /**
   * This holds the reason, journalOnly and verifyCanonicalIdentity of a Groq decision made before
   * recording stopped.
   */
  private var pendingGroq: Triple<String, Boolean, Boolean>? = null
  private var attachedContextTerms: List<String> = emptyList()
  /** First-stream selection recorded in checkpoints; NONE when no context terms were attached. */
  private var effectiveFirstStream: SonioxContextSelector.Selection = SonioxContextSelector.Selection.NONE
  private var forcedFloorText: String? = null
  internal val cancelled = AtomicBoolean(false)
  private val revoked = AtomicBoolean(false)
  private val outcome = CompletableDeferred<WindowsSonioxTakeOutcome>()
  private var startJob: Job? = null
  private var admissionRequested = false
  private var admissionDeferred = false
  private var deferredCapturePlan = false
  private var bridgeCandidateArmed = false
  /**
   * This is zero until a bridge candidate is armed.
   */
  private var bridgeEligibleNanos = 0L
  private val bridgeCanonicalAbandoned = AtomicBoolean(false)

  init {
    // The attempt stays registered for its owner until an outcome completes.
    WindowsSonioxAttemptRegistry.register(owner, this)
    outcome.invokeOnCompletion {
      WindowsSonioxAttemptRegistry.unregister(this)
    }
  }

  fun prepareCapture(deferAdmissionUntilCaptureReady: Boolean = false) {
    synchronized(lock) {
      if (feed == null) {
        admissionDeferred = deferAdmissionUntilCaptureReady
        deferredCapturePlan = deferAdmissionUntilCaptureReady
        // Only the first call creates the feed and sets the deferral flags. Later calls change
        // nothing.
        feed = SonioxCaptureFeed(
          false,
          releaseFrames = 72_000,
          overflowPolicy = SonioxCaptureFeed.BridgeOverflowPolicy.RELEASE,
        )
      }
    }
  }

  fun beginAdmission() {
    val launch = synchronized(lock) {
      admissionRequested = true
      !admissionDeferred &&
        startJob == null &&
        !cancelled.get() &&
        !revoked.get()
    }
    if (launch) launchAdmission()
  }

  fun captureReady(armedBridgeCandidate: Boolean): Boolean {
    val launch = synchronized(lock) {
      // Once cancelled, revoked or resolved, capture-ready changes nothing and reports false.
      if (cancelled.get() || revoked.get() || outcome.isCompleted) return false
      if (armedBridgeCandidate) {
        bridgeCandidateArmed = true
        bridgeEligibleNanos = System.nanoTime()
      } else {
        // A capture-ready without an armed bridge clears the deferred plan, so a later revocation
        // goes through fail instead of the direct Groq path.
        deferredCapturePlan = false
      }
      admissionDeferred = false
      admissionRequested &&
        startJob == null &&
        !cancelled.get() &&
        !revoked.get()
    }
    if (launch) launchAdmission()
    return !cancelled.get() && !revoked.get() && !outcome.isCompleted
  }

  private fun launchAdmission() {
    synchronized(lock) {
      if (startJob != null || cancelled.get() || revoked.get()) return
      // The admission job is created under the lock, so at most one admission runs per
      // coordinator.
      startJob = scope.launch(Dispatchers.IO) { startAdmission() }
    }
  }

  /** Returns false after cancellation or durability revocation. */
  fun audio(samples: FloatArray, captureStartNanos: Long): Boolean {
    if (cancelled.get() || revoked.get()) return false
    commit(
      synchronized(lock) {
        val currentFeed = feed ?: return false
        currentFeed.audio(samples, captureStartNanos).also {
          // Overflow is reported from a coroutine because fail suspends and must not run under the
          // lock.
          if (currentFeed.overflowed) scope.launch { fail(SonioxFailure.BACKPRESSURE_OVERFLOW) }
        }
      }
    )
    return !cancelled.get() && !revoked.get()
  }

  fun recordingStopped(wav: ByteArray) {
    val pending = synchronized(lock) {
      if (stopped) return
      this.wav = wav
      // Remaining feed blocks are flushed and the plan sealed before stopped is set. Any parked
      // Groq decision is taken under the same lock and published outside it.
      commitLocked(feed?.stopped() ?: emptyList())
      plan.seal()
      stopped = true
      pendingGroq.also { pendingGroq = null }
    }
    pending?.let { publishGroq(it.first, it.second, it.third) }
    scope.launch { transport?.stop() }
  }

  /**
   * Awaits resolution and, for Accepted or identity-verifying GroqAuthorized
   * outcomes, proves canonical PCM identity (reconstructed durable blocks ==
   * live memory) before returning.
   */
  suspend fun awaitOutcome(timeoutMs: Long = FOREGROUND_RESOLUTION_MS): WindowsSonioxTakeOutcome {
    // A timeout cancels any transport and parks the take for recovery.
    val resolved = withTimeoutOrNull(timeoutMs) { outcome.await() }
      ?: return quiesceForRecovery("resolution_timeout")
    // Only Accepted and identity-verifying Groq outcomes need the durable proof.
    if (
      (
        resolved !is WindowsSonioxTakeOutcome.Accepted &&
          resolved !is WindowsSonioxTakeOutcome.GroqAuthorized
      ) ||
      (
        resolved is WindowsSonioxTakeOutcome.GroqAuthorized &&
          !resolved.verifyCanonicalIdentity
      )
    ) return resolved
    // Durable recovery is bounded at 20 s. A timeout parks the take as a seal failure.
    val recovered = withTimeoutOrNull(20_000L) {
      awaitRecoveredTake()
    } ?: return WindowsSonioxTakeOutcome.Parked("durable_seal_failed")
    // An armed bridge whose canonical capture was abandoned keeps its Groq
    // authorization as is.
    if (
      resolved is WindowsSonioxTakeOutcome.GroqAuthorized &&
        bridgeCanonicalAbandoned.get()
    ) return resolved
    // Live canonical PCM must match what the durable take reconstructs.
    val local = synchronized(lock) { CapturePcm16.encode(canonical) }
    val persisted = runCatching { recovered.reconstructPcm16() }.getOrElse {
      return WindowsSonioxTakeOutcome.Parked("durable_reconstruction_failed")
    }
    if (!local.contentEquals(persisted)) {
      // A mismatch never discards a Groq authorization. The authorization is downgraded to
      // journal-only, while an accepted result is parked.
      if (resolved is WindowsSonioxTakeOutcome.GroqAuthorized) {
        // On mismatch the Groq authorization falls back to journal-only.
        return resolved.copy(journalOnly = true)
      }
      persistCheckpoint(SonioxTerminalDisposition.DEFERRED_TO_RECOVERY, null, null)
      return WindowsSonioxTakeOutcome.Parked("canonical_identity_mismatch")
    }
    return resolved
  }

  private suspend fun quiesceForRecovery(reason: String): WindowsSonioxTakeOutcome.Parked {
    // The transport is read under the lock and cancelled outside it.
    outcome.complete(WindowsSonioxTakeOutcome.Parked(reason))
    val runtime = synchronized(lock) { transport }
    runtime?.cancel()
    persistCheckpoint(SonioxTerminalDisposition.DEFERRED_TO_RECOVERY, null, null)
    return WindowsSonioxTakeOutcome.Parked(reason)
  }

  fun durabilityRevoked(reason: String) {
    // Revocation is handled at most once.
    if (!revoked.compareAndSet(false, true)) return
    val deferredArmedBridge = synchronized(lock) { bridgeCandidateArmed }
    if (deferredArmedBridge) bridgeCanonicalAbandoned.set(true)
    // This handles revocation while admission was deferred and nothing was opened. Groq is
    // authorized directly without the canonical identity proof. Every other case goes through
    // fail.
    val deferredBeforeAdmission = synchronized(lock) {
      deferredCapturePlan &&
        !bridgeCandidateArmed &&
        startJob == null &&
        snapshot == null &&
        transport == null
    }
    if (deferredBeforeAdmission) authorizeGroq(reason, journalOnly = false, verifyCanonicalIdentity = false)
    else scope.launch { fail(SonioxFailure.ABORTED) }
  }

  fun cancel() {
    // Cancellation is one-shot. The store is deleted at once, while the transport cancel, the
    // release call and the Discarded outcome follow asynchronously.
    if (!cancelled.compareAndSet(false, true)) return
    startJob?.cancel()
    store.cancelAndDelete()
    scope.launch {
      transport?.cancel()
      runCatching { provider.sonioxCancelRelease(durable.takeContext.takeId) }
      outcome.complete(WindowsSonioxTakeOutcome.Discarded)
    }
  }

  private fun commit(blocks: List<SonioxCanonicalBlock>) {
    if (blocks.isEmpty() || cancelled.get()) return
    synchronized(lock) { commitLocked(blocks) }
  }

  private fun commitLocked(blocks: List<SonioxCanonicalBlock>) {
    for (block in blocks) {
      // The block is copied, so canonical, the plan and the ring never share the caller's array.
      val owned = block.samples.copyOf()
      canonical += owned
      plan.append(owned)
      // Once an outcome exists and no transport was ever opened, blocks still go to canonical and
      // the plan but skip the ring. Otherwise they would fill it and raise a spurious overflow.
      val admission = if (transport == null && outcome.isCompleted) {
        SonioxPCMRing.Admission.ADMITTED
      } else ring.tryEnqueue(
        SonioxPCMFrame(
          samples16k = SonioxPCMConversion.floatToInt16(owned),
          hostCaptureTimeSeconds = ringLagHostNanos(
            captureStartNanos = block.captureStartNanos,
            bridgeEligibleNanos = bridgeEligibleNanos,
            bridgeCandidateArmed = bridgeCandidateArmed,
            transportOpen = transport != null,
          ) / 1_000_000_000.0,
        ),
      )
      if (admission == SonioxPCMRing.Admission.OVERFLOW) {
        scope.launch { fail(SonioxFailure.BACKPRESSURE_OVERFLOW) }
      }
    }
  }

  private suspend fun startAdmission() {
    if (revoked.get()) {
      claimLadder(SonioxFailure.ABORTED)
      return
    }
    // The take directory is two levels above the Soniox directory.
    val takeDir = durable.sonioxDirectory.parentFile?.parentFile ?: run {
      park("missing_take_dir")
      return
    }
    // The order is: prepare the take directory within 5 s, check cancellation, then persist the
    // attempt marker. Each step runs only if the previous one succeeded, and the provider is
    // contacted only after all three.
    val markerReady = withTimeoutOrNull(5_000) { WindowsTakePrivacy.prepareTakeDir(takeDir) } == true &&
      !cancelled.get() &&
      store.persistAttemptMarker()
    if (!markerReady) {
      park("attempt_fence_failed")
      return
    }
    val parsed = provider.sonioxAdmission(
      takeId = durable.takeContext.takeId,
      platform = "windows",
      appBuild = appBuild,
      languageHints = languages,
    )
    val admitted = when (parsed) {
      SonioxWire.AdmissionParse.ConsentBlocked,
      SonioxWire.AdmissionParse.Malformed ->
        return claimLadder(SonioxFailure.ADMISSION_UNAVAILABLE)
      is SonioxWire.AdmissionParse.Outcome -> parsed.outcome
    }
    when (admitted) {
      is SonioxAdmissionOutcome.Soniox -> {
        // A Soniox outcome without a temporary key is treated as admission being unavailable.
        val temp = (parsed as SonioxWire.AdmissionParse.Outcome).tempKey
          ?: return claimLadder(SonioxFailure.ADMISSION_UNAVAILABLE)
        open(admitted.snapshot, temp)
      }
      is SonioxAdmissionOutcome.GroqBatch -> authorizeGroq(admitted.reason, journalOnly = false)
      // A take the server already reports as completed yields no result here.
      SonioxAdmissionOutcome.Completed -> outcome.complete(WindowsSonioxTakeOutcome.Discarded)
      is SonioxAdmissionOutcome.RetryLater,
      is SonioxAdmissionOutcome.Unavailable -> claimLadder(SonioxFailure.ADMISSION_UNAVAILABLE)
    }
  }

  private suspend fun open(value: ASRRouteSnapshot, tempKey: String) {
    if (cancelled.get()) return
    if (revoked.get()) {
      claimLadder(SonioxFailure.ABORTED)
      return
    }
    val contextPlan = SonioxLanguagePolicy.config(
      languages = languages,
      contextMode = value.contextMode.toPolicyMode(),
      contextEntries = firstStream.terms,
    )
    attachedContextTerms = contextPlan.contextTerms
    // Record the first-stream selection only when its context terms were attached.
    effectiveFirstStream = if (attachedContextTerms.isNotEmpty()) firstStream
      else SonioxContextSelector.Selection.NONE
    snapshot = value
    // The streaming checkpoint must be durable before the transport opens.
    if (!persistCheckpoint(SonioxTerminalDisposition.STREAMING, null, null)) {
      claimLadder(SonioxFailure.ABORTED)
      return
    }
    // The lag check runs before the transport exists, against host capture times in seconds.
    if (ring.evaluateLag(System.nanoTime() / 1_000_000_000.0)) {
      claimLadder(SonioxFailure.BACKPRESSURE_LAG)
      return
    }
    val config = SonioxConfig(
      languageHints = contextPlan.languageHints,
      strictHints = contextPlan.strictHints,
      enableLanguageIdentification = contextPlan.enableLanguageIdentification,
      context = contextPlan.contextTerms.takeIf { it.isNotEmpty() }
        ?.let(::SonioxContext),
    )
    val currentScope = scope
    val created = JvmSonioxStreamTransport(
      scope = currentScope,
      channel = channelFactory(),
      ring = ring,
      config = config,
      tempKey = tempKey,
      callbacks = JvmSonioxStreamTransport.Callbacks(
        frameReceived = { frame -> assembler.ingest(frame) },
        streamFinished = { frame -> frame?.let(::streamFinished) },
        resolveCompletion = { currentScope.launch { resolveCompletion() } },
        claimGroqFallback = { failure -> currentScope.launch { claimOnce(failure) } },
        retryClaimFallback = { failure, after ->
          currentScope.launch {
            delay(after.toLong())
            claimOnce(failure)
          }
        },
        deferClaimToRecovery = { failure -> park(failure.wire) },
        beginGroqFallback = { failure -> authorizeGroq(failure.wire, journalOnly = false) },
        sealChunkPlan = { synchronized(lock) { plan.seal() } },
        deliverResult = { accepted ->
          if (revoked.get()) {
            currentScope.launch { fail(SonioxFailure.ABORTED) }
          } else {
            val floor = synchronized(lock) { forcedFloorText }
            // Only the exact text persisted as the floor may be accepted.
            if (floor != accepted.text) {
              outcome.complete(WindowsSonioxTakeOutcome.Parked("floor_result_mismatch"))
            } else {
              durable.checkpointSonioxResult(accepted.text)
              // Report the context terms actually attached to the stream.
              outcome.complete(WindowsSonioxTakeOutcome.Accepted(accepted, attachedContextTerms))
            }
          }
        },
      ),
    )
    synchronized(lock) { transport = created }
    // This covers a stop that happened before the transport was assigned, which the stop launched
    // by recordingStopped would have missed.
    if (stopped) created.stop()
    created.admit(value)
  }

  internal fun streamFinished(frame: SonioxResultFrame): SonioxTransportInput {
    if (revoked.get()) return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
    assembler.ingest(frame)
    // No stored recording means recording has not stopped, and the stream is then treated as
    // aborted.
    val recording = synchronized(lock) { wav } ?: return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
    if (!AudioGate.hasSpeech(recording)) return SonioxTransportInput.Failed(SonioxFailure.SAFETY_REJECTED)
    // The byte count is read as a 44-byte WAV header followed by 16-bit mono samples at 16 kHz.
    // For example, 320,044 bytes gives 160,000 samples, which is 10.0 seconds. A recording shorter
    // than the header counts as zero.
    val durationSeconds = ((recording.size - 44).coerceAtLeast(0) / 2.0) / 16_000.0
    val evidence = SonioxFinalEvidence(
      text = assembler.committedFinal,
      finalAudioProcMs = assembler.finalAudioProcMs,
      audioDurationSeconds = durationSeconds,
      aggregates = assembler.aggregates,
      admittedLanguages = languages,
      finalTokens = assembler.finalTokens.toList(),
    )
    if (SonioxResultSafety.evaluate(evidence) != SonioxResultSafety.Verdict.Accept) {
      return SonioxTransportInput.Failed(SonioxFailure.SAFETY_REJECTED)
    }
    // The floor text is persisted and remembered before the checkpoint. The accepted callback
    // completes only when the final text equals this value exactly.
    if (!store.persistFloor(evidence.text)) return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
    synchronized(lock) { forcedFloorText = evidence.text }
    // Persist the floor evidence before requesting completion.
    if (!persistCheckpoint(SonioxTerminalDisposition.STREAMING, null, evidence)) {
      return SonioxTransportInput.Failed(SonioxFailure.ABORTED)
    }
    return SonioxTransportInput.StreamFinished(evidence)
  }

  internal suspend fun resolveCompletion() {
    val finalText = synchronized(lock) { assembler.committedFinal }
    val duration = synchronized(lock) {
      // This is the same sizing in whole milliseconds, multiplying before dividing so the result
      // is not truncated early. For example, 320,044 bytes gives 160,000 samples and 10,000 ms. It
      // is null until recordingStopped has stored the recording.
      wav?.let { (((it.size - 44).coerceAtLeast(0) / 2).toLong() * 1000 / 16_000).toInt() }
    }
    val response = provider.sonioxTranscriptionComplete(
      takeId = durable.takeContext.takeId,
      rawText = finalText,
      durationMs = duration,
      localDay = durable.takeContext.localDay,
    )
    val authoritative = (response.resolve as? SonioxWire.StateResolve.State)?.state
    // Without an authoritative state the attempt fails as unconfirmed. A missing transport ignores
    // the state.
    if (authoritative != null) transport?.completionResolved(authoritative)
    else fail(SonioxFailure.COMPLETION_UNCONFIRMED)
  }

  internal suspend fun fail(reason: SonioxFailure) {
    val owner = synchronized(lock) { transport }
    if (owner == null) {
      claimLadder(reason)
      return
    }
    owner.failed(reason)
  }

  internal suspend fun claimOnce(reason: SonioxFailure) {
    val claim = provider.sonioxClaimFallback(durable.takeContext.takeId, reason.wire)
    val state = (claim as? SonioxWire.StateResolve.State)?.state
    transport?.fallbackClaimResolved(state) ?: return
  }

  private suspend fun claimLadder(reason: SonioxFailure) {
    val wire = reason.wire
    val bridgeAttempt = synchronized(lock) { bridgeCandidateArmed }
    Log.w("soniox", "fallback ladder reason=$wire bridge=$bridgeAttempt")
    // This makes at most three claims with backoff steps 1, 2 and 3. Only a definite state or
    // InvalidTake ends the ladder early.
    repeat(3) { attempt ->
      // Cancellation must win before it can publish a plain Groq decision.
      if (cancelled.get() || outcome.isCompleted) return
      val resolved = provider.sonioxClaimFallback(durable.takeContext.takeId, wire)
      if (resolved is SonioxWire.StateResolve.State) {
        when (resolved.state) {
          // The server already holds a terminal state for this take.
          "completed", "soniox_result_pending", "cancelled" -> {
            outcome.complete(WindowsSonioxTakeOutcome.Discarded)
            return
          }
          // No server-side claim exists yet, or the Groq fallback is already granted.
          "missing", "groq_fallback_claimed" -> {
            authorizeGroq(wire, journalOnly = false)
            return
          }
          else -> Unit
        }
      }
      // An invalid take parks instead of retrying.
      if (resolved == SonioxWire.StateResolve.InvalidTake) {
        park(wire)
        return
      }
      delay(SonioxTransportMachine.claimRetryBackoffMs(attempt + 1).toLong())
    }
    // Never infer missing/completion from an exhausted retry ladder.
    park(wire)
  }

  /**
   * A Groq decision is published only after recording has stopped, so the sealed plan and the
   * copied blocks cover the whole take. Before that it is parked in pendingGroq, and a later call
   * replaces an earlier one.
   */
  private fun authorizeGroq(reason: String, journalOnly: Boolean, verifyCanonicalIdentity: Boolean = true) {
    val ready = synchronized(lock) {
      if (stopped) true else {
        pendingGroq = Triple(reason, journalOnly, verifyCanonicalIdentity)
        false
      }
    }
    if (ready) publishGroq(reason, journalOnly, verifyCanonicalIdentity)
  }

  private fun publishGroq(reason: String, journalOnly: Boolean, verifyCanonicalIdentity: Boolean = true) {
    if (outcome.isCompleted) return
    synchronized(lock) { plan.seal() }
    val chunkPlan = synchronized(lock) { plan.chunkPlan }
    val blocks = synchronized(lock) { canonical.map { it.copyOf() } }
    // Hand copies of the canonical blocks to the Groq path, then record the routing.
    outcome.complete(
      WindowsSonioxTakeOutcome.GroqAuthorized(
        reason = reason,
        plan = chunkPlan,
        canonical = blocks,
        journalOnly = journalOnly,
        verifyCanonicalIdentity = verifyCanonicalIdentity,
      )
    )
    persistCheckpoint(SonioxTerminalDisposition.ROUTED_TO_GROQ_BATCH, null, null)
  }

  private fun park(reason: String) {
    persistCheckpoint(SonioxTerminalDisposition.DEFERRED_TO_RECOVERY, null, null)
    outcome.complete(WindowsSonioxTakeOutcome.Parked(reason))
  }

  private fun persistCheckpoint(
    terminal: SonioxTerminalDisposition,
    fallbackCategory: SonioxFailure?,
    evidence: SonioxFinalEvidence?,
  ): Boolean =
    store.persist(
      SonioxDurableCheckpoint(
        route = snapshot?.route ?: ASRRoute.GROQ_BATCH,
        routeConfigVersion = snapshot?.routeConfigVersion ?: 0,
        sessionReferenceId = snapshot?.sessionReferenceId ?: "pending",
        keyExpiryEpochMs = snapshot?.keyExpiryEpochMs,
        maxSessionDuration = snapshot?.maxSessionDurationSeconds ?: 0.0,
        firstStreamContext = effectiveFirstStream.identity,
        terminal = terminal,
        fallbackReason = fallbackCategory,
        chunkPlan = synchronized(lock) { plan.chunkPlan },
        evidence = evidence?.let(::checkpointEvidence),
        finalTextSidecar =
          if (evidence == null) null else "final_text.txt",
      )
    )

  /**
   * Token fields that are absent are skipped, so the minimum, maximum and sums cover only tokens
   * that carry them. clientOrderStart is the last present start, not the largest. For example,
   * starts 120, 80, 300 give earliest 80 and clientOrderStart 300. Without starts it is
   * Int.MIN_VALUE.
   */
  private fun checkpointEvidence(value: SonioxFinalEvidence): SonioxCheckpointEvidence {
    val tokens = value.finalTokens
    val starts = tokens.mapNotNull { it.startMs }
    val ends = tokens.mapNotNull { it.endMs }
    val confidences = tokens.mapNotNull { it.confidence }
    // Languages are counted after normalization. Codes that normalize to empty are dropped.
    val languages = tokens.mapNotNull { it.language }
      .map { SonioxLanguagePolicy.normalizeBaseCode(it) }
      .filter { it.isNotEmpty() }
      .groupingBy { it }
      .eachCount()
    return SonioxCheckpointEvidence(
      finalTokens = tokens,
      finalAudioProcMs = value.finalAudioProcMs,
      audioDurationSeconds = value.audioDurationSeconds,
      aggregates = SonioxCheckpointAggregates(
        finalTokenCount = tokens.size,
        monotonicityViolated = value.aggregates.monotonicityViolated,
        minStartMs = starts.minOrNull(),
        maxEndMs = ends.maxOrNull(),
        confidenceSum = confidences.sum(),
        confidenceCount = confidences.size,
        languageTokenCounts = languages,
        lastStartMs = starts.lastOrNull() ?: Int.MIN_VALUE,
      ),
      admittedLanguages = value.admittedLanguages,
      detectedLanguage = value.detectedLanguage,
    )
  }

  internal companion object {
    const val FOREGROUND_RESOLUTION_MS = 45_000L

    /**
     * While a bridge candidate is armed and no transport is open, a block's timestamp is clamped
     * to no earlier than the moment the bridge became eligible. Audio captured before that point
     * therefore does not count as ring lag. For example, capture at 100 s and eligibility at 103 s
     * gives 103 s.
     */
    internal fun ringLagHostNanos(
      captureStartNanos: Long,
      bridgeEligibleNanos: Long,
      bridgeCandidateArmed: Boolean,
      transportOpen: Boolean,
    ) = if (bridgeCandidateArmed && !transportOpen) maxOf(captureStartNanos, bridgeEligibleNanos)
      else captureStartNanos
  }
}
