package ai.sysalia.windows.durability

import ai.sysalia.windows.platform.CaptureDurabilitySink
import com.telrivio.core.ActiveTakeJournal
import com.telrivio.core.AsrOperationKinds
import com.telrivio.core.AsrRequestIdentity
import com.telrivio.core.AsrTakeContext
import com.telrivio.core.CaptureIntegrity
import com.telrivio.core.CapturePcm16
import com.telrivio.core.DestinationContext
import com.telrivio.core.DurableAsrCheckpointSink
import com.telrivio.core.DurableAsrRequestMetadata
import com.telrivio.core.DurableChunkPlanEntry
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableClipState
import com.telrivio.core.DurableClipStoragePath
import com.telrivio.core.DurableDestinationPolicy
import com.telrivio.core.DurableManualRetryTrigger
import com.telrivio.core.DurableOperationState
import com.telrivio.core.DurableRetryDisposition
import com.telrivio.core.DurableTakeInputs
import com.telrivio.core.DurableTakeJournalStore
import com.telrivio.core.DurableTakeManifest
import com.telrivio.core.DurableTakeMode
import com.telrivio.core.DurableTakeOutboxManifest
import com.telrivio.core.DurableTakeOutboxStore
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.DurableTakeStartRecipe
import com.telrivio.core.DurableTakeState
import com.telrivio.core.ParsedDurableAsrResult
import com.telrivio.core.PendingClipStorageCleanup
import com.telrivio.core.PendingTakeDeletion
import com.telrivio.core.PreparedDurableAsrRequest
import com.telrivio.core.ReceivedDurableAsrResponse
import com.telrivio.core.RecoveredTake
import com.telrivio.core.RejectedDurableAsrResponse
import com.telrivio.core.SonioxDurableWinner
import com.telrivio.core.TakeRecoveryPolicy
import com.telrivio.core.TakeTimingTrace
import com.telrivio.core.WavEncoder
import com.telrivio.core.WeakConnectivityBuildAdapter
import com.telrivio.core.WeakConnectivityFeature
import org.json.JSONObject
import java.io.File
import java.nio.file.Path
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.days

/** Owns live Windows capture journals, the durable outbox and their lifecycle. */
@Suppress("TooManyFunctions")
class WindowsDurabilityCoordinator(
    journalRoot: Path,
    outboxRoot: Path,
    private val ownerProvider: () -> DurableTakeOwner?,
    private val recipeCache: WindowsDurableRecipeCache,
    private val buildAdapter: WeakConnectivityBuildAdapter = WindowsWeakConnectivityBuildAdapter.release,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    journalStore: DurableTakeJournalStore? = null,
    private val beforeWorkItem: (() -> Unit)? = null,
    private val releaseHistoryProtection: (String, DurableTakeOwner) -> Boolean = { _, _ -> true },
    private val deleteCompletedClipArtifact: (String, DurableTakeOwner) -> Boolean = { _, _ -> true },
) : AutoCloseable {
    private val journalRootPath = journalRoot
    private val outboxRootPath = outboxRoot
    val journals = journalStore ?: DurableTakeJournalStore(journalRoot.toFile())
    val outbox = DurableTakeOutboxStore(outboxRoot.toFile())
    // The ledger sits beside the journal root, for example "journals" → "journals.owner-purges",
    // so it is never listed as a take directory.
    private val ownerPurgeLedger = WindowsOwnerPurgeLedger(
        journalRoot.resolveSibling("${journalRoot.fileName}.owner-purges"),
    )
    val isEnabled = WeakConnectivityFeature.isEnabled(buildAdapter)
    val isDrainEnabled = WeakConnectivityFeature.shouldDrainExisting(buildAdapter)

    // One worker over a bounded queue applies every checkpoint in submission order. When 1_024
    // items are queued, or after close(), execute throws RejectedExecutionException instead of
    // blocking. The thread is a daemon, so it never keeps the process alive.
    private val work = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(MAX_WORK_ITEMS),
        { runnable -> Thread(runnable, "windows-durability").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val closed = AtomicBoolean(false)
    private val liveTakes = ConcurrentHashMap<String, LiveTake>()
    private val processQuarantinedGenerations = ConcurrentHashMap<String, Long>()
    /** Takes still awaiting recovery or retry. */
    private val _pending = MutableStateFlow<List<WindowsPendingTake>>(emptyList())
    val pending: StateFlow<List<WindowsPendingTake>> = _pending.asStateFlow()

    // Persisted owner purges are drained before completed takes are purged, so a purge interrupted
    // by a crash resumes first. Both run on the constructing thread, not the executor.
    init {
        drainPersistedOwnerPurges()
        journals.purgeCompleted { takeId, owner -> purgeCompletedArtifacts(takeId, owner) }
    }

    fun begin(
        mode: DurableTakeMode, formattingMode: String, languages: List<String>,
        romanize: Boolean, destinationStableId: String? = null, appLabel: String? = null,
        destinationContext: DestinationContext? = null,
        localDay: String = LocalDate.now().toString(),
        enhanceEnabled: Boolean = true,
        timingTrace: TakeTimingTrace = TakeTimingTrace(),
        expectedOwner: DurableTakeOwner? = null,
    ): LiveTake? {
        // A null return means the take runs without local durability; commands and onboarding
        // sandbox takes are never journaled.
        if (closed.get() || !isEnabled ||
            mode == DurableTakeMode.COMMAND ||
            mode == DurableTakeMode.ONBOARDING_SANDBOX
        ) return null
        // No owner, a quarantined owner or a mismatch with the expected owner all skip durability.
        val owner = ownerProvider() ?: return null
        if (isOwnerQuarantined(owner)) return null
        if (expectedOwner != null && owner != expectedOwner) return null
        val trace = timingTrace
        val operationContext = AsrTakeContext(trace.takeId, localDay)
        val recipe = DurableTakeStartRecipe.capture(
            mode, formattingMode,
            "groq", languages.toList(),
            romanize, recipeCache.dictionaryAtRecordStart(),
            if (mode == DurableTakeMode.SLATE) {
                DurableTakePurpose.SLATE
            } else {
                DurableTakePurpose.DICTATION
            },
            if (mode == DurableTakeMode.SLATE) {
                DurableDestinationPolicy.SLATE_BY_STABLE_ID
            } else {
                DurableDestinationPolicy.HISTORY_OR_COPY
            },
            if (mode == DurableTakeMode.SLATE) destinationStableId ?: operationContext.takeId else null,
            appLabel, destinationContext,
            operationContext.localDay, enhanceEnabled,
        )
        val createdAt = nowEpochMs()
        val integrity = CaptureIntegrity()
        val manifest = DurableTakeManifest(
            takeId = operationContext.takeId, owner = owner,
            mode = mode,
            recoveryPolicy = if (mode == DurableTakeMode.SLATE) {
                TakeRecoveryPolicy.LIVE_SINK_ONLY
            } else {
                TakeRecoveryPolicy.HISTORY_OR_COPY
            },
            startRecipe = recipe, createdAtEpochMs = createdAt,
        )
        // Journal state callbacks may arrive before the live take is published.
        val liveRef = AtomicReference<LiveTake?>()
        val journal = journals.prepareHandoff(manifest, MAX_EXPECTED_TAKE_BYTES, 50, integrity) { state, error ->
            liveRef.get()?.onJournalState(state, error)
        }
        // The take is published after the journal is prepared but before it starts; journal.start
        // and outbox creation wait for activatePersistence.
        val live = LiveTake(owner, operationContext, trace, integrity, recipe, createdAt, journal)
        liveRef.set(live)
        liveTakes[operationContext.takeId] = live
        return live
    }

    /** Rebuilds the pending list from recoverable journals, completing takes that are fully resolved. */
    fun refreshPending(owner: DurableTakeOwner) {
        if (!isDrainEnabled || isOwnerQuarantined(owner)) {
            _pending.value = emptyList(); return
        }
        _pending.value = journals.recoverable(owner.userId, owner.sessionGeneration)
            .mapNotNull { take ->
                val localTake = when (take.manifest.state) {
                    // Captures interrupted mid-recording are finalized first. If that fails or
                    // yields nothing, the take is left out of this refresh.
                    DurableTakeState.STARTING, DurableTakeState.RECORDING,
                    DurableTakeState.STOPPING ->
                        runCatching { journals.finalizeInterruptedCapture(take.manifest.takeId, owner) }
                            .getOrNull() ?: return@mapNotNull null
                    else -> take
                }
                val manifest = localTake.manifest
                val checkpoint = outbox.read(manifest.takeId)
                // With no checkpoint, the generation defaults to 0 and the operation list is
                // empty.
                val currentOperations = checkpoint?.operations.orEmpty().filter {
                    AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                        (checkpoint?.manualRetryGeneration ?: 0)
                }
                // Same completion rule as markCompletedIfResolved.
                val fullyResolved = checkpoint != null && checkpoint.takeFinalizationCommitted &&
                    !checkpoint.awaitingNoSpeechManualRetry &&
                    currentOperations.isNotEmpty() && currentOperations.all {
                        it.state == DurableOperationState.ACKED ||
                            it.retryDisposition == DurableRetryDisposition.PERMANENT_ERROR
                    } && checkpoint.clip.state in setOf(
                        DurableClipState.NOT_REQUESTED,
                        DurableClipState.COMPLETE,
                    )
                if (fullyResolved) {
                    // Completion runs on the calling thread and its failure is ignored; either way
                    // the take is left out of the list.
                    runCatching { markCompletedIfResolved(manifest.takeId, owner) }
                    return@mapNotNull null
                }
                // Without a checkpoint expiry, the default is 30 days after creation, for example
                // created at 0 → 2_592_000_000 ms.
                val expiresAt = checkpoint?.autoRetryExpiresAtEpochMs
                    ?: manifest.createdAtEpochMs + 30.days.inWholeMilliseconds
                // The operation with the most attempts decides the state; on a tie the first in
                // list order wins.
                val latest = currentOperations.maxByOrNull { it.attempts }
                val awaitingNoSpeech = checkpoint?.awaitingNoSpeechManualRetry == true
                // A pending no-speech retry overrides every operation disposition.
                val state = if (awaitingNoSpeech) {
                    DurableTakeState.PERMANENT_ERROR
                } else {
                    when (latest?.retryDisposition) {
                        DurableRetryDisposition.WAITING_FOR_AUTH -> DurableTakeState.WAITING_FOR_AUTH
                        DurableRetryDisposition.WAITING_FOR_QUOTA -> DurableTakeState.WAITING_FOR_QUOTA
                        DurableRetryDisposition.RETRYABLE_ERROR -> DurableTakeState.RETRYABLE_ERROR
                        DurableRetryDisposition.AWAITING_MANUAL_RETRY -> DurableTakeState.PERMANENT_ERROR
                        DurableRetryDisposition.PERMANENT_ERROR,
                        DurableRetryDisposition.AUTHORITATIVE_GONE -> DurableTakeState.PERMANENT_ERROR
                        else -> when {
                            checkpoint?.clip?.state == DurableClipState.PERMANENT_ERROR ->
                                DurableTakeState.PERMANENT_ERROR
                            checkpoint?.clip?.lastError?.isNotBlank() == true -> DurableTakeState.RETRYABLE_ERROR
                            else -> manifest.state
                        }
                    }
                }
                val lastError = if (awaitingNoSpeech) {
                    "No speech detected \u2014 audio retained"
                } else {
                    // Errors are taken in order from the latest operation, then the clip, then the
                    // manifest, skipping blank values.
                    latest?.lastError?.takeIf { it.isNotBlank() }
                        ?: checkpoint?.clip?.lastError?.takeIf { it.isNotBlank() }
                        ?: manifest.lastError.takeIf { it.isNotBlank() }
                }
                WindowsPendingTake(
                    manifest.takeId, manifest.createdAtEpochMs,
                    manifest.startRecipe.purpose,
                    manifest.startRecipe.destinationStableId,
                    state,
                    expiresAt,
                    lastError,
                )
            }
    }

    fun recoverySession(takeId: String, owner: DurableTakeOwner): RecoverySession? {
        if (!isDrainEnabled || isOwnerQuarantined(owner)) return null
        val recovered = journals.recover(takeId, owner.userId, owner.sessionGeneration) ?: return null
        val localTake = if (recovered.manifest.state in setOf(
                DurableTakeState.STARTING,
                DurableTakeState.RECORDING,
                DurableTakeState.STOPPING,
            )
        ) {
            journals.finalizeInterruptedCapture(takeId, owner) ?: return null
        } else {
            recovered
        }
        // A missing outbox manifest is created on the executor, blocking up to 20 s; a timeout or
        // full queue propagates as an exception.
        val checkpoint = outbox.read(takeId) ?: enqueueFuture {
            outbox.create(
                DurableTakeOutboxManifest(
                    takeId = takeId, owner = owner, startRecipe = localTake.manifest.startRecipe,
                    createdAtEpochMs = localTake.manifest.createdAtEpochMs,
                ),
            )
        }.get(20, TimeUnit.SECONDS)
        require(checkpoint.owner == owner)
        val inputs = localTake.finalizedInputs()
        // Inputs are written to the outbox only once; an existing value is kept.
        if (checkpoint.finalizedInputs == null) {
            enqueueFuture { outbox.finalizeInputs(takeId, owner, inputs) }
                .get(20, TimeUnit.SECONDS)
        }
        val pcm = localTake.reconstructPcm16()
        return RecoverySession(
            owner,
            AsrTakeContext(takeId, inputs.localDay),
            inputs,
            WavEncoder.encode(pcm16ToFloat(pcm), 16_000),
        )
    }

    fun takeDirectory(takeId: String): File = journals.takeDir(takeId)

    /**
     * Starts a no-speech reprocess or authoritative-gone retry generation, or
     * requests a retry of the current generation.
     * @return `false` when drain is disabled, the owner is quarantined or the take has no outbox manifest.
     */
    fun beginManualRetryIfRequired(
        takeId: String,
        owner: DurableTakeOwner,
    ): CompletableFuture<Boolean> = enqueueFuture {
        if (!isDrainEnabled || isOwnerQuarantined(owner)) return@enqueueFuture false
        val checkpoint = outbox.read(takeId) ?: return@enqueueFuture false
        require(checkpoint.owner == owner)
        val currentOperations = checkpoint.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                checkpoint.manualRetryGeneration
        }
        val gone = currentOperations.firstOrNull {
            it.retryDisposition == DurableRetryDisposition.AUTHORITATIVE_GONE
        }
        when {
            // With unacknowledged operations in this generation, the no-speech retry is only
            // recorded, and advanceQueuedNoSpeechRetry starts it later.
            checkpoint.awaitingNoSpeechManualRetry -> {
                if (currentOperations.isNotEmpty() &&
                    !currentOperations.all { it.state == DurableOperationState.ACKED }
                ) {
                    // Operations of this generation are still unacknowledged; only queue the retry.
                    outbox.requestNoSpeechManualRetry(takeId, owner)
                    return@enqueueFuture true
                }
                outbox.beginManualRetryGeneration(
                    takeId,
                    owner,
                    DurableManualRetryTrigger.NO_SPEECH_REPROCESS,
                    nowEpochMs(),
                )
                true
            }
            // An expired operation starts a new generation keyed to that operation kind.
            gone != null -> {
                outbox.beginManualRetryGeneration(
                    takeId,
                    owner,
                    DurableManualRetryTrigger.AUTHORITATIVE_GONE_410,
                    nowEpochMs(),
                    gone.operationKind,
                )
                true
            }
            else -> {
                // Otherwise the current generation is retried without a new one.
                outbox.requestCurrentGenerationRetry(takeId, owner)
                true
            }
        }
    }

    fun checkpointNoSpeechForManualRetry(
        takeId: String,
        owner: DurableTakeOwner,
    ): CompletableFuture<List<String>> {
        if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(emptyList())
        return enqueueFuture {
        // The first result-checkpointed operation commits take finalization, with History and
        // stats flags false. The others are finalized one by one, and all of them become
        // ack-pending.
        var checkpoint = outbox.checkpointNoSpeechAwaitingManualRetry(takeId, owner)
        val completed = checkpoint.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                checkpoint.manualRetryGeneration &&
                it.state == DurableOperationState.RESULT_CHECKPOINTED
        }
        var takeCommitted = checkpoint.takeFinalizationCommitted
        completed.forEach { operation ->
            if (!takeCommitted) {
                outbox.checkpointLocalFinalization(
                    takeId, owner,
                    operation.operationKind,
                    false,
                    false,
                )
                takeCommitted = true
            } else {
                outbox.checkpointOperationFinalized(
                    takeId, owner, operation.operationKind,
                )
            }
            outbox.checkpointAckPending(takeId, owner, operation.operationKind)
        }
        checkpoint = requireNotNull(outbox.read(takeId))
        // The no-speech state must survive finalization; otherwise the future fails.
        check(checkpoint.awaitingNoSpeechManualRetry)
        completed.map { it.operationKind }
        }
    }

    /** Starts the no-speech reprocess generation once a queued no-speech retry can proceed. */
    fun advanceQueuedNoSpeechRetry(
        takeId: String,
        owner: DurableTakeOwner,
    ): CompletableFuture<Boolean> {
        if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(false)
        return enqueueFuture {
        val checkpoint = outbox.read(takeId) ?: return@enqueueFuture false
        if (!checkpoint.awaitingNoSpeechManualRetry || !checkpoint.noSpeechRetryRequested) {
            return@enqueueFuture false
        }
        // Unacknowledged operations of the current generation still block a new one.
        val currentOperations = checkpoint.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                checkpoint.manualRetryGeneration
        }
        // Any operation not yet acknowledged in the current generation blocks the new generation.
        if (currentOperations.any { it.state != DurableOperationState.ACKED }) {
            return@enqueueFuture false
        }
        outbox.beginManualRetryGeneration(
            takeId,
            owner,
            DurableManualRetryTrigger.NO_SPEECH_REPROCESS,
            nowEpochMs(),
        )
        true
        }
    }

    fun checkpointAttempt(
        takeId: String,
        owner: DurableTakeOwner,
        identity: AsrRequestIdentity,
        disposition: DurableRetryDisposition,
        attempts: Int,
        nextAttemptEpochMs: Long = 0,
        lastError: String = "",
    ): CompletableFuture<Unit> {
        // Calls for a quarantined owner complete at once and persist nothing.
        if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(Unit)
        return enqueueFuture {
            outbox.checkpointAttempt(
                takeId, owner, identity, disposition, attempts, nextAttemptEpochMs,
                lastError, nowEpochMs(),
            )
        }
    }

    /** Acknowledges one operation and completes the take when everything is resolved. */
    fun checkpointAcked(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): CompletableFuture<Unit> {
        if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(Unit)
        return enqueueFuture {
            outbox.checkpointAcked(takeId, owner, operationKind)
            markCompletedIfResolved(takeId, owner)
        }
    }

    fun checkpointClip(
        takeId: String,
        owner: DurableTakeOwner,
        clip: DurableClipCheckpoint,
    ): CompletableFuture<Unit> {
        if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(Unit)
        return enqueueFuture {
            outbox.checkpointClip(takeId, owner, clip)
            // Only a complete clip can finish the take, so other clip states skip the completion
            // check.
            if (clip.state == DurableClipState.COMPLETE) {
                markCompletedIfResolved(takeId, owner)
            }
        }
    }

    /** Begins one clip archive attempt and returns the resulting clip checkpoint. */
    fun beginClipArchiveAttempt(
        takeId: String,
        owner: DurableTakeOwner,
    ): CompletableFuture<DurableClipCheckpoint> = enqueueFuture {
        outbox.beginClipArchiveAttempt(
            takeId,
            owner,
        ).clip
    }

    fun reopenClipAfterVerifiedLegacyReadback(
        takeId: String,
        owner: DurableTakeOwner,
    ): CompletableFuture<DurableClipCheckpoint> = enqueueFuture {
        outbox.reopenClipAfterVerifiedLegacyReadback(takeId, owner).clip
    }

    /** Marks the take completed once finalization is committed, every current operation
     * is acknowledged or permanently failed and the clip is resolved, then purges it. */
    fun markCompletedIfResolved(takeId: String, owner: DurableTakeOwner): Boolean {
        if (isOwnerQuarantined(owner)) return false
        val checkpoint = outbox.read(takeId) ?: return false
        val currentOperations = checkpoint.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                checkpoint.manualRetryGeneration
        }
        // A take with no current-generation operations is never complete. Operations from earlier
        // manual retry generations are ignored.
        val complete = !checkpoint.awaitingNoSpeechManualRetry && checkpoint.takeFinalizationCommitted &&
            currentOperations.isNotEmpty() && currentOperations.all {
                it.state == DurableOperationState.ACKED ||
                    it.retryDisposition == DurableRetryDisposition.PERMANENT_ERROR
            } && checkpoint.clip.state in setOf(
                DurableClipState.NOT_REQUESTED,
                DurableClipState.COMPLETE,
            )
        // Exceptions from markCompleted count as not completed. The returned value reflects this
        // mark only, not the purge. If the purge fails, the take stays in liveTakes and the
        // pending list, and the purgeCompleted pass at construction retries it.
        val success = complete && runCatching { journals.markCompleted(takeId, owner) }.getOrDefault(false)
        if (success && journals.purgeCompleted(takeId, owner) { purgeCompletedArtifacts(takeId, owner) }) {
            liveTakes.remove(takeId)
            removePending(takeId)
        }
        return success
    }

    /** Releases History protection, deletes the completed clip artifact and purges the
     * outbox entry; false when any step fails. */
    private fun purgeCompletedArtifacts(takeId: String, owner: DurableTakeOwner): Boolean = runCatching {
        val checkpoint = outbox.read(takeId)
        require(checkpoint == null || checkpoint.owner == owner) { "completed artifact owner mismatch" }
        check(checkpoint == null || !checkpoint.historyCompletedTransitionCommitted ||
            releaseHistoryProtection(takeId, owner)) { "durable History protection release persistence failed" }
        check(deleteCompletedClipArtifact(takeId, owner)) { "completed durable clip artifact delete failed" }
        outbox.purgeTake(takeId, owner.userId)
        true
    }.getOrDefault(false)

    fun playbackWav(takeId: String, owner: DurableTakeOwner): ByteArray? {
        if (isOwnerQuarantined(owner)) return null
        val recovered = journals.recover(takeId, owner.userId, owner.sessionGeneration) ?: return null
        return WavEncoder.encode(pcm16ToFloat(recovered.reconstructPcm16()), 16_000)
    }

    // Persistence is activated before invalidation: the journal is started and the outbox manifest
    // queued even for a dropped take.
    fun invalidateTake(takeId: String) {
        liveTakes.remove(takeId)?.let {
            it.activatePersistence()
            it.invalidate()
        }
    }

    fun forceDelete(
        takeId: String,
        owner: DurableTakeOwner,
        reason: String,
        knownStoragePaths: Set<String> = emptySet(),
    ): Boolean {
        invalidateTake(takeId)
        // Blocks the caller up to 20 s. A timeout or a full queue surfaces as an exception, not as
        // false.
        return enqueueFuture {
            val checkpoint = outbox.read(takeId)
            // The legacy path is always included. Caller paths are kept only when owned by this
            // user and take. The ordered set removes duplicates among the legacy, caller,
            // checkpoint and journal paths.
            val paths = linkedSetOf(DurableClipStoragePath.legacy(owner.userId, takeId)).apply {
                addAll(knownStoragePaths.filter { DurableClipStoragePath.isOwnedPath(it, owner.userId, takeId) })
                checkpoint?.clip?.storagePath?.takeIf { it.isNotEmpty() }?.let { add(it) }
                addAll(journals.knownClipStoragePaths(takeId, owner))
            }
            val forced = journals.forceDeleteTake(takeId, owner, reason, paths)
            // The outbox and pending entry are removed only when the journal delete succeeded.
            if (forced) {
                outbox.purgeTake(takeId, owner.userId)
                removePending(takeId)
            }
            forced
        }.get(20, TimeUnit.SECONDS)
    }

    /**
     * Quarantines the owner's session generation, invalidates its live takes and
     * queues the erasure of its durable takes on the durability executor.
     */
    fun purgeOwnerAsync(owner: DurableTakeOwner): CompletableFuture<Unit> {
        // The in-memory quarantine keeps the highest session generation seen for the user.
        // Sessions at or below it are blocked at once, before the persisted ledger is written.
        processQuarantinedGenerations.merge(owner.userId, owner.sessionGeneration, ::maxOf)
        // Quarantine before enumerating take ids, then record the intent with the frozen id set.
        ownerPurgeLedger.quarantine(owner)
        val intent = ownerPurgeLedger.quarantine(owner, durableTakeIdsSnapshot())
        // Every live take of this user is dropped, whatever its session generation.
        liveTakes.entries.removeIf { (_, take) ->
            if (take.owner.userId == owner.userId) {
                take.activatePersistence()
                take.invalidate()
                true
            } else {
                false
            }
        }
        // The whole pending list is cleared, not only this owner's entries.
        _pending.value = emptyList()
        return enqueueFuture { drainOwnerPurge(intent) }
    }

    fun purgeOwner(owner: DurableTakeOwner) {
        purgeOwnerAsync(owner).get(20, TimeUnit.SECONDS)
    }

    /** Signed out: the pending-take list shown for the previous owner is emptied. */
    fun closeOwnerViews() {
        _pending.value = emptyList()
    }

    fun pendingServerDeletions(owner: DurableTakeOwner): List<PendingTakeDeletion> =
        journals.pendingServerDeletions(owner)

    fun acknowledgeServerDeletion(takeId: String, owner: DurableTakeOwner) {
        journals.acknowledgeServerDeletion(takeId, owner)
    }

    fun pendingClipStorageCleanups(owner: DurableTakeOwner): List<PendingClipStorageCleanup> =
        journals.pendingClipStorageCleanups(owner)

    fun knownClipStoragePaths(takeId: String, owner: DurableTakeOwner): Set<String> =
        journals.knownClipStoragePaths(takeId, owner)

    fun persistClipStorageReceipt(
        takeId: String, owner: DurableTakeOwner, storagePath: String,
        cleanupAfterEpochMs: Long, retainUntilEpochMs: Long = cleanupAfterEpochMs + 172_800_000L,
        drainable: Boolean = false,
    ) {
        journals.persistClipStorageReceipt(
            takeId, owner, storagePath, cleanupAfterEpochMs, retainUntilEpochMs, drainable,
        )
    }

    fun markClipStorageReceiptsDrainable(takeId: String, owner: DurableTakeOwner) {
        journals.markClipStorageReceiptsDrainable(takeId, owner)
    }

    fun rearmClipStorageReceipt(
        takeId: String,
        owner: DurableTakeOwner,
        storagePath: String,
        cleanupAfterEpochMs: Long,
    ): Boolean = journals.rearmClipStorageReceipt(
        takeId,
        owner,
        storagePath,
        cleanupAfterEpochMs,
    )

    fun adoptClipStorageReceipt(takeId: String, owner: DurableTakeOwner, storagePath: String) {
        journals.adoptClipStorageReceipt(takeId, owner, storagePath)
    }

    fun acknowledgeClipStorageCleanup(takeId: String, owner: DurableTakeOwner, storagePath: String) {
        journals.acknowledgeClipStorageCleanup(takeId, owner, storagePath)
    }

    // Only the first close acts. shutdown lets queued items finish; later submissions are rejected
    // and their futures fail.
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        liveTakes.values.forEach {
            it.activatePersistence()
            it.invalidate()
        }
        liveTakes.clear()
        work.shutdown()
    }

    // Unlike the private overload, this ignores session generation: any in-memory or persisted
    // quarantine of the user id counts.
    internal fun isOwnerQuarantined(userId: String) = processQuarantinedGenerations.containsKey(userId) ||
        ownerPurgeLedger.isQuarantined(userId)

    internal fun pendingOwnerPurgeCount(): Int = ownerPurgeLedger.pending().size

    // The ledger blocks every generation of a quarantined user. The in-memory map blocks only
    // generations up to the recorded one, so a newer session is not blocked by it alone.
    private fun isOwnerQuarantined(owner: DurableTakeOwner) = ownerPurgeLedger.isQuarantined(owner.userId) ||
        processQuarantinedGenerations[owner.userId]?.let { owner.sessionGeneration <= it } == true

    // Failures are swallowed here. A failed intent stays in the ledger and is drained again on the
    // next construction.
    private fun drainPersistedOwnerPurges() {
        ownerPurgeLedger.pending().forEach { intent ->
            runCatching { drainOwnerPurge(intent) }
        }
    }

    // Steps run in a fixed order: erase the journals, then the outbox (which must succeed), then
    // reject an untrusted intent. Only after that are the frozen take ids stamped and deleted. The
    // ledger entry is completed last, so any throw or crash leaves the intent pending and the
    // whole drain runs again.
    private fun drainOwnerPurge(intent: WindowsOwnerPurgeIntent) {
        journals.purgeOwner(intent.owner.userId)
        check(outbox.purgeOwner(intent.owner.userId)) {
            "owner outbox purge remained incomplete"
        }
        check(intent.payloadTrusted) { "corrupt owner purge intent retained for manual repair" }
        // Re-stamp every frozen take id as deleted for the account purge.
        intent.takeIds.forEach { takeId ->
            journals.forceDeleteQuarantinedTake(takeId, intent.owner, "account_purge")
        }
        // Then remove the outbox directories of the frozen take ids.
        intent.takeIds.forEach { takeId ->
            val recovery = outboxRootPath.resolve(takeId).toFile()
            if (recovery.exists()) DurableTakeJournalStore.deleteTree(recovery)
        }
        DurableTakeJournalStore.forceDirectory(journalRootPath.toFile())
        DurableTakeJournalStore.forceDirectory(outboxRootPath.toFile())
        ownerPurgeLedger.complete(intent)
    }

    // Take ids come from live takes plus directory names under both roots. A name is kept only if,
    // lowercased, it round-trips through UUID parsing unchanged, so other directories are skipped.
    private fun durableTakeIdsSnapshot(): Set<String> = buildSet {
        addAll(liveTakes.keys)
        // Take directories are named by their lowercase UUID.
        listOf(journalRootPath, outboxRootPath).forEach { root ->
            root.toFile().listFiles().orEmpty()
                .filter(File::isDirectory)
                .forEach { dir ->
                    val candidate = dir.name.lowercase(Locale.ROOT)
                    if (runCatching { UUID.fromString(candidate).toString() == candidate }.getOrDefault(false)) {
                        add(candidate)
                    }
                }
        }
    }

    // Returns false when the queue is full or the executor is shut down. The optional hook runs
    // before every item on the worker thread.
    private fun submit(block: () -> Unit): Boolean = try {
        work.execute {
            beforeWorkItem?.invoke()
            block()
        }
        true
    } catch (_: RejectedExecutionException) {
        false
    }

    /** A confirmed expiry checkpoints only once, for the rejected operation. */
    private fun checkpointAuthoritativeGone(
        takeId: String,
        owner: DurableTakeOwner,
        rejected: RejectedDurableAsrResponse,
    ) {
        // Anything other than a 410 whose JSON body names operation_result_expired and this
        // operation id throws. Inside enqueue that latches the take's failure.
        require(rejected.identity.takeId == takeId && rejected.status == 410)
        val body = JSONObject(rejected.body)
        require(body.optString("error") == "operation_result_expired")
        require(body.optString("operation_id") == rejected.identity.operationId)
        val checkpoint = requireNotNull(outbox.read(takeId))
        val old = requireNotNull(checkpoint.operations.firstOrNull { it.operationKind == rejected.identity.operationKind })
        // Idempotent: an operation already marked gone is left untouched. Otherwise it must not
        // have reached RESPONSE_RECEIVED, and attempts are recorded as at least 1.
        if (old.retryDisposition == DurableRetryDisposition.AUTHORITATIVE_GONE) return
        require(old.state < DurableOperationState.RESPONSE_RECEIVED)
        outbox.checkpointAttempt(
            takeId, owner, rejected.identity,
            DurableRetryDisposition.AUTHORITATIVE_GONE,
            old.attempts.coerceAtLeast(1),
            lastError = "HTTP 410 operation_result_expired",
        )
    }

    /** Resolves a future only after the serialized step finishes, never when queued only. */
    private fun <T> enqueueFuture(block: () -> T): CompletableFuture<T> {
        // Queue rejection fails the future at once with RejectedExecutionException; otherwise the
        // future completes with the block's result or its exception.
        val future = CompletableFuture<T>()
        val submitted = submit {
            try {
                future.complete(block())
            } catch (t: Throwable) {
                future.completeExceptionally(t)
            }
        }
        if (!submitted) {
            future.completeExceptionally(RejectedExecutionException("durability queue full"))
        }
        return future
    }

    private fun upsertPending(value: WindowsPendingTake) {
        _pending.update { current ->
            (current.filterNot { it.takeId == value.takeId } + value)
                .sortedByDescending { it.createdAtEpochMs }
        }
    }

    private fun removePending(takeId: String) {
        _pending.update { current -> current.filterNot { it.takeId == takeId } }
    }

    /** Live capture take whose checkpoints run on the serialized durability executor. */
    inner class LiveTake internal constructor(
        val owner: DurableTakeOwner,
        val takeContext: AsrTakeContext,
        val timingTrace: TakeTimingTrace,
        val integrity: CaptureIntegrity,
        val startRecipe: DurableTakeStartRecipe,
        val createdAtEpochMs: Long,
        private val journal: ActiveTakeJournal,
    ) : CaptureDurabilitySink, DurableAsrCheckpointSink {
        /**
         * Holds only the first failure; it never clears, and it makes awaitPersistence report
         * failure for the rest of the take.
         */
        private val failure = AtomicReference<Throwable?>()
        private val stopped = AtomicBoolean(false)
        private val persistenceStarted = AtomicBoolean(false)
        private val activeFence = Object()
        private var active = true
        val sonioxDirectory: File
            get() = File(journals.takeDir(takeContext.takeId), "recovery/soniox")
        val isActive: Boolean get() = synchronized(activeFence) { active }
        fun <T> withActive(block: () -> T): T? = synchronized(activeFence) {
            if (active) block() else null
        }
        internal fun invalidate() = synchronized(activeFence) { active = false }
        /** Starts the journal and creates the outbox manifest exactly once. */
        fun activatePersistence() {
            // The journal is started and the outbox manifest queued once per take.
            if (!persistenceStarted.compareAndSet(false, true)) return
            journal.start()
            enqueue {
                outbox.create(
                    DurableTakeOutboxManifest(
                        takeId = takeContext.takeId, owner = owner,
                        startRecipe = startRecipe, createdAtEpochMs = createdAtEpochMs,
                    ),
                )
            }
        }

        /** Appends PCM16 audio to the journal; false when the journal rejects it. */
        override fun audio(
            sourceId: String,
            sourceSequence: Long,
            sampleRate: Int,
            ownedPcm16Le: ByteArray,
        ): Boolean {
            timingTrace.mark(TakeTimingTrace.Stage.FIRST_FRAME)
            return journal.tryAudioPcm16(
                sourceId, sourceSequence, sampleRate, ownedPcm16Le,
            )
        }

        override fun truncate(sourceId: String, pcmBytes: Long): Boolean =
            journal.truncate(sourceId, pcmBytes)

        override fun resetOrReplacePrefix(
            targetSourceId: String,
            replacementSourceId: String?,
            replacementPrefixSamplesAt16k: Long,
        ): Boolean = journal.resetOrReplacePrefix(
            targetSourceId, replacementSourceId, replacementPrefixSamplesAt16k,
        )

        override fun splice(
            outputSourceId: String,
            leftSourceId: String,
            leftKeepSamplesAt16k: Long,
            rightSourceId: String,
            rightSkipSamplesAt16k: Long,
        ): Boolean = journal.splice(
            outputSourceId, leftSourceId, leftKeepSamplesAt16k,
            rightSourceId, rightSkipSamplesAt16k,
        )

        override fun trySplice(
            outputSourceId: String,
            leftSourceId: String,
            leftKeepSamplesAt16k: Long,
            rightSourceId: String,
            rightSkipSamplesAt16k: Long,
        ): Boolean = journal.trySplice(
            outputSourceId, leftSourceId, leftKeepSamplesAt16k,
            rightSourceId, rightSkipSamplesAt16k,
        )

        override fun enqueuePreparedRequest(request: PreparedDurableAsrRequest) = enqueue {
            require(request.identity.takeId == takeContext.takeId)
            outbox.checkpointRequest(
                takeContext.takeId, owner, request.identity,
                request.metadata, request.uploadBytes,
                nowEpochMs(),
            )
        }

        override fun enqueueReceivedResponse(response: ReceivedDurableAsrResponse) = enqueue {
            require(response.identity.takeId == takeContext.takeId)
            outbox.checkpointResponse(takeContext.takeId, owner, response.identity, response.responseBytes)
        }

        override fun enqueueParsedResult(result: ParsedDurableAsrResult) = enqueue {
            require(result.identity.takeId == takeContext.takeId)
            outbox.checkpointResult(
                takeContext.takeId, owner, result.identity.operationKind, result.resultBytes,
            )
        }

        override fun enqueueRejectedResponse(response: RejectedDurableAsrResponse) = enqueue {
            checkpointAuthoritativeGone(takeContext.takeId, owner, response)
        }

        /** Checkpoints a Soniox realtime result as request, response and parsed result. */
        fun checkpointSonioxResult(rawText: String) {
            // The operation kind is read on the calling thread, before the three checkpoints are
            // queued.
            val operationKind = outbox.currentOperationKind(
                takeContext.takeId, owner, "soniox-realtime",
            )
            val value = SonioxDurableWinner.checkpoints(takeContext, operationKind, rawText)
            // Request, response and result are queued in the order the outbox expects.
            enqueuePreparedRequest(value.prepared)
            enqueueReceivedResponse(value.response)
            enqueueParsedResult(value.result)
        }

        override fun enqueuePlannedChunk(entry: DurableChunkPlanEntry) = enqueue {
            outbox.appendChunkPlanEntry(
                takeContext.takeId, owner, startRecipe.chunkingRecipeVersion, entry,
            )
        }

        override fun enqueueChunkResolution(sequence: Int, resolution: String) = enqueue {
            outbox.recordChunkPlanResolution(takeContext.takeId, owner, sequence, resolution)
        }

        override fun enqueueChunkPlanSeal(totalSamples: Long) = enqueue {
            outbox.sealChunkPlan(takeContext.takeId, owner, totalSamples)
        }

        override fun recoveredChunkPrimaryRequest(
            sequence: Int,
            manualRetryGeneration: Int,
        ): PreparedDurableAsrRequest? {
            val checkpoint = outbox.read(takeContext.takeId) ?: return null
            if (checkpoint.owner != owner ||
                checkpoint.manualRetryGeneration != manualRetryGeneration
            ) return null
            // Only the primary request of the chunk counts; density-unbiased variants are skipped.
            // An owner or generation mismatch, or a missing stored upload body, yields null.
            val operation = checkpoint.operations.firstOrNull {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    manualRetryGeneration &&
                    it.request?.chunkRange?.sequence == sequence &&
                    !AsrOperationKinds.baseOperationKind(it.operationKind)
                        .endsWith("/density-unbiased")
            } ?: return null
            val request = operation.request ?: return null
            val upload = outbox.readPersistedRequest(
                takeContext.takeId, owner, operation.operationKind,
            ) ?: return null
            return PreparedDurableAsrRequest(
                operation.identity(takeContext.takeId),
                DurableAsrRequestMetadata(
                    request.contentType, request.engine, request.language,
                    request.prompt, request.temperature, request.durationMs,
                    request.localDay, request.chunkRange, request.promptTerms,
                ),
                upload,
            )
        }

        /** Seals the take with the final 16 kHz samples and finalizes its inputs, once. */
        fun sealAfterStop(
            finalSamples16k: FloatArray,
            localPartial: String = "",
            captureExactPcm: Boolean = false,
        ) {
            // Only the first stop seals; later calls return without effect.
            if (!stopped.compareAndSet(false, true)) return
            activatePersistence()
            enqueue {
                val finalPcm = if (captureExactPcm) {
                    CapturePcm16.encode(finalSamples16k)
                } else {
                    floatToPcm16(finalSamples16k)
                }
                // Sealing order: clear main, write the final PCM as the sealed source, then
                // replace main's prefix with the sealed sample count (bytes / 2). After that the
                // partial, stop intent, seal and close follow. Any false result throws, latching
                // the failure and skipping finalizeInputs.
                check(journal.truncate(SOURCE_MAIN, 0))
                check(journal.tryAudioPcm16(SOURCE_SEALED, 0, 16_000, finalPcm))
                check(journal.resetOrReplacePrefix(
                    SOURCE_MAIN, SOURCE_SEALED, finalPcm.size.toLong() / Short.SIZE_BYTES,
                ))
                check(journal.checkpointLocalPartial(localPartial))
                check(journal.stopIntent())
                check(journal.seal(finalPcm))
                check(journal.close())
                // Duration from the 16 kHz sample count, for example 48_000 samples → 3_000 ms.
                val privateLocalDurationMs =
                    finalSamples16k.size.toLong() * 1_000L / 16_000L
                outbox.finalizeInputs(
                    takeContext.takeId, owner,
                    startRecipe.finalize(localPartial, privateLocalDurationMs),
                )
            }
        }

        fun cancelAndTombstone(reason: String) {
            activatePersistence()
            invalidate()
            // The take is removed only if this instance is still the one registered under its id.
            liveTakes.remove(takeContext.takeId, this)
            enqueue {
                journals.forceDeleteTake(takeContext.takeId, owner, reason)
                outbox.purgeTake(takeContext.takeId, owner.userId)
                removePending(takeContext.takeId)
            }
        }

        /**
         * The barrier runs after every earlier item, so null means they all ran without a latched
         * failure. A timeout returns the wait's exception.
         */
        fun awaitPersistence(timeoutMs: Long = 15_000): Throwable? {
            val barrier = CompletableFuture<Unit>()
            if (!submit {
                    failure.get()?.let(barrier::completeExceptionally) ?: barrier.complete(Unit)
                }
            ) return failure.get() ?: RejectedExecutionException("durability queue full")
            return runCatching { barrier.get(timeoutMs, TimeUnit.MILLISECONDS) }.exceptionOrNull()
                ?: failure.get()
        }

        /** Whether the capture has handed every coalesced raw frame on to this take's journal. */
        @Volatile
        private var captureFrameDrainProbe: () -> Boolean = { true }

        fun setCaptureFrameDrainProbe(probe: () -> Boolean) {
            captureFrameDrainProbe = probe
        }

        /** The journal is finished only once the capture holds back no coalesced frames. */
        fun awaitJournal(timeoutMs: Long = 15_000) =
            journal.awaitFinished(timeoutMs) && captureFrameDrainProbe()

        /**
         * Blocking waits run on the IO dispatcher. The take must be recoverable from the journal
         * afterwards, or this throws.
         */
        suspend fun awaitRecordedLocal(timeoutMs: Long = 20_000): RecoveredTake =
            withContext(Dispatchers.IO) {
                val barrier = CompletableFuture<Unit>()
                val queued = submit {
                    failure.get()?.let(barrier::completeExceptionally) ?: barrier.complete(Unit)
                }
                check(queued) { failure.get()?.message ?: "durability queue full" }
                runCatching { barrier.get(timeoutMs, TimeUnit.MILLISECONDS) }
                    .onFailure { throw it }
                check(awaitJournal(timeoutMs))
                failure.get()?.let { throw it }
                journals.recover(takeContext.takeId, owner.userId, owner.sessionGeneration)
                    ?: error("durable take is not locally recorded")
            }

        fun durabilityFailureMessage(): String? = failure.get()?.let {
            "Recording could not be saved locally: ${it.message ?: it::class.simpleName}"
        }

        /**
         * The first result-checkpointed operation carries the History and stats commit; the rest
         * are finalized individually. All are marked ack-pending, and their kinds are returned for
         * acknowledgement.
         */
        fun finalizeVisibleResult(
            historyCommitted: Boolean,
            statsAndLearningCommitted: Boolean,
        ): CompletableFuture<List<String>> {
            if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(emptyList())
            return enqueueFuture {
            val checkpoint = requireNotNull(outbox.read(takeContext.takeId))
            val completed = checkpoint.operations.filter {
                it.state == DurableOperationState.RESULT_CHECKPOINTED
            }
            require(completed.isNotEmpty()) { "no parsed ASR operation is durable" }
            completed.forEachIndexed { index, operation ->
                if (index == 0) {
                    outbox.checkpointLocalFinalization(
                        takeContext.takeId, owner,
                        operation.operationKind,
                        historyCommitted,
                        statsAndLearningCommitted,
                    )
                } else {
                    outbox.checkpointOperationFinalized(
                        takeContext.takeId, owner, operation.operationKind,
                    )
                }
                outbox.checkpointAckPending(takeContext.takeId, owner, operation.operationKind)
            }
            completed.map { it.operationKind }
            }
        }

        fun markAcked(operationKind: String) = enqueue {
            outbox.checkpointAcked(takeContext.takeId, owner, operationKind)
            val checkpoint = requireNotNull(outbox.read(takeContext.takeId))
            val currentOperations = checkpoint.operations.filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    checkpoint.manualRetryGeneration
            }
            if (currentOperations.isNotEmpty()) markCompletedIfResolved(takeContext.takeId, owner)
        }

        fun requestDurableClip(): CompletableFuture<Unit> = if (isOwnerQuarantined(owner)) {
            CompletableFuture.completedFuture(Unit)
        } else {
            enqueueFuture {
            val checkpoint = requireNotNull(outbox.read(takeContext.takeId))
            // An archive attempt starts when no clip was requested or no storage path has been
            // recorded yet.
            if (checkpoint.clip.state == DurableClipState.NOT_REQUESTED ||
                checkpoint.clip.storagePath.isEmpty()
            ) {
                outbox.beginClipArchiveAttempt(
                    takeContext.takeId,
                    owner,
                )
            }
            Unit
            }
        }

        internal fun onJournalState(state: DurableTakeState, error: String?) {
            when (state) {
                // A locally recorded take is listed as pending with a 30-day expiry from creation.
                DurableTakeState.RECORDED_LOCAL -> upsertPending(
                    WindowsPendingTake(
                        takeContext.takeId, createdAtEpochMs,
                        startRecipe.purpose,
                        startRecipe.destinationStableId,
                        state,
                        createdAtEpochMs + 30.days.inWholeMilliseconds,
                    ),
                )
                // Only the first durability failure is kept.
                DurableTakeState.DURABILITY_FAILED -> {
                    failure.compareAndSet(null, IllegalStateException(error ?: "capture durability failed"))
                }
                else -> Unit
            }
        }

        /**
         * Quarantined owners are dropped silently. Persistence is activated first, so the outbox
         * manifest is queued ahead of this block. Once a failure is latched, every later block of
         * this take is skipped when it runs.
         */
        internal fun enqueue(block: () -> Unit) {
            if (isOwnerQuarantined(owner)) return
            if (!persistenceStarted.get()) activatePersistence()
            if (!submit {
                    if (failure.get() != null) return@submit
                    try {
                        block()
                    } catch (t: Throwable) {
                        failure.compareAndSet(null, t)
                    }
                }
            ) {
                failure.compareAndSet(null, RejectedExecutionException("durability queue full"))
            }
        }
    }

    /** Sequentially persists checkpoints for one crash-recovered take. */
    inner class RecoverySession(
        val owner: DurableTakeOwner,
        val takeContext: AsrTakeContext,
        val inputs: DurableTakeInputs,
        val wav: ByteArray,
    ) : DurableAsrCheckpointSink {
        private val failure = AtomicReference<Throwable?>()

        override fun enqueuePreparedRequest(request: PreparedDurableAsrRequest) = enqueue {
            require(request.identity.takeId == takeContext.takeId)
            outbox.checkpointRequest(
                takeContext.takeId, owner, request.identity,
                request.metadata, request.uploadBytes,
                nowEpochMs(),
            )
        }

        override fun enqueueReceivedResponse(response: ReceivedDurableAsrResponse) = enqueue {
            require(response.identity.takeId == takeContext.takeId)
            outbox.checkpointResponse(takeContext.takeId, owner, response.identity, response.responseBytes)
        }

        override fun enqueueParsedResult(result: ParsedDurableAsrResult) = enqueue {
            require(result.identity.takeId == takeContext.takeId)
            outbox.checkpointResult(
                takeContext.takeId, owner, result.identity.operationKind, result.resultBytes,
            )
        }

        override fun enqueueRejectedResponse(response: RejectedDurableAsrResponse) = enqueue {
            checkpointAuthoritativeGone(takeContext.takeId, owner, response)
        }

        /** Checkpoints a Soniox realtime result as request, response and parsed result. */
        fun checkpointSonioxResult(rawText: String) {
            val operationKind = outbox.currentOperationKind(
                takeContext.takeId, owner, "soniox-realtime",
            )
            val value = SonioxDurableWinner.checkpoints(takeContext, operationKind, rawText)
            enqueuePreparedRequest(value.prepared)
            enqueueReceivedResponse(value.response)
            enqueueParsedResult(value.result)
        }

        override fun enqueuePlannedChunk(entry: DurableChunkPlanEntry) = enqueue {
            outbox.appendChunkPlanEntry(
                takeContext.takeId, owner, inputs.chunkingRecipeVersion, entry,
            )
        }

        override fun enqueueChunkResolution(sequence: Int, resolution: String) = enqueue {
            outbox.recordChunkPlanResolution(takeContext.takeId, owner, sequence, resolution)
        }

        override fun enqueueChunkPlanSeal(totalSamples: Long) = enqueue {
            outbox.sealChunkPlan(takeContext.takeId, owner, totalSamples)
        }

        override fun recoveredChunkPrimaryRequest(
            sequence: Int,
            manualRetryGeneration: Int,
        ): PreparedDurableAsrRequest? {
            val checkpoint = outbox.read(takeContext.takeId) ?: return null
            if (checkpoint.owner != owner ||
                checkpoint.manualRetryGeneration != manualRetryGeneration
            ) return null
            val operation = checkpoint.operations.firstOrNull {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    manualRetryGeneration &&
                    it.request?.chunkRange?.sequence == sequence &&
                    !AsrOperationKinds.baseOperationKind(it.operationKind)
                        .endsWith("/density-unbiased")
            } ?: return null
            val request = operation.request ?: return null
            val upload = outbox.readPersistedRequest(
                takeContext.takeId, owner, operation.operationKind,
            ) ?: return null
            return PreparedDurableAsrRequest(
                operation.identity(takeContext.takeId),
                DurableAsrRequestMetadata(
                    request.contentType, request.engine, request.language,
                    request.prompt, request.temperature, request.durationMs,
                    request.localDay, request.chunkRange, request.promptTerms,
                ),
                upload,
            )
        }

        /**
         * Unlike LiveTake, a full queue returns a new rejection rather than any latched failure.
         */
        fun awaitPersistence(timeoutMs: Long = 20_000): Throwable? {
            val barrier = CompletableFuture<Unit>()
            if (!submit {
                    failure.get()?.let(barrier::completeExceptionally) ?: barrier.complete(Unit)
                }
            ) return RejectedExecutionException("durability queue full")
            return runCatching { barrier.get(timeoutMs, TimeUnit.MILLISECONDS) }.exceptionOrNull()
                ?: failure.get()
        }

        fun finalizeVisibleResult(
            historyCommitted: Boolean,
            statsAndLearningCommitted: Boolean,
        ): CompletableFuture<List<String>> {
            if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(emptyList())
            return enqueueFuture {
            val checkpoint = requireNotNull(outbox.read(takeContext.takeId))
            val completed = checkpoint.operations.filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    checkpoint.manualRetryGeneration &&
                    it.state == DurableOperationState.RESULT_CHECKPOINTED
            }
            require(completed.isNotEmpty())
            completed.forEachIndexed { index, operation ->
                if (index == 0) {
                    outbox.checkpointLocalFinalization(
                        takeContext.takeId, owner, operation.operationKind,
                        historyCommitted, statsAndLearningCommitted,
                    )
                } else {
                    outbox.checkpointOperationFinalized(takeContext.takeId, owner, operation.operationKind)
                }
                outbox.checkpointAckPending(takeContext.takeId, owner, operation.operationKind)
            }
            completed.map { it.operationKind }
            }
        }

        /**
         * Finalizes and marks ack-pending every current-generation operation that
         * was checkpointed or finalized but not yet acknowledged.
         */
        fun finalizeOutstandingOperations(): CompletableFuture<Unit> {
            if (isOwnerQuarantined(owner)) return CompletableFuture.completedFuture(Unit)
            return enqueueFuture {
            val checkpoint = requireNotNull(outbox.read(takeContext.takeId))
            // Take-level finalization must already be committed; only then are the remaining
            // current-generation operations finalized and made ack-pending.
            require(checkpoint.takeFinalizationCommitted)
            val currentOperations = checkpoint.operations.filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    checkpoint.manualRetryGeneration
            }
            currentOperations.forEach { operation ->
                when (operation.state) {
                    DurableOperationState.RESULT_CHECKPOINTED -> {
                        outbox.checkpointOperationFinalized(
                            takeContext.takeId, owner, operation.operationKind,
                        )
                        outbox.checkpointAckPending(
                            takeContext.takeId, owner, operation.operationKind,
                        )
                    }
                    DurableOperationState.FINALIZED_LOCALLY ->
                        outbox.checkpointAckPending(
                            takeContext.takeId, owner, operation.operationKind,
                        )
                    else -> Unit
                }
            }
            }
        }

        fun markAcked(operationKind: String): CompletableFuture<Unit> = if (isOwnerQuarantined(owner)) {
            CompletableFuture.completedFuture(Unit)
        } else {
            enqueueFuture {
            outbox.checkpointAcked(takeContext.takeId, owner, operationKind)
            markCompletedIfResolved(takeContext.takeId, owner)
            }
        }

        private fun enqueue(block: () -> Unit) {
            if (isOwnerQuarantined(owner)) return
            if (!submit {
                    if (failure.get() != null) return@submit
                    try {
                        block()
                    } catch (t: Throwable) {
                        failure.compareAndSet(null, t)
                    }
                }
            ) {
                failure.compareAndSet(null, RejectedExecutionException("durability queue full"))
            }
        }
    }

    private companion object {
        const val MAX_WORK_ITEMS = 1_024
        /**
         * 256 MiB, 268_435_456 bytes; as 16 kHz PCM16 that is about 8_388 s of audio.
         */
        const val MAX_EXPECTED_TAKE_BYTES = 256L * 1024 * 1024
        const val SOURCE_MAIN = "main"
        const val SOURCE_SEALED = "sealed"

        /**
         * Little-endian PCM16 with input clamped to [-1, 1]: 0.5 → 16383 → bytes 0xff, 0x3f, and
         * -1 → -32767.
         */
        fun floatToPcm16(samples: FloatArray) = ByteArray(samples.size * Short.SIZE_BYTES).also { bytes ->
            samples.forEachIndexed { index, value ->
                val sample = (value.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                bytes[index * 2] = (sample and 0xff).toByte()
                bytes[index * 2 + 1] = ((sample ushr 8) and 0xff).toByte()
            }
        }

        /**
         * Divides by 32768, so -32768 → -1.0 and 32767 → about 0.99997. An odd trailing byte is
         * dropped, and a round trip through floatToPcm16 is not exact.
         */
        fun pcm16ToFloat(bytes: ByteArray) = FloatArray(bytes.size / Short.SIZE_BYTES) { index ->
            val sample = (bytes[index * 2].toInt() and 0xff) or (bytes[index * 2 + 1].toInt() shl 8)
            sample.toShort().toFloat() / (Short.MAX_VALUE.toFloat() + 1f)
        }
    }
}
