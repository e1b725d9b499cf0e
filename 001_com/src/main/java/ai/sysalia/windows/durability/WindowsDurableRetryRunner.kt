package ai.sysalia.windows.durability

import ai.sysalia.windows.soniox.WindowsSonioxRecoveryResolver
import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import com.telrivio.core.AsrOperationKinds
import com.telrivio.core.AsrRetryPolicy
import com.telrivio.core.AudioGate
import com.telrivio.core.BackendProvider
import com.telrivio.core.DictateException
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictationResult
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.DurableChunkPlan
import com.telrivio.core.DurableChunkingRecipe
import com.telrivio.core.DurableClipState
import com.telrivio.core.DurableDiagnosticsLog
import com.telrivio.core.DurableOperationState
import com.telrivio.core.DurableRecoveryPoisonPolicy
import com.telrivio.core.DurableRetryDisposition
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.EnhancementProvider
import com.telrivio.core.FormattingMode
import com.telrivio.core.PipelineEvent
import com.telrivio.core.SonioxControlBackend
import com.telrivio.core.SonioxDurableWinner
import com.telrivio.core.TranscriptionEngine
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Drains the durable outbox: pending take deletions, storage-only clip
 * cleanups and pending takes awaiting recovery.
 */
class WindowsDurableRetryRunner(
    private val coordinator: WindowsDurabilityCoordinator,
    private val backend: BackendProvider,
    private val enhancer: EnhancementProvider,
    private val ownerProvider: () -> DurableTakeOwner?,
    private val scope: CoroutineScope,
    private val deliver: suspend (
        WindowsRecoveredDelivery,
        WindowsDurableDeliveryFence.Lease,
    ) -> WindowsRecoveryCommit,
    private val clipStorageForOwner: (DurableTakeOwner) -> ClipBlobStorage,
    private val deleteLocalClipArtifactForOwner: (String, DurableTakeOwner) -> Boolean,
    private val resumeClip: suspend (String, DurableTakeOwner, ByteArray) -> Unit = { takeId, owner, wav ->
        DurableWindowsShell.install().resumePendingClipUpload(takeId, owner, wav)
    },
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val backendForOwner: ((DurableTakeOwner) -> BackendProvider?)? = null,
    private val enhancerForOwner: ((DurableTakeOwner) -> EnhancementProvider?)? = null,
    private val clipTombstoneForOwner: suspend (
        DurableTakeOwner,
        String,
        String,
    ) -> String = { owner, takeId, fallbackPath ->
        DurableWindowsShell.install().clipTombstoneResult(owner, takeId, fallbackPath).storagePath
    },
    private val liveServerClipPathForOwner: suspend (
        DurableTakeOwner,
        String,
    ) -> String? = { owner, takeId ->
        DurableWindowsShell.install().liveServerClipStoragePath(owner, takeId)?.storagePath
    },
    private val tryBeginClipCleanup: (String, DurableTakeOwner) -> Boolean =
        { _, _ -> true },
    private val finishClipCleanup: (String, DurableTakeOwner) -> Unit = { _, _ -> },
    private val deliveryFence: WindowsDurableDeliveryFence =
        WindowsDurableDeliveryFence(ownerProvider(), ownerProvider),
) {
    internal val wakes = Channel<Unit>(Channel.CONFLATED)
    private val forcedTakeIds = ConcurrentHashMap.newKeySet<String>()
    // Takes the user deleted; kept in memory only, so they are never retried
    // again by this runner instance.
    private val cancelledTakeIds = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    private var job: Job? = null

    fun start() {
        // The runner stays inert unless the coordinator allows draining.
        if (!coordinator.isDrainEnabled) return
        // Calling start while the loop is running is a no-op.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            // The loop begins with a drain right away instead of waiting for the first wake or
            // timeout.
            wakes.trySend(Unit)
            while (isActive) {
                // Many wakes collapse into one pending signal on the conflated channel. Without
                // any wake, a drain still runs every PERIODIC_WAKE_MS.
                withTimeoutOrNull(PERIODIC_WAKE_MS) { wakes.receive() }
                // A failed drain does not end the loop. The next wake or timeout tries again.
                runCatching { drainOnce() }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Forced retries are dropped on stop. Cancelled takes stay skipped for this instance.
        forcedTakeIds.clear()
    }

    fun wake() {
        wakes.trySend(Unit)
    }

    /** Forces a retry of [takeId] on the next drain, bypassing backoff. */
    fun retryNow(takeId: String) {
        // Forcing a retry also lifts an earlier cancelTake for this runner instance.
        cancelledTakeIds.remove(takeId)
        forcedTakeIds.add(takeId)
        wakes.trySend(Unit)
    }

    /** Stops every future retry of a take the user deleted. */
    fun cancelTake(takeId: String) {
        // The fence is invalidated before the take is marked cancelled. An in-flight delivery then
        // cannot obtain or use a lease for it. Without a current owner, only the in-memory sets
        // change.
        ownerProvider()?.let { deliveryFence.invalidateTake(takeId, it) }
        forcedTakeIds.remove(takeId)
        cancelledTakeIds.add(takeId)
    }

    internal suspend fun drainOnce() {
        val owner = ownerProvider() ?: return
        val drainBackend = backendForOwner?.invoke(owner) ?: backend
        val drainEnhancer = enhancerForOwner?.invoke(owner) ?: enhancer
        val clipStorage = clipStorageForOwner(owner)
        val pendingDeletions = coordinator.pendingServerDeletions(owner)
        pendingDeletions.forEach { deletion ->
            if (ownerProvider() != owner) return
            runCatching {
                val derivedPath = ClipStorage.objectPath(owner.userId, deletion.takeId)
                // The derived path is recorded as a receipt before anything is deleted. If a later
                // step fails or the process dies, the path is still known and the next drain
                // retries it.
                coordinator.persistClipStorageReceipt(
                    deletion.takeId,
                    owner,
                    derivedPath,
                    // Receipts are retained for 30 days. They are drainable, so each is acknowledged
                    // right after its delete below.
                    nowEpochMs() + 2_592_000_000L,
                    drainable = true,
                )
                if (!deleteLocalClipArtifactForOwner(deletion.takeId, owner)) {
                    error("durable local clip artifact delete failed")
                }
                val tombstone = clipTombstoneForOwner(owner, deletion.takeId, derivedPath)
                // The tombstone path gets its own receipt before the blob deletions start, so it
                // also stays known across a crash.
                coordinator.persistClipStorageReceipt(
                    deletion.takeId,
                    owner,
                    tombstone,
                    nowEpochMs() + 2_592_000_000L,
                    drainable = true,
                )
                (deletion.storagePaths +
                    coordinator.knownClipStoragePaths(deletion.takeId, owner) +
                    tombstone)
                    .forEach { path ->
                        if (!clipStorage.delete(path)) {
                            error("durable clip delete failed")
                        }
                        // Each path is acknowledged right after its own delete, so finished paths
                        // survive a partial run. The first failed delete stops the remaining paths
                        // and skips the server-side take delete.
                        coordinator.acknowledgeClipStorageCleanup(
                            deletion.takeId,
                            owner,
                            path,
                        )
                    }
                if (ownerProvider() != owner) error("account changed during clip deletion")
                drainBackend.deleteTake(deletion.takeId)
                if (ownerProvider() != owner) error("account changed during take deletion")
                // The server deletion is acknowledged only after the blobs and the server take are
                // gone, and only if the account did not change meanwhile. Any error leaves it
                // pending for the next drain.
                coordinator.acknowledgeServerDeletion(deletion.takeId, owner)
            }
        }

        coordinator.pendingClipStorageCleanups(owner).forEach { cleanup ->
            if (ownerProvider() != owner) return
            // A take that also has a pending server deletion is handled by the deletion pass
            // above.
            if (pendingDeletions.any { it.takeId == cleanup.takeId }) return@forEach
            // Every cleanup that begins here is paired with finishClipCleanup below. runCatching
            // catches every Throwable, so the finish call runs whether the cleanup succeeded or
            // failed.
            if (!tryBeginClipCleanup(cleanup.takeId, owner)) return@forEach
            runCatching {
                // A receipt whose path is not among the known clip paths is neither deleted nor
                // acknowledged. It stays in place.
                if (cleanup.storagePath in
                    coordinator.knownClipStoragePaths(cleanup.takeId, owner)
                ) {
                    // Consult live server state only for a known, not explicitly
                    // drainable path. A live pointer to this path is adopted;
                    // otherwise the blob is deleted. Any failure leaves the
                    // receipt in place for the next drain.
                    val liveServerPath = if (cleanup.explicitlyDrainable) {
                        null
                    } else {
                        liveServerClipPathForOwner(owner, cleanup.takeId)
                    }
                    if (!cleanup.explicitlyDrainable &&
                        liveServerPath == cleanup.storagePath
                    ) {
                        coordinator.adoptClipStorageReceipt(
                            cleanup.takeId,
                            owner,
                            cleanup.storagePath,
                        )
                        return@runCatching
                    }
                    if (!clipStorage.delete(cleanup.storagePath)) {
                        error("durable storage-only clip cleanup failed")
                    }
                    coordinator.acknowledgeClipStorageCleanup(
                        cleanup.takeId,
                        owner,
                        cleanup.storagePath,
                    )
                }
            }
            finishClipCleanup(cleanup.takeId, owner)
        }

        coordinator.refreshPending(owner)
        // The owner is re-checked before each take; a changed account ends the drain.
        for (pending in coordinator.pending.value.sortedBy { it.takeId }) {
            if (cancelledTakeIds.contains(pending.takeId)) continue
            if (ownerProvider() != owner) return
            // Removing the flag consumes it, so one retryNow request yields at most one forced
            // pass.
            val forced = forcedTakeIds.remove(pending.takeId)
            // A parked take is skipped unless the user forces a retry, which
            // clears the park marker first.
            val parkMarker = runCatching {
                coordinator.outbox.readTakeParked(pending.takeId)
            }.getOrNull()
            if (parkMarker != null) {
                if (!forced) continue
                val cleared = runCatching {
                    coordinator.outbox.clearTakeParked(pending.takeId, owner)
                }
                if (cleared.isFailure) {
                    DurableDiagnosticsLog.event(
                        "recoveryParkMarkerClearFailed",
                        mapOf("take" to pending.takeId),
                        cleared.exceptionOrNull(),
                    )
                    // The force flag is restored so the next drain tries clearing the park marker
                    // again instead of silently skipping the take.
                    forcedTakeIds.add(pending.takeId)
                    continue
                }
            }
            if (forced) {
                runCatching {
                    // A failure or timeout here is ignored. The retry then proceeds on whatever
                    // state the outbox holds.
                    coordinator.beginManualRetryIfRequired(pending.takeId, owner)
                        .get(20, TimeUnit.SECONDS)
                }
            }
            var candidate = coordinator.outbox.read(pending.takeId) ?: continue
            // A manifest written for another owner is never recovered under this one.
            if (candidate.owner != owner) continue
            if (candidate.awaitingNoSpeechManualRetry) {
                // Checkpoint the no-speech result, publish acknowledgements and
                // advance the queued retry before looking at the take again.
                val progressed = runCatching {
                    coordinator.checkpointNoSpeechForManualRetry(pending.takeId, owner)
                        .get(20, TimeUnit.SECONDS)
                    acknowledgePending(pending.takeId, owner, drainBackend)
                    coordinator.advanceQueuedNoSpeechRetry(pending.takeId, owner)
                        .get(20, TimeUnit.SECONDS)
                }.isSuccess
                if (!progressed) continue
                candidate = coordinator.outbox.read(pending.takeId) ?: continue
                // The take is still waiting after the advance, so it gets no normal retry in this
                // pass.
                if (candidate.awaitingNoSpeechManualRetry) continue
            }
            val current = candidate.operations.filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    candidate.manualRetryGeneration
            }
            // The latest scheduled attempt across the current generation wins. With no current
            // operations this is 0, which never blocks.
            val nextAttempt = current.maxOfOrNull { it.nextAttemptEpochMs } ?: 0L
            val statusesHaveRetryFloor = current.any {
                it.retryDisposition in
                    setOf(
                        DurableRetryDisposition.PERMANENT_ERROR,
                        DurableRetryDisposition.AUTHORITATIVE_GONE,
                        DurableRetryDisposition.CANCELLED,
                        DurableRetryDisposition.AWAITING_MANUAL_RETRY,
                    )
            }
            // Automatic retries respect backoff and terminal states; forced
            // retries and committed finalizations always proceed.
            if (!forced && !candidate.takeFinalizationCommitted &&
                (!candidate.canAutoRetry(nowEpochMs()) ||
                    statusesHaveRetryFloor ||
                    nextAttempt > nowEpochMs())
            ) {
                continue
            }
            runCatching {
                recoverOne(pending.takeId, owner, drainBackend, drainEnhancer)
            }.onFailure { fault ->
                if (fault !is CancellationException) {
                    // Cancellation is not recorded as a failed attempt and does not touch backoff
                    // or park state.
                    checkpointFailure(pending.takeId, owner, fault)
                }
            }
        }
        // Pending state is refreshed again so changes made during this drain become visible.
        coordinator.refreshPending(owner)
    }

    private suspend fun recoverOne(
        takeId: String,
        owner: DurableTakeOwner,
        drainBackend: BackendProvider,
        drainEnhancer: EnhancementProvider,
    ) {
        if (cancelledTakeIds.contains(takeId)) {
            error("pending take was deleted")
        }
        // Without a recovery session there is nothing to recover and nothing is checkpointed.
        val session = coordinator.recoverySession(takeId, owner) ?: return
        // A take whose finalization already committed only needs its
        // outstanding side effects replayed.
        val manifest = requireNotNull(coordinator.outbox.read(takeId))
        if (manifest.takeFinalizationCommitted) {
            session.finalizeOutstandingOperations().get(20, TimeUnit.SECONDS)
            acknowledgePending(takeId, owner, drainBackend)
            resumeClip(takeId, owner, session.wav)
            return
        }
        val sonioxBackend = drainBackend as SonioxControlBackend
        val sonioxResolution = WindowsSonioxRecoveryResolver.resolve(
            coordinator.takeDirectory(takeId),
            takeId,
            session.inputs.localDay,
            session.inputs.languages,
            sonioxBackend,
        )
        if (sonioxResolution is WindowsSonioxRecoveryResolver.Outcome.Park) {
            // Leave the take untouched for a later pass.
            return
        }
        if (sonioxResolution is WindowsSonioxRecoveryResolver.Outcome.Deliver) {
            session.checkpointSonioxResult(sonioxResolution.rawText)
        }
        // Re-arm the current generation's unfinished rows before retrying them.
        val current = manifest.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                manifest.manualRetryGeneration
        }
        // This relies on enum declaration order: states declared before RESPONSE_RECEIVED count as
        // unfinished. Each attempt is recorded as ATTEMPTING with attempts + 1 before the request
        // is sent, so a crash mid-request still counts the attempt.
        current.filter { it.state.ordinal < DurableOperationState.RESPONSE_RECEIVED.ordinal }
            .forEach { operation ->
                coordinator.checkpointAttempt(
                    takeId = takeId,
                    owner = owner,
                    identity = operation.identity(takeId),
                    disposition = DurableRetryDisposition.ATTEMPTING,
                    attempts = operation.attempts + 1,
                ).get(20, TimeUnit.SECONDS)
            }
        val provider = WindowsRecoveringTranscriptionProvider(
            delegate = drainBackend,
            outbox = coordinator.outbox,
            owner = owner,
        )
        val pipeline = DictationPipeline(
            transcriber = provider,
            enhancer = drainEnhancer,
        )
        var completed: DictationResult? = null
        var completedNoSpeech = false
        var queuedForRetry = false
        try {
            val dictionary = DictionarySnapshot(session.inputs.dictionary())
            val formattingMode = FormattingMode.fromRaw(session.inputs.formattingMode)
                ?: FormattingMode.POLISHED
            val engine = TranscriptionEngine.fromRaw(session.inputs.engine)
                ?: TranscriptionEngine.GROQ
            val flow = if (sonioxResolution is WindowsSonioxRecoveryResolver.Outcome.Deliver) {
                pipeline.runPretranscribed(
                    raw = sonioxResolution.rawText,
                    snapshot = dictionary,
                    enhanceEnabled = session.inputs.enhanceEnabled,
                    mode = formattingMode,
                    context = session.inputs.destinationContext,
                    effectiveLanguage = sonioxResolution.effectiveLanguage,
                    romanize = session.inputs.romanize,
                    takeId = takeId,
                )
            } else if (session.inputs.durationMs > LONG_TAKE_THRESHOLD_MS) {
                val recoveredSamples = AudioGate.decodePCM16(session.wav)
                // Reuse the persisted chunk plan, or rebuild it from the ranges
                // recorded on the current operations with the original recipe.
                val recoveredPlan = coordinator.outbox.readChunkPlan(takeId)
                    ?: DurableChunkPlan.deriveFromRecordedRanges(
                        ranges = current.mapNotNull { it.request?.chunkRange },
                        recipeVersion = session.inputs.chunkingRecipeVersion,
                        parameters = DurableChunkingRecipe.parameters(
                            session.inputs.chunkingRecipeVersion
                        ),
                        totalSamples = recoveredSamples.size.toLong(),
                    )
                val chunkedSession = pipeline.makeChunkedSession(
                    snapshot = dictionary,
                    engine = engine,
                    parameters = DurableChunkingRecipe.parameters(
                        session.inputs.chunkingRecipeVersion
                    ),
                    languages = session.inputs.languages,
                    romanize = session.inputs.romanize,
                    takeContext = session.takeContext,
                    durableCheckpointSink = session,
                    manualRetryGeneration = manifest.manualRetryGeneration,
                    chunkingRecipeVersion = session.inputs.chunkingRecipeVersion,
                    recoveredPlan = recoveredPlan,
                )
                chunkedSession.appendForRecovery(recoveredSamples)
                val opusSnapshot = session.wav
                pipeline.runChunked(
                    session = chunkedSession,
                    fallbackAudioWav = opusSnapshot,
                    snapshot = dictionary,
                    lastPartial = session.inputs.localPartial,
                    enhanceEnabled = session.inputs.enhanceEnabled,
                    mode = formattingMode,
                    engine = engine,
                    context = session.inputs.destinationContext,
                    languages = session.inputs.languages,
                    romanize = session.inputs.romanize,
                    takeContext = session.takeContext,
                    durableCheckpointSink = session,
                    manualRetryGeneration = manifest.manualRetryGeneration,
                )
            } else {
                pipeline.run(
                    audioWav = session.wav,
                    snapshot = dictionary,
                    lastPartial = session.inputs.localPartial,
                    mode = formattingMode,
                    transcriptionEngine = engine,
                    enhanceEnabled = session.inputs.enhanceEnabled,
                    context = session.inputs.destinationContext,
                    languages = session.inputs.languages,
                    romanize = session.inputs.romanize,
                    takeContext = session.takeContext,
                    durableCheckpointSink = session,
                    manualRetryGeneration = manifest.manualRetryGeneration,
                )
            }
            flow.collect { event ->
                when (event) {
                    is PipelineEvent.Completed -> completed = event.result
                    is PipelineEvent.NoSpeech -> completedNoSpeech = true
                    is PipelineEvent.QueuedForRetry -> queuedForRetry = true
                    is PipelineEvent.Failed -> error(event.message)
                    else -> Unit
                }
            }
        } catch (failure: Throwable) {
            // Let pending persistence settle before the failure propagates.
            val persistFault = session.awaitPersistence()
            if (persistFault != null) failure.addSuppressed(persistFault)
            throw failure
        }
        // Unfinished chunk transport takes precedence over a completed or no-speech result. The
        // thrown failure reaches checkpointFailure and keeps the take pending.
        if (queuedForRetry) {
            // Some chunks are still waiting for transport; keep the take pending.
            throw DictateException.Network("long take has unfinished chunk transport")
        }
        if (completedNoSpeech) {
            // Publish acknowledgements before advancing past the no-speech result.
            coordinator.checkpointNoSpeechForManualRetry(takeId, owner)
                .get(20, TimeUnit.SECONDS)
            acknowledgePending(takeId, owner, drainBackend)
            coordinator.advanceQueuedNoSpeechRetry(takeId, owner)
                .get(20, TimeUnit.SECONDS)
            coordinator.refreshPending(owner)
            return
        }
        val result = completed
            ?: throw IllegalStateException("recovery pipeline completed without a result")
        // Nothing is delivered unless every checkpoint written during the run has persisted.
        session.awaitPersistence()?.let { throw it }
        // Deletion or an account switch may have happened while awaiting the provider.
        if (cancelledTakeIds.contains(takeId) || ownerProvider() != owner) {
            error("pending take was deleted or owner changed")
        }
        // The manifest is read before delivery, so the clip check below sees the clip state as it
        // was before this delivery.
        val fenceManifest = requireNotNull(coordinator.outbox.read(takeId))
        val commit = deliver(
            WindowsRecoveredDelivery(
                takeId = takeId,
                owner = owner,
                purpose = session.inputs.purpose,
                stableSlateId = session.inputs.destinationStableId,
                result = result,
                wav = session.wav,
                formattingMode = FormattingMode.fromRaw(session.inputs.formattingMode)
                    ?: FormattingMode.POLISHED,
                durationSec = session.inputs.durationMs / 1_000.0,
            ),
            deliveryFence.begin(takeId, owner)
                ?: error("pending take was deleted or owner changed before delivery"),
        )
        // A delete or account switch during delivery stops finalization. The failure is
        // checkpointed and the take stays pending.
        if (cancelledTakeIds.contains(takeId) || ownerProvider() != owner) {
            error("pending take was deleted or owner changed")
        }
        // If the destination did not commit, this throws IllegalArgumentException, which the drain
        // records through checkpointFailure.
        require(commit.destinationCommitted)
        // Request a clip archive only when none was requested for this take yet.
        if (commit.requestClip &&
            fenceManifest.clip.state == DurableClipState.NOT_REQUESTED
        ) {
            coordinator.beginClipArchiveAttempt(takeId, owner)
                .get(20, TimeUnit.SECONDS)
        }
        // The order matters. The visible result is finalized first, then server acknowledgements
        // are sent, and only then does the clip upload resume.
        session.finalizeVisibleResult(
            historyCommitted = true,
            statsAndLearningCommitted = commit.statsAndLearningCommitted,
        ).get(20, TimeUnit.SECONDS)
        acknowledgePending(takeId, owner, drainBackend)
        resumeClip(takeId, owner, session.wav)
    }

    private suspend fun acknowledgePending(
        takeId: String,
        owner: DurableTakeOwner,
        drainBackend: BackendProvider,
    ) {
        val manifest = coordinator.outbox.read(takeId) ?: return
        manifest.operations
            .filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    manifest.manualRetryGeneration &&
                    it.state == DurableOperationState.ACK_PENDING
            }
            .forEach { operation ->
                if (SonioxDurableWinner.isLocalOnlyOperation(operation.operationKind)) {
                    coordinator.checkpointAcked(takeId, owner, operation.operationKind)
                        .get(20, TimeUnit.SECONDS)
                    return@forEach
                }
                val identity = operation.identity(takeId)
                // The server is acknowledged before the local checkpoint. If the checkpoint fails,
                // the operation stays ACK_PENDING and is acknowledged again on a later pass.
                drainBackend.acknowledgeOperation(identity)
                coordinator.checkpointAcked(takeId, owner, operation.operationKind)
                    .get(20, TimeUnit.SECONDS)
            }
    }

    internal fun checkpointFailure(
        takeId: String,
        owner: DurableTakeOwner,
        failure: Throwable,
    ) {
        val manifest = coordinator.outbox.read(takeId) ?: return
        val current = manifest.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                manifest.manualRetryGeneration &&
                it.state.ordinal < DurableOperationState.RESPONSE_RECEIVED.ordinal
        }
        val httpFault = failure as? DictateException.Http
        // Only an HTTP 410 that names an operation kind can narrow the failure. Any other failure
        // applies to every unfinished current operation.
        val identifiedGone = httpFault
            ?.takeIf { it.status == 410 && it.operationKind != null }
            ?.operationKind
        // A 410 narrows the failure to one operation only when that operation
        // already carries an authoritative-gone disposition.
        val authoritativelyGone = current.firstOrNull {
            it.operationKind == identifiedGone &&
                it.retryDisposition == DurableRetryDisposition.AUTHORITATIVE_GONE
        }
        val affected = if (authoritativelyGone != null) listOf(authoritativelyGone) else current
        affected.forEach { operation ->
            val attempt = maxOf(1, operation.attempts)
            val decision = when {
                // Reference equality picks out exactly the row found above, not another row that
                // compares equal.
                authoritativelyGone === operation ->
                    DurableRetryDisposition.AUTHORITATIVE_GONE to 0L
                else -> when (val retry = AsrRetryPolicy.classify(failure)) {
                    is AsrRetryPolicy.Decision.Retryable ->
                        AsrRetryPolicy.backgroundDelayMs(
                            decision = retry,
                            attemptNumber = attempt,
                            createdAtMs = manifest.currentGenerationStartedAtEpochMs(),
                            nowMs = nowEpochMs(),
                        )?.let {
                            DurableRetryDisposition.RETRYABLE_ERROR to (nowEpochMs() + it)
                        } ?: (DurableRetryDisposition.AWAITING_MANUAL_RETRY to 0L)
                    AsrRetryPolicy.Decision.RefreshAuthentication ->
                        DurableRetryDisposition.WAITING_FOR_AUTH to
                            (nowEpochMs() + AUTH_RECHECK_MS)
                    AsrRetryPolicy.Decision.WaitingForQuota ->
                        DurableRetryDisposition.WAITING_FOR_QUOTA to
                            (nowEpochMs() + QUOTA_RECHECK_MS)
                    AsrRetryPolicy.Decision.DeferredByLifecycle ->
                        DurableRetryDisposition.RETRYABLE_ERROR to (nowEpochMs() + AUTH_RECHECK_MS)
                    AsrRetryPolicy.Decision.Permanent ->
                        DurableRetryDisposition.PERMANENT_ERROR to 0L
                }
            }
            // Each operation's checkpoint failure is swallowed, so the remaining operations are
            // still recorded and parking is still evaluated.
            runCatching {
                coordinator.checkpointAttempt(
                    takeId = takeId,
                    owner = owner,
                    identity = operation.identity(takeId),
                    disposition = decision.first,
                    attempts = attempt,
                    nextAttemptEpochMs = decision.second,
                    lastError = failure.message ?: failure::class.simpleName.orEmpty(),
                ).get(20, TimeUnit.SECONDS)
            }
        }
        // Park the take when the failure can never succeed on retry, or when a
        // permanent failure left no current operation to record it on.
        val terminalIntegrity = DurableRecoveryPoisonPolicy.accounting(failure) ==
            DurableRecoveryPoisonPolicy.Accounting.TERMINAL_IMMEDIATE
        val permanentWithNoCarrier =
            AsrRetryPolicy.classify(failure) is AsrRetryPolicy.Decision.Permanent &&
                affected.isEmpty()
        // A take can be parked even though its operations were checkpointed above. From then on
        // only a forced retry reaches it again.
        if (terminalIntegrity || permanentWithNoCarrier) {
            val markerWrite = runCatching {
                coordinator.outbox.markTakeParked(
                    takeId = takeId,
                    owner = owner,
                    reasonCode = DurableDiagnosticsLog.errorCode(failure),
                )
            }
            if (markerWrite.isSuccess) {
                DurableDiagnosticsLog.event(
                    "recoveryTakeParked",
                    mapOf("take" to takeId, "reason" to DurableDiagnosticsLog.errorCode(failure)),
                )
            } else {
                DurableDiagnosticsLog.event(
                    "recoveryParkMarkerWriteFailed",
                    mapOf("take" to takeId, "reason" to DurableDiagnosticsLog.errorCode(failure)),
                    markerWrite.exceptionOrNull(),
                )
            }
        }
    }

    private companion object {
        // Takes longer than this are recovered through the chunked pipeline.
        const val LONG_TAKE_THRESHOLD_MS = 60_000L
        /**
         * A drain runs at least once a minute even when no wake arrives.
         */
        const val PERIODIC_WAKE_MS = 60_000L
        const val AUTH_RECHECK_MS = 60_000L
        /**
         * 60 × 60 × 1,000 = 3,600,000 ms, which is one hour.
         */
        const val QUOTA_RECHECK_MS = 60L * 60 * 1_000
    }
}
