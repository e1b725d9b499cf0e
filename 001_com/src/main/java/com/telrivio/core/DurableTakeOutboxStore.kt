package com.telrivio.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Durable whole-take outbox store.
 *
 * Every mutation is serialized by a file lock across processes and a
 * process-local lock across threads, then published as a new manifest
 * snapshot. Request, response and result bytes are stored beside the manifest
 * with SHA-256 digests so corruption is detected on read.
 */
class DurableTakeOutboxStore(
    private val root: File,
) {
    private val processLocks = ConcurrentHashMap<String, ReentrantLock>()

    /**
     * Create is idempotent. An existing take only needs the same owner and start recipe; every
     * other field of the passed manifest is ignored and the stored one is returned.
     */
    fun create(manifest: DurableTakeOutboxManifest): DurableTakeOutboxManifest =
        withTakeLock(manifest.takeId) { dir ->
            OutboxFiles.readLatest(dir)?.also { existing ->
                require(existing.owner == manifest.owner && existing.startRecipe == manifest.startRecipe) {
                    "immutable take start recipe changed"
                }
            } ?: OutboxFiles.writeNext(dir, manifest)
        }

    fun read(takeId: String): DurableTakeOutboxManifest? = withExistingTakeLock(takeId) { dir ->
        OutboxFiles.readLatest(dir)
    }

    fun protectedStatsReceiptTakeIds(owner: DurableTakeOwner): Set<String> {
        if (!root.isDirectory) return emptySet()
        // Only directories named as lowercase UUID text are visited, which skips the lock
        // directory and any stray entry before withExistingTakeLock would reject its name.
        return root.listFiles().orEmpty()
            .filter { directory ->
                directory.isDirectory &&
                    directory.name != LOCKS_DIR &&
                    runCatching { UUID.fromString(directory.name).toString() == directory.name.lowercase() }
                        .getOrDefault(false)
            }
            .mapNotNull { directory ->
                withExistingTakeLock(directory.name) { locked ->
                    OutboxFiles.readLatest(locked)
                        ?.takeIf { manifest ->
                            manifest.owner == owner && manifest.protectAudioFromEviction
                        }
                        ?.takeId
                }
            }
            .toSet()
    }

    /** Records the finalized take inputs once; a later call must pass the same inputs. */
    fun finalizeInputs(takeId: String, owner: DurableTakeOwner, inputs: DurableTakeInputs): DurableTakeOutboxManifest =
        update(takeId, owner) { current ->
            require(inputs == current.startRecipe.finalize(inputs.localPartial, inputs.durationMs))
            current.finalizedInputs?.also { existing ->
                require(existing == inputs) { "finalized take inputs cannot change" }
                // Identical inputs return the current manifest, so update writes nothing.
                return@update current
            }
            current.copy(finalizedInputs = inputs)
        }

    /** Mints a new semantic generation after an authoritative 410 or an explicit no-speech reprocess. */
    fun beginManualRetryGeneration(
        takeId: String,
        owner: DurableTakeOwner,
        trigger: DurableManualRetryTrigger,
        nowEpochMs: Long,
        authoritativeGoneOperationKind: String? = null,
    ): DurableTakeOutboxManifest =
        update(takeId, owner) { manifest ->
            require(nowEpochMs >= manifest.createdAtEpochMs)
            require(nowEpochMs >= manifest.currentGenerationStartedAtEpochMs()) {
                "manual semantic generation start cannot move backward"
            }
            val current = manifest.operations.filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) == manifest.manualRetryGeneration
            }
            when (trigger) {
                DurableManualRetryTrigger.LOCAL_EXPIRY ->
                    throw IllegalArgumentException(
                        "local age can re-arm but cannot mint a semantic generation",
                    )

                DurableManualRetryTrigger.AUTHORITATIVE_GONE_410 -> {
                    val goneKind = requireNotNull(authoritativeGoneOperationKind)
                    // When the current generation has no operations yet, it was already minted and
                    // the 410 must come from the one before. For example, at generation 2 with no
                    // generation-2 operations, the gone kind must carry generation 1 and the
                    // manifest comes back unchanged, so a repeated mint is a no-op.
                    val targetGeneration =
                        if (current.isEmpty() && manifest.manualRetryGeneration > 0) {
                            manifest.manualRetryGeneration - 1
                        } else {
                            manifest.manualRetryGeneration
                        }
                    require(AsrOperationKinds.manualRetryGeneration(goneKind) == targetGeneration)
                    // Only the first operation recorded under the gone kind is checked, and it
                    // must already carry the AUTHORITATIVE_GONE disposition from
                    // checkpointAttempt.
                    require(
                        manifest.operations.firstOrNull { it.operationKind == goneKind }
                            ?.retryDisposition == DurableRetryDisposition.AUTHORITATIVE_GONE,
                    ) {
                        "manual semantic generation requires an authoritative 410 checkpoint"
                    }
                    if (current.isEmpty() && manifest.manualRetryGeneration > 0) {
                        return@update manifest
                    }
                    val nextGeneration = manifest.manualRetryGeneration + 1
                    manifest.copy(
                        lastManualRetryTrigger = trigger,
                        lastManualRetryStartedAtEpochMs = nowEpochMs,
                        manualRetryGeneration = nextGeneration,
                    )
                }

                DurableManualRetryTrigger.NO_SPEECH_REPROCESS -> {
                    require(manifest.awaitingNoSpeechManualRetry) {
                        "no-speech semantic generation requires an explicit retained-audio retry state"
                    }
                    require(manifest.clip.state == DurableClipState.NOT_REQUESTED) {
                        "no-speech retry cannot replace a generation after clip archival began"
                    }
                    // An empty generation counts as finished; otherwise every provider operation
                    // must be ACKED before a new generation replaces it.
                    val previousTerminal = current.isEmpty() ||
                        current.all { operation -> operation.state == DurableOperationState.ACKED }
                    require(previousTerminal) {
                        "no-speech retry must wait for the prior provider operations to be finalized"
                    }
                    val nextGeneration = manifest.manualRetryGeneration + 1
                    // The local commit flags are reset so the new generation must go through local
                    // finalization, history and stats again.
                    manifest.copy(
                        lastManualRetryTrigger = trigger,
                        lastManualRetryStartedAtEpochMs = nowEpochMs,
                        manualRetryGeneration = nextGeneration,
                        takeFinalizationCommitted = false,
                        historyCompletedTransitionCommitted = false,
                        statsAndLearningCommitted = false,
                        awaitingNoSpeechManualRetry = false,
                        noSpeechRetryRequested = false,
                    )
                }
            }
        }

    /** Explicitly re-arms the current semantic generation's unanswered operations. */
    fun requestCurrentGenerationRetry(takeId: String, owner: DurableTakeOwner): DurableTakeOutboxManifest =
        update(takeId, owner) { manifest ->
            require(!manifest.awaitingNoSpeechManualRetry) {
                "no-speech retained audio requires a fresh semantic generation"
            }
            val current = manifest.operations.filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) == manifest.manualRetryGeneration
            }
            require(
                current.none {
                    it.retryDisposition == DurableRetryDisposition.AUTHORITATIVE_GONE
                },
            ) {
                "an authoritative 410 requires the guarded semantic-generation path"
            }
            val eligible = setOf(
                DurableRetryDisposition.READY,
                DurableRetryDisposition.ATTEMPTING,
                DurableRetryDisposition.WAITING_FOR_AUTH,
                DurableRetryDisposition.WAITING_FOR_QUOTA,
                DurableRetryDisposition.RETRYABLE_ERROR,
                DurableRetryDisposition.AWAITING_MANUAL_RETRY,
                DurableRetryDisposition.USER_RETRY_REQUESTED,
            )
            // Only operations that have not received a response and are in an eligible disposition
            // are re-armed, with backoff and error cleared. Answered operations stay as they are.
            val updated = current.map { checkpoint ->
                if (checkpoint.state < DurableOperationState.RESPONSE_RECEIVED &&
                    checkpoint.retryDisposition in eligible
                ) {
                    checkpoint.copy(
                        retryDisposition = DurableRetryDisposition.USER_RETRY_REQUESTED,
                        nextAttemptEpochMs = 0L,
                        lastError = "",
                    )
                } else {
                    checkpoint
                }
            }
            // The call fails when nothing changed, unless the generation is empty or some
            // operation was already answered; those cases fall through as no-ops.
            require(
                current.isEmpty() ||
                    updated != current ||
                    current.any { it.state >= DurableOperationState.RESPONSE_RECEIVED },
            ) {
                "current operation is not eligible for explicit retry"
            }
            val currentKinds = current.map { it.operationKind }.toSet()
            val remaining = manifest.operations.filter { it.operationKind !in currentKinds }
            // Current-generation operations are moved to the end of the list, as upsert does.
            val next = remaining + updated
            manifest.copy(
                manualRetryGeneration = manifest.manualRetryGeneration,
                operations = next,
            )
        }

    /** Marks a retained no-speech take as requested for manual retry. */
    fun requestNoSpeechManualRetry(takeId: String, owner: DurableTakeOwner): DurableTakeOutboxManifest =
        update(takeId, owner) { current ->
            require(current.awaitingNoSpeechManualRetry)
            // Repeating the request returns the same manifest, so nothing is written.
            if (current.noSpeechRetryRequested) current else current.copy(noSpeechRetryRequested = true)
        }

    /** Resolves the request-scoped provider operation for the current semantic generation. */
    fun currentOperationKind(
        takeId: String,
        owner: DurableTakeOwner,
        baseOperationKind: String,
    ): String = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        AsrOperationKinds.manualRetry(baseOperationKind, current.manualRetryGeneration)
    }

    fun purgeOwner(userId: String, preparePurge: (DurableTakeOutboxManifest) -> Boolean = { true }): Boolean {
        if (!root.isDirectory) return true
        var clean = true
        root.listFiles().orEmpty()
            .filter { it.isDirectory && it.name != LOCKS_DIR }
            .forEach { dir ->
                val current = OutboxFiles.readLatest(dir) ?: run {
                    clean = false
                    return@forEach
                }
                if (current.owner.userId == userId) {
                    withExistingTakeLock(current.takeId) { lockedDir ->
                        val latest = OutboxFiles.readLatest(lockedDir)
                        if (latest != null && latest.owner.userId == userId) {
                            // A false from preparePurge keeps the take and reports not clean; a
                            // failed delete throws instead.
                            if (!preparePurge(latest)) {
                                clean = false
                            } else if (!lockedDir.deleteRecursively()) {
                                throw IOException("failed to purge durable outbox ${current.takeId}")
                            }
                        }
                    }
                }
            }
        // The root is forced so the removed directories stay removed after a crash.
        DurableTakeJournalStore.forceDirectory(root)
        return clean
    }

    /** Destroys one take's durable checkpoints after owner validation. */
    fun purgeTake(takeId: String, ownerUserId: String) {
        withExistingTakeLock(takeId) { dir ->
            val latest = OutboxFiles.readLatest(dir) ?: return@withExistingTakeLock
            require(latest.owner.userId == ownerUserId) { "outbox purge owner mismatch" }
            if (!dir.deleteRecursively()) throw IOException("failed to purge durable outbox $takeId")
        }
        DurableTakeJournalStore.forceDirectory(root)
    }

    /** Persists durable attempt progress for one operation without its request body. */
    fun checkpointAttempt(
        takeId: String,
        owner: DurableTakeOwner,
        identity: AsrRequestIdentity,
        disposition: DurableRetryDisposition,
        attempts: Int,
        nextAttemptEpochMs: Long = 0L,
        lastError: String = "",
        nowEpochMs: Long = System.currentTimeMillis(),
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        require(disposition in ATTEMPT_DISPOSITIONS)
        val existing = current.operations.firstOrNull { it.operationKind == identity.operationKind }
        existing?.requireSameIdentity(identity)
        require(existing == null || existing.state < DurableOperationState.RESPONSE_RECEIVED) {
            "a received operation cannot regress into another attempt"
        }
        // A terminal disposition may only be recorded again with the same value; reopening it
        // takes the manual retry paths.
        require(
            existing == null ||
                existing.retryDisposition !in TERMINAL_RETRY_DISPOSITIONS ||
                existing.retryDisposition == disposition,
        ) { "a terminal operation disposition cannot be reopened" }
        require(attempts >= (existing?.attempts ?: 0)) { "attempt count cannot decrease" }
        // maxState keeps a later state such as REQUEST_PERSISTED from being lowered to ATTEMPTED,
        // and lastError is capped at 512 characters.
        val checkpoint = (existing ?: identity.checkpoint()).copy(
            state = maxState(existing?.state ?: DurableOperationState.PENDING, DurableOperationState.ATTEMPTED),
            retryDisposition = disposition,
            attempts = attempts,
            nextAttemptEpochMs = nextAttemptEpochMs,
            lastError = lastError.take(512),
        )
        // The current generation has no operation yet, so this checkpoint is its first. Generation
        // 0 never starts a window here. The check uses the operations before the upsert below.
        val startsCurrentGeneration = current.manualRetryGeneration > 0 &&
            current.operations.none {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) == current.manualRetryGeneration
            }
        // The first operation of a manual retry generation restarts the
        // automatic retry window (30 days) from now.
        require(!startsCurrentGeneration || nowEpochMs >= current.lastManualRetryStartedAtEpochMs) {
            "first semantic operation cannot predate its explicit manual retry"
        }
        current.copy(
            autoRetryExpiresAtEpochMs = if (startsCurrentGeneration) {
                // 30 days × 86,400,000 ms per day = 2,592,000,000 ms.
                nowEpochMs + 2_592_000_000L
            } else {
                current.autoRetryExpiresAtEpochMs
            },
            lastManualRetryStartedAtEpochMs = if (startsCurrentGeneration) {
                nowEpochMs
            } else {
                current.lastManualRetryStartedAtEpochMs
            },
            operations = current.operations.upsert(checkpoint),
        )
    }

    /** Persists every byte we will send before the provider can observe the request. */
    fun checkpointRequest(
        takeId: String,
        owner: DurableTakeOwner,
        identity: AsrRequestIdentity,
        metadata: DurableAsrRequestMetadata,
        requestBytes: ByteArray,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): DurableTakeOutboxManifest = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        require(identity.takeId == takeId)
        // The identity is recomputed from the exact bytes and metadata, so the stored request is
        // always the one the identity names.
        require(
            AsrIdentityV1.create(
                take = AsrTakeContext(takeId = takeId, localDay = metadata.localDay),
                operationKind = identity.operationKind,
                audioUpload = requestBytes,
                contentType = metadata.contentType,
                engine = metadata.engine,
                language = metadata.language,
                prompt = metadata.prompt,
                temperature = metadata.temperature,
                durationMs = metadata.durationMs,
            ) == identity,
        ) { "request snapshot does not match immutable ASR identity" }
        val existing = current.operations.firstOrNull { it.operationKind == identity.operationKind }
        existing?.requireSameIdentity(identity)
        val fileName = "${identity.operationId}.request"
        val expected = DurableAsrRequestSnapshot(
            operationKind = identity.operationKind,
            operationId = identity.operationId,
            inputDigest = identity.inputDigest,
            requestFile = fileName,
            requestSha256 = requestBytes.sha256Hex(),
            contentType = metadata.contentType,
            engine = metadata.engine,
            language = metadata.language,
            prompt = metadata.prompt,
            temperature = metadata.temperature,
            durationMs = metadata.durationMs,
            localDay = metadata.localDay,
            chunkRange = metadata.chunkRange,
            promptTerms = metadata.promptTerms,
        )
        // A request already recorded leaves the manifest unchanged; only a missing or
        // digest-mismatched file is rewritten from the same bytes.
        if (existing?.request != null) {
            require(existing.request == expected) { "operation request recipe changed" }
            val persisted = readArtifactVerified(
                dir,
                REQUESTS_DIR,
                existing.request.requestFile,
                existing.request.requestSha256,
            )
            if (persisted == null || !persisted.contentEquals(requestBytes)) {
                writeForcedArtifact(dir, REQUESTS_DIR, existing.request.requestFile, requestBytes)
            }
            return@withTakeLock current
        }
        require(existing == null || existing.state < DurableOperationState.RESPONSE_RECEIVED)
        // The bytes are forced to disk before the manifest references them, so a crash between the
        // two leaves at most an unreferenced file, never a reference to missing bytes.
        writeForcedArtifact(dir, REQUESTS_DIR, fileName, requestBytes)
        val checkpoint = (existing ?: identity.checkpoint()).copy(
            state = DurableOperationState.REQUEST_PERSISTED,
            retryDisposition = if (existing?.retryDisposition == DurableRetryDisposition.USER_RETRY_REQUESTED) {
                DurableRetryDisposition.USER_RETRY_REQUESTED
            } else {
                DurableRetryDisposition.READY
            },
            request = expected,
            nextAttemptEpochMs = 0L,
            lastError = "",
        )
        val startsCurrentGeneration = current.manualRetryGeneration > 0 &&
            current.operations.none {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) == current.manualRetryGeneration
            }
        // The first operation of a manual retry generation restarts the
        // automatic retry window (30 days) from now.
        require(!startsCurrentGeneration || nowEpochMs >= current.lastManualRetryStartedAtEpochMs) {
            "first semantic operation cannot predate its explicit manual retry"
        }
        OutboxFiles.writeNext(
            dir,
            current.copy(
                autoRetryExpiresAtEpochMs = if (startsCurrentGeneration) {
                    nowEpochMs + 2_592_000_000L
                } else {
                    current.autoRetryExpiresAtEpochMs
                },
                lastManualRetryStartedAtEpochMs = if (startsCurrentGeneration) {
                    nowEpochMs
                } else {
                    current.lastManualRetryStartedAtEpochMs
                },
                operations = current.operations.upsert(checkpoint),
            ),
        )
    }

    /** Persists the exact provider response bytes for one operation. */
    fun checkpointResponse(
        takeId: String,
        owner: DurableTakeOwner,
        identity: AsrRequestIdentity,
        responseBytes: ByteArray,
    ): DurableTakeOutboxManifest = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        val existing = current.operations.firstOrNull { it.operationKind == identity.operationKind }
        existing?.requireSameIdentity(identity)
        require(existing != null && existing.request != null && existing.state >= DurableOperationState.REQUEST_PERSISTED) {
            "exact request must be durable before its response"
        }
        val digest = responseBytes.sha256Hex()
        val fileName = "${identity.operationId}.response"
        // A received response is write-once: the same bytes only repair the stored file, and
        // different bytes are rejected.
        if (existing.state >= DurableOperationState.RESPONSE_RECEIVED) {
            require(existing.responseFile == fileName && existing.responseSha256 == digest) {
                "a semantic operation cannot overwrite a different received response"
            }
            val persisted = readArtifactVerified(dir, RESPONSES_DIR, fileName, digest)
            if (persisted == null || !persisted.contentEquals(responseBytes)) {
                writeForcedArtifact(dir, RESPONSES_DIR, fileName, responseBytes)
            }
            return@withTakeLock current
        }
        // As with requests, the artifact is durable before the manifest points at it.
        writeForcedArtifact(dir, RESPONSES_DIR, fileName, responseBytes)
        val checkpoint = existing.copy(
            state = DurableOperationState.RESPONSE_RECEIVED,
            retryDisposition = DurableRetryDisposition.READY,
            responseFile = fileName,
            responseSha256 = digest,
            nextAttemptEpochMs = 0L,
            lastError = "",
        )
        OutboxFiles.writeNext(dir, current.copy(operations = current.operations.upsert(checkpoint)))
    }

    /**
     * Persists one parsed result. The exact bytes are checksummed beside the
     * operation checkpoint.
     */
    fun checkpointResult(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
        resultBytes: ByteArray,
    ): DurableTakeOutboxManifest = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        val existing = requireNotNull(current.operations.firstOrNull { it.operationKind == operationKind })
        require(existing.state >= DurableOperationState.RESPONSE_RECEIVED)
        // A result is only accepted while its response still reads back with a matching digest.
        requireNotNull(existing.readResponseVerified(dir)) {
            "response checkpoint is missing or corrupt"
        }
        val digest = resultBytes.sha256Hex()
        val fileName = "${existing.operationId}.result"
        // A checkpointed result is write-once in the same way as a response.
        if (existing.state >= DurableOperationState.RESULT_CHECKPOINTED) {
            require(existing.resultFile == fileName && existing.resultSha256 == digest) {
                "a semantic operation cannot overwrite a different parsed result"
            }
            val persisted = readArtifactVerified(dir, RESULTS_DIR, fileName, digest)
            if (persisted == null || !persisted.contentEquals(resultBytes)) {
                writeForcedArtifact(dir, RESULTS_DIR, fileName, resultBytes)
            }
            return@withTakeLock current
        }
        writeForcedArtifact(dir, RESULTS_DIR, fileName, resultBytes)
        val checkpoint = existing.copy(
            state = DurableOperationState.RESULT_CHECKPOINTED,
            resultFile = fileName,
            resultSha256 = digest,
        )
        OutboxFiles.writeNext(dir, current.copy(operations = current.operations.upsert(checkpoint)))
    }

    fun readReceivedResponse(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): ByteArray? = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        current.operations.firstOrNull { it.operationKind == operationKind }
            ?.let { readArtifactVerified(dir, RESPONSES_DIR, it.responseFile, it.responseSha256) }
    }

    fun readPersistedRequest(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): ByteArray? = withTakeLock(takeId) { dir ->
        val operation = requireOwned(dir, owner).operations
            .firstOrNull { it.operationKind == operationKind }
            ?: return@withTakeLock null
        operation.request?.let {
            readArtifactVerified(dir, REQUESTS_DIR, it.requestFile, it.requestSha256)
        }
    }

    fun readCheckpointedResult(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): ByteArray? = withTakeLock(takeId) { dir ->
        val operation = requireOwned(dir, owner).operations
            .firstOrNull { it.operationKind == operationKind }
            ?: return@withTakeLock null
        // A result is only returned once the operation reached RESULT_CHECKPOINTED, even if a file
        // exists.
        if (operation.state < DurableOperationState.RESULT_CHECKPOINTED) return@withTakeLock null
        readArtifactVerified(dir, RESULTS_DIR, operation.resultFile, operation.resultSha256)
    }

    /**
     * Appends one entry to the take's durable chunk plan. Re-appending an
     * identical entry is a no-op, except that it may record a resolution the
     * stored entry still lacks; an entry that contradicts the stored one for
     * its sequence is a protocol conflict.
     */
    fun appendChunkPlanEntry(
        takeId: String,
        owner: DurableTakeOwner,
        recipeVersion: Int,
        entry: DurableChunkPlanEntry,
    ) = withTakeLock(takeId) { dir ->
        requireOwned(dir, owner)
        // With no plan on disk, the first append fixes the recipe version for the take.
        val current = readPlanFile(dir) ?: DurableChunkPlan(recipeVersion, emptyList())
        if (current.recipeVersion != recipeVersion) {
            throw DictateException.ProtocolConflict(
                "chunk plan recipe version ${current.recipeVersion} cannot change to $recipeVersion",
            )
        }
        // An unknown resolution is rejected before anything is read or written, including on a new
        // entry.
        entry.resolution?.takeIf { it !in DurableChunkPlan.RESOLUTIONS }?.let { unknown ->
            throw DictateException.ProtocolConflict(
                "chunk plan entry ${entry.sequence} carries unknown resolution '$unknown'",
            )
        }
        val existing = current.entries.firstOrNull { it.sequence == entry.sequence }
        if (existing != null) {
            // Entries are compared without their resolution.
            if (existing.copy(resolution = null) != entry.copy(resolution = null)) {
                throw DictateException.ProtocolConflict(
                    "chunk plan entry ${entry.sequence} contradicts the recorded entry",
                )
            }
            // A resolution is write-once: it may be filled in, never replaced.
            if (entry.resolution != null && entry.resolution != existing.resolution) {
                if (existing.resolution != null) {
                    throw DictateException.ProtocolConflict(
                        "chunk plan entry ${entry.sequence} resolution '${existing.resolution}' " +
                            "contradicts re-append '${entry.resolution}'",
                    )
                }
                val upgraded = current.entries.map {
                    if (it.sequence == entry.sequence) it.copy(resolution = entry.resolution) else it
                }
                writePlanFile(dir, current.copy(entries = upgraded))
            }
            return@withTakeLock
        }
        // A sealed plan cannot gain entries, but existing entries can still receive their
        // resolution above.
        if (current.sealedTotalSamples != null) {
            throw DictateException.ProtocolConflict(
                "cannot extend a sealed chunk plan with entry ${entry.sequence}",
            )
        }
        // Entries are kept sorted by sequence whatever order they arrive in.
        writePlanFile(dir, current.copy(entries = (current.entries + entry).sortedBy { it.sequence }))
    }

    /**
     * Records the terminal resolution of one already-planned chunk.
     * Write-once: a chunk already resolved differently is a protocol
     * conflict; a repeat of the same resolution is a no-op.
     */
    fun recordChunkPlanResolution(
        takeId: String,
        owner: DurableTakeOwner,
        sequence: Int,
        resolution: String,
    ) = withTakeLock(takeId) { dir ->
        requireOwned(dir, owner)
        if (resolution !in DurableChunkPlan.RESOLUTIONS) {
            throw DictateException.ProtocolConflict(
                "unknown chunk resolution '$resolution' for sequence $sequence",
            )
        }
        val current = readPlanFile(dir)
            ?: throw DictateException.ProtocolConflict(
                "chunk resolution for sequence $sequence but no plan exists",
            )
        val entry = current.entries.firstOrNull { it.sequence == sequence }
            ?: throw DictateException.ProtocolConflict(
                "chunk resolution for unknown plan sequence $sequence",
            )
        val existingResolution = entry.resolution
        when {
            existingResolution == null -> writePlanFile(
                dir,
                current.copy(
                    entries = current.entries.map {
                        if (it.sequence == sequence) it.copy(resolution = resolution) else it
                    },
                ),
            )

            existingResolution == resolution -> Unit

            else -> throw DictateException.ProtocolConflict(
                "chunk $sequence terminal resolution '${entry.resolution}' cannot become '$resolution'",
            )
        }
    }

    /**
     * Seals the plan with the capture's total sample count. Re-sealing with
     * the same total is a no-op.
     */
    fun sealChunkPlan(
        takeId: String,
        owner: DurableTakeOwner,
        totalSamples: Long,
    ) = withTakeLock(takeId) { dir ->
        requireOwned(dir, owner)
        val current = readPlanFile(dir)
            ?: throw DictateException.ProtocolConflict("cannot seal a chunk plan that does not exist")
        // Re-sealing with the same total returns without writing; a different total is a conflict.
        current.sealedTotalSamples?.let { sealed ->
            if (sealed != totalSamples) {
                throw DictateException.ProtocolConflict(
                    "chunk plan already sealed at $sealed, not $totalSamples",
                )
            }
            return@withTakeLock
        }
        writePlanFile(dir, current.copy(sealedTotalSamples = totalSamples))
    }

    fun readChunkPlan(takeId: String): DurableChunkPlan? = withExistingTakeLock(takeId) { dir ->
        readPlanFile(dir)
    }

    /**
     * Parks one take by writing a forced `parked.json` marker inside its own
     * directory.
     */
    fun markTakeParked(
        takeId: String,
        owner: DurableTakeOwner,
        reasonCode: String,
    ) = withTakeLock(takeId) { dir ->
        requireOwned(dir, owner)
        beforeParkedMarkerMutation?.invoke()
        val body = org.json.JSONObject().apply {
            // The reason code is capped at 64 characters, and a second call replaces the earlier
            // marker and timestamp.
            put("reasonCode", reasonCode.take(64))
            put("parkedAtEpochMs", System.currentTimeMillis())
        }
        writeForcedSmallFile(dir, TAKE_PARKED_FILE, body.toString().toByteArray(Charsets.UTF_8))
    }

    /** Returns the parking reason code, or null when the take has no parked marker. */
    fun readTakeParked(takeId: String): String? = withExistingTakeLock(takeId) { dir ->
        val parked = File(dir, TAKE_PARKED_FILE)
        if (!parked.isFile) {
            null
        } else {
            // A marker that cannot be parsed, or has no reason code, still reads as parked.
            runCatching { org.json.JSONObject(parked.readText()).optString("reasonCode", "parked") }
                .getOrDefault("parked")
        }
    }

    /**
     * Clears the take's own parking marker. Owner-gated and serialized under
     * the same take lock as `markTakeParked`. Clearing an absent marker is a
     * no-op.
     */
    fun clearTakeParked(
        takeId: String,
        owner: DurableTakeOwner,
    ) = withTakeLock(takeId) { dir ->
        requireOwned(dir, owner)
        beforeParkedMarkerMutation?.invoke()
        val parked = File(dir, TAKE_PARKED_FILE)
        if (parked.isFile && !parked.delete()) throw IOException("cannot clear parked marker")
        // The directory is forced even when no marker existed, so a delete from an earlier call is
        // durable too.
        DurableTakeJournalStore.forceDirectory(dir)
    }

    /** Test hook run before the parked marker is written or cleared, inside the take lock. */
    internal var beforeParkedMarkerMutation: (() -> Unit)? = null

    private fun readPlanFile(dir: File): DurableChunkPlan? {
        val file = File(dir, CHUNK_PLAN_FILE)
        return if (!file.isFile) {
            null
        } else {
            runCatching { DurableChunkPlan.decode(file.readText()) }
                .getOrElse {
                    throw DictateException.ProtocolConflict("chunk plan artifact is unreadable")
                }
        }
    }

    /**
     * Writes the chunk plan through the forced small-file recipe: temp file,
     * fsync, atomic replace, directory fsync.
     */
    private fun writePlanFile(dir: File, plan: DurableChunkPlan) =
        writeForcedSmallFile(dir, CHUNK_PLAN_FILE, DurableChunkPlan.encode(plan).toByteArray(Charsets.UTF_8))

    private fun writeForcedSmallFile(
        dir: File, name: String, bytes: ByteArray,
    ) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create outbox directory")
        val final = File(dir, name)
        val scratch = File(dir, "$name.tmp")
        // FileOutputStream truncates, so a temp file left by a crash is simply overwritten on the
        // next write.
        FileOutputStream(scratch).use { output ->
            output.write(bytes)
            output.flush()
            output.channel.force(true)
        }
        // The rename and then the directory fsync make the new content visible all at once and
        // durable; readers see either the old file or the whole new one.
        DurableTakeJournalStore.atomicReplace(scratch, final)
        DurableTakeJournalStore.forceDirectory(dir)
    }

    /**
     * Marks one operation finalized locally, records which local commits are
     * done, and supersedes the generation's other unfinished requests.
     */
    fun checkpointLocalFinalization(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
        historyCompletedTransitionCommitted: Boolean,
        statsAndLearningCommitted: Boolean,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        requireNotNull(current.finalizedInputs) { "take inputs must be finalized before visible completion" }
        val existing = requireNotNull(current.operations.firstOrNull { it.operationKind == operationKind })
        require(existing.state == DurableOperationState.RESULT_CHECKPOINTED ||
            existing.state == DurableOperationState.FINALIZED_LOCALLY)
        requireNotNull(existing.readResponseVerified(File(root, takeId))) {
            "response checkpoint is missing or corrupt"
        }
        requireNotNull(existing.readResultVerified(File(root, takeId))) {
            "result checkpoint is missing or corrupt"
        }
        // Stats and learning may only be marked committed together with, or after, the history
        // transition.
        require(historyCompletedTransitionCommitted || !statsAndLearningCommitted)
        val finalized = existing.copy(state = DurableOperationState.FINALIZED_LOCALLY)
        val next = current.operations.map { checkpoint ->
            when {
                checkpoint.operationKind == operationKind -> finalized

                // Other current-generation operations that sent a request but have no result are
                // closed as PERMANENT_ERROR. Operations with no persisted request, and those from
                // older generations, are left alone.
                AsrOperationKinds.manualRetryGeneration(checkpoint.operationKind) ==
                    current.manualRetryGeneration &&
                    checkpoint.request != null &&
                    checkpoint.state < DurableOperationState.RESULT_CHECKPOINTED ->
                    checkpoint.copy(
                        retryDisposition = DurableRetryDisposition.PERMANENT_ERROR,
                        nextAttemptEpochMs = 0L,
                        lastError = "superseded by the completed durable pipeline",
                    )

                else -> checkpoint
            }
        }
        // The commit flags are OR-ed, so a later call can set them but never clear them.
        current.copy(
            operations = next,
            takeFinalizationCommitted = true,
            historyCompletedTransitionCommitted =
                current.historyCompletedTransitionCommitted || historyCompletedTransitionCommitted,
            statsAndLearningCommitted = current.statsAndLearningCommitted || statsAndLearningCommitted,
        )
    }

    fun checkpointEmptyLocalFinalization(
        takeId: String,
        owner: DurableTakeOwner,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        requireNotNull(current.finalizedInputs) { "take inputs must be finalized before terminal no-speech" }
        // Empty finalization is only allowed when the current generation issued no operation at
        // all.
        require(current.operations
            .filter {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) == current.manualRetryGeneration
            }
            .isEmpty()) {
            "empty finalization cannot discard an ASR operation"
        }
        current.copy(takeFinalizationCommitted = true)
    }

    /** Retains a no-speech take's audio until the user explicitly retries it. */
    fun checkpointNoSpeechAwaitingManualRetry(
        takeId: String,
        owner: DurableTakeOwner,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        requireNotNull(current.finalizedInputs) { "take inputs must be finalized before no-speech retention" }
        // Already retaining returns at once; otherwise every current-generation operation must
        // have a durable result.
        if (current.awaitingNoSpeechManualRetry) return@update current
        val currentOperations = current.operations.filter {
            AsrOperationKinds.manualRetryGeneration(it.operationKind) == current.manualRetryGeneration
        }
        require(
            currentOperations.isEmpty() ||
                currentOperations.all { it.state >= DurableOperationState.RESULT_CHECKPOINTED },
        ) { "no-speech retention requires every issued operation result to be durable" }
        current.copy(awaitingNoSpeechManualRetry = true, noSpeechRetryRequested = false)
    }

    fun checkpointOperationFinalized(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val existing = requireNotNull(current.operations.firstOrNull { it.operationKind == operationKind })
        // Finalizing again from FINALIZED_LOCALLY is a no-op, and both stored artifacts must still
        // verify.
        require(existing.state == DurableOperationState.RESULT_CHECKPOINTED ||
            existing.state == DurableOperationState.FINALIZED_LOCALLY)
        require(existing.readResponseVerified(File(root, takeId)) != null)
        require(existing.readResultVerified(File(root, takeId)) != null)
        val finalized = existing.copy(state = DurableOperationState.FINALIZED_LOCALLY)
        current.copy(operations = current.operations.upsert(finalized))
    }

    fun checkpointAckPending(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val existing = requireNotNull(current.operations.firstOrNull { it.operationKind == operationKind })
        // The chain runs FINALIZED_LOCALLY to ACK_PENDING to ACKED; each step also accepts its own
        // target state so retries are harmless.
        require(existing.state == DurableOperationState.FINALIZED_LOCALLY ||
            existing.state == DurableOperationState.ACK_PENDING)
        val pending = existing.copy(state = DurableOperationState.ACK_PENDING)
        current.copy(operations = current.operations.upsert(pending))
    }

    fun checkpointAcked(
        takeId: String,
        owner: DurableTakeOwner,
        operationKind: String,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val existing = requireNotNull(current.operations.firstOrNull { it.operationKind == operationKind })
        require(existing.state == DurableOperationState.ACK_PENDING ||
            existing.state == DurableOperationState.ACKED)
        val acked = existing.copy(state = DurableOperationState.ACKED)
        current.copy(operations = current.operations.upsert(acked))
    }

    /** Records clip archive progress; set identifiers and paths are immutable and owner-bound. */
    fun checkpointClip(
        takeId: String,
        owner: DurableTakeOwner,
        clip: DurableClipCheckpoint,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val old = current.clip
        // Clip states only move forward or stay put; COMPLETE and PERMANENT_ERROR absorb, and
        // NOT_REQUESTED cannot fail directly.
        require(validClipTransition(old.state, clip.state))
        require(clip.attempts >= old.attempts) { "clip attempt count cannot decrease" }
        // Each identifier is write-once: an empty value may be filled in, but a set value can
        // neither change nor be cleared.
        requireImmutableIfSet(old.encodedFile, clip.encodedFile, "encoded clip file")
        requireImmutableIfSet(old.contentSha256, clip.contentSha256, "encoded clip digest")
        requireImmutableIfSet(old.uploadOperationId, clip.uploadOperationId, "clip upload operation")
        requireImmutableIfSet(old.linkOperationId, clip.linkOperationId, "clip link operation")
        requireImmutableIfSet(old.storageGenerationId, clip.storageGenerationId, "clip storage generation")
        requireImmutableIfSet(old.storagePath, clip.storagePath, "clip storage path")
        if (clip.storagePath.isNotEmpty()) {
            // A recorded storage path must sit under this owner and take, and once a generation id
            // is set it must equal the path derived from it.
            require(DurableClipStoragePath.isOwnedPath(clip.storagePath, current.owner.userId, current.takeId)) {
                "clip storage path crossed an owner or clip boundary"
            }
            require(
                clip.storageGenerationId.isEmpty() ||
                    clip.storagePath == DurableClipStoragePath.generated(
                        current.owner.userId,
                        current.takeId,
                        clip.storageGenerationId,
                    ),
            ) { "clip generation and exact storage path disagree" }
        }
        current.copy(clip = clip)
    }

    /** Returns a legacy clip with a failed exact readback to upload-pending once all its identifiers are recorded. */
    fun reopenClipAfterVerifiedLegacyReadback(
        takeId: String,
        owner: DurableTakeOwner,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val old = current.clip
        // All identifiers must already be recorded, since the upload is retried from the stored
        // path and digests.
        require(old.isLegacyExactReadbackFailure())
        require(
            old.encodedFile.isNotEmpty() &&
                old.contentSha256.isNotEmpty() &&
                old.uploadOperationId.isNotEmpty() &&
                old.linkOperationId.isNotEmpty() &&
                old.storagePath.isNotEmpty(),
        )
        current.copy(clip = old.copy(
            state = DurableClipState.UPLOAD_PENDING,
            nextAttemptEpochMs = 0L,
            lastError = "",
        ))
    }

    fun refuseLegacyClipRecovery(
        takeId: String,
        owner: DurableTakeOwner,
        reason: String,
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val old = current.clip
        require(old.isLegacyExactReadbackFailure())
        // The reason must be non-blank and at most 400 characters; only lastError changes, so the
        // clip state is kept.
        require(reason.isNotBlank() && reason.length <= 400)
        current.copy(clip = old.copy(lastError = "legacy clip recovery refused: $reason"))
    }

    fun beginClipArchiveAttempt(
        takeId: String,
        owner: DurableTakeOwner,
        generationId: String = UUID.randomUUID().toString(),
    ): DurableTakeOutboxManifest = update(takeId, owner) { current ->
        val generation = UUID.fromString(generationId).toString().lowercase()
        val old = current.clip
        require(old.state in setOf(
            DurableClipState.NOT_REQUESTED,
            DurableClipState.ENCODE_PENDING,
            DurableClipState.UPLOAD_PENDING,
            DurableClipState.LINK_PENDING,
        )) { "completed or permanently failed clip cannot begin another archive attempt" }
        // Once a storage path exists the manifest is returned unchanged, so the generation id
        // passed in, or the random default, is discarded.
        if (old.storagePath.isNotEmpty()) return@update current
        current.copy(clip = old.copy(
            state = if (old.state == DurableClipState.NOT_REQUESTED) {
                DurableClipState.ENCODE_PENDING
            } else {
                old.state
            },
            storageGenerationId = generation,
            storagePath = DurableClipStoragePath.generated(
                current.owner.userId,
                current.takeId,
                generation,
            ),
        ))
    }

    fun missingSemanticOperations(
        takeId: String,
        owner: DurableTakeOwner,
        requiredKinds: Collection<String>,
    ): List<String> = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        // A kind with no operation yields a null state, which is not in RESULT_STATES, so it is
        // reported missing.
        requiredKinds.filter { operationKind ->
            current.operations.firstOrNull { it.operationKind == operationKind }?.state !in RESULT_STATES
        }
    }

    private fun update(
        takeId: String,
        owner: DurableTakeOwner,
        change: (DurableTakeOutboxManifest) -> DurableTakeOutboxManifest,
    ): DurableTakeOutboxManifest = withTakeLock(takeId) { dir ->
        val current = requireOwned(dir, owner)
        val next = change(current)
        // Identity, owner and start recipe are fixed for the life of a take; any change lambda
        // that alters them fails here, after the lambda ran but before anything is written.
        require(next.takeId == current.takeId && next.owner == current.owner &&
            next.startRecipe == current.startRecipe)
        require(current.finalizedInputs == null || next.finalizedInputs == current.finalizedInputs) {
            "finalized inputs cannot be reset or changed"
        }
        // Writing only when the result differs keeps repeated identical calls from publishing a
        // new snapshot, which is what makes the self-transitions below idempotent.
        if (next == current) current else OutboxFiles.writeNext(dir, next)
    }

    private fun requireOwned(dir: File, owner: DurableTakeOwner): DurableTakeOutboxManifest =
        requireNotNull(OutboxFiles.readLatest(dir)) { "outbox missing" }.also {
            // The whole owner value must match, not only the user id.
            require(it.owner == owner) { "outbox owner/session generation mismatch" }
        }

    private fun DurableOperationCheckpoint.readResponseVerified(dir: File): ByteArray? =
        responseFile.takeIf { it.isNotEmpty() }
            ?.let { readArtifactVerified(dir, RESPONSES_DIR, it, responseSha256) }

    private fun DurableOperationCheckpoint.readResultVerified(dir: File): ByteArray? =
        resultFile.takeIf { it.isNotEmpty() }
            ?.let { readArtifactVerified(dir, RESULTS_DIR, it, resultSha256) }

    /**
     * Writes one artifact under [directoryName]: temp file, fsync, atomic
     * replace, directory fsync.
     */
    private fun writeForcedArtifact(
        dir: File,
        directoryName: String,
        name: String,
        bytes: ByteArray,
    ) {
        val artifactDirectory = File(dir, directoryName)
        if (!artifactDirectory.exists() && !artifactDirectory.mkdirs()) {
            throw IOException("cannot create artifact directory")
        }
        val destination = File(artifactDirectory, name)
        val scratch = File(artifactDirectory, "$name.tmp")
        FileOutputStream(scratch).use { output ->
            output.write(bytes)
            output.flush()
            output.channel.force(true)
        }
        DurableTakeJournalStore.atomicReplace(scratch, destination)
        DurableTakeJournalStore.forceDirectory(artifactDirectory)
    }

    private fun readArtifactVerified(
        dir: File,
        directoryName: String,
        name: String,
        digest: String,
    ): ByteArray? {
        // A missing file name or digest, a missing file and a digest mismatch all read as null, so
        // corrupt bytes are never returned.
        if (name.isEmpty() || digest.isEmpty()) return null
        val file = File(File(dir, directoryName), name)
        if (!file.isFile) return null
        val bytes = file.readBytes()
        return bytes.takeIf { it.sha256Hex() == digest }
    }

    private fun <T> withTakeLock(takeId: String, block: (File) -> T): T {
        // The take id must be UUID text, case aside, which also keeps path separators and ".." out
        // of the directory name built from it.
        require(UUID.fromString(takeId).toString() == takeId.lowercase())
        // The in-process lock is taken before the file lock because a JVM cannot hold two
        // overlapping FileChannel locks on one file; a second thread would get
        // OverlappingFileLockException instead of waiting. Both are held for the whole block, so a
        // block must not call another take-locked method for the same take: the ReentrantLock
        // would re-enter but the file lock would throw.
        return processLocks.computeIfAbsent(takeId) { ReentrantLock() }.withLock {
            val lockFile = externalLockFile(takeId)
            FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                channel.lock().use {
                    val dir = File(root, takeId)
                    // Unlike withExistingTakeLock, this creates the take directory, so any locked
                    // call, even a failing owner check, leaves an empty directory behind for an
                    // unknown id.
                    if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create outbox directory")
                    block(dir)
                }
            }
        }
    }

    private fun <T> withExistingTakeLock(takeId: String, block: (File) -> T?): T? {
        require(UUID.fromString(takeId).toString() == takeId.lowercase())
        return processLocks.computeIfAbsent(takeId) { ReentrantLock() }.withLock {
            FileChannel.open(externalLockFile(takeId).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                channel.lock().use {
                    val dir = File(root, takeId)
                    // A missing take yields null without creating its directory, though the lock
                    // file is still created.
                    if (!dir.isDirectory) null else block(dir)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun externalLockFile(takeId: String): File {
        val directory = File(root, LOCKS_DIR)
        if (!directory.exists() && !directory.mkdirs()) throw IOException("cannot create outbox lock directory")
        return File(directory, "$takeId.lock")
    }

    /**
     * An operation kind is bound for good to one operation id and input digest; reusing the kind
     * with other input fails.
     */
    private fun DurableOperationCheckpoint.requireSameIdentity(identity: AsrRequestIdentity) {
        require(identity.takeId.isNotBlank() && operationKind == identity.operationKind &&
            operationId == identity.operationId && inputDigest == identity.inputDigest) {
            "operation kind was reused with different immutable input"
        }
    }

    private fun AsrRequestIdentity.checkpoint(): DurableOperationCheckpoint = DurableOperationCheckpoint(
        operationKind = operationKind,
        operationId = operationId,
        inputDigest = inputDigest,
    )

    /**
     * The replaced or new checkpoint always moves to the end of the list.
     */
    private fun List<DurableOperationCheckpoint>.upsert(value: DurableOperationCheckpoint): List<DurableOperationCheckpoint> =
        filterNot { it.operationKind == value.operationKind } + value

    /**
     * States are ordered by declaration order, which the < and >= checks on DurableOperationState
     * in this class also rely on.
     */
    private fun maxState(a: DurableOperationState, b: DurableOperationState): DurableOperationState =
        if (a.ordinal >= b.ordinal) a else b

    private fun requireImmutableIfSet(old: String, value: String, label: String) {
        require(old.isEmpty() || old == value) { "$label cannot change" }
    }

    private fun validClipTransition(old: DurableClipState, state: DurableClipState): Boolean = when (old) {
        DurableClipState.NOT_REQUESTED ->
            state == DurableClipState.NOT_REQUESTED || state == DurableClipState.ENCODE_PENDING
        DurableClipState.ENCODE_PENDING ->
            state == DurableClipState.ENCODE_PENDING ||
                state == DurableClipState.UPLOAD_PENDING ||
                state == DurableClipState.PERMANENT_ERROR
        DurableClipState.UPLOAD_PENDING ->
            state == DurableClipState.UPLOAD_PENDING ||
                state == DurableClipState.LINK_PENDING ||
                state == DurableClipState.PERMANENT_ERROR
        DurableClipState.LINK_PENDING ->
            state == DurableClipState.LINK_PENDING ||
                state == DurableClipState.COMPLETE ||
                state == DurableClipState.PERMANENT_ERROR
        DurableClipState.COMPLETE -> state == DurableClipState.COMPLETE
        DurableClipState.PERMANENT_ERROR -> state == DurableClipState.PERMANENT_ERROR
    }

    companion object {
        private const val REQUESTS_DIR = "requests"
        private const val RESPONSES_DIR = "responses"
        private const val RESULTS_DIR = "results"
        private const val LOCKS_DIR = ".locks"
        private const val CHUNK_PLAN_FILE = "chunk_plan.json"
        private const val TAKE_PARKED_FILE = "parked.json"

        /**
         * Attempt checkpoints cannot set READY; that disposition comes only from persisting a
         * request or response.
         */
        private val ATTEMPT_DISPOSITIONS = setOf(
            DurableRetryDisposition.ATTEMPTING,
            DurableRetryDisposition.WAITING_FOR_AUTH,
            DurableRetryDisposition.WAITING_FOR_QUOTA,
            DurableRetryDisposition.RETRYABLE_ERROR,
            DurableRetryDisposition.PERMANENT_ERROR,
            DurableRetryDisposition.AUTHORITATIVE_GONE,
            DurableRetryDisposition.CANCELLED,
            DurableRetryDisposition.AWAITING_MANUAL_RETRY,
            DurableRetryDisposition.USER_RETRY_REQUESTED,
        )
        private val TERMINAL_RETRY_DISPOSITIONS = setOf(
            DurableRetryDisposition.PERMANENT_ERROR,
            DurableRetryDisposition.AUTHORITATIVE_GONE,
            DurableRetryDisposition.CANCELLED,
            DurableRetryDisposition.AWAITING_MANUAL_RETRY,
        )
        private val RESULT_STATES = setOf(
            DurableOperationState.RESULT_CHECKPOINTED,
            DurableOperationState.FINALIZED_LOCALLY,
            DurableOperationState.ACK_PENDING,
            DurableOperationState.ACKED,
        )

        /**
         * Lowercase hex, two digits per byte; a negative byte such as -1 formats as "ff", giving
         * 64 characters per digest.
         */
        private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
