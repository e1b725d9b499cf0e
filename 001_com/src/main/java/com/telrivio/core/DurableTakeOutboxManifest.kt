package com.telrivio.core

import java.util.UUID

data class DurableTakeOutboxManifest(
    val version: Int = 9,
    val generation: Long = 0L,
    val takeId: String,
    val historyId: String = takeId,
    val owner: DurableTakeOwner,
    val startRecipe: DurableTakeStartRecipe,
    val finalizedInputs: DurableTakeInputs? = null,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    /** Automatic-retry deadline, by default the retry window after creation. */
    val autoRetryExpiresAtEpochMs: Long = createdAtEpochMs + AUTO_RETRY_WINDOW_MS,
    val manualRetryGeneration: Int = 0,
    val lastManualRetryTrigger: DurableManualRetryTrigger? = null,
    val lastManualRetryStartedAtEpochMs: Long = 0L,
    /** -1 when no explicit retry was requested; never above the manual-retry generation. */
    val explicitRetryRequestedGeneration: Int = -1,
    val operations: List<DurableOperationCheckpoint> = emptyList(),
    val clip: DurableClipCheckpoint = DurableClipCheckpoint(),
    val takeFinalizationCommitted: Boolean = false,
    val historyCompletedTransitionCommitted: Boolean = false,
    val statsAndLearningCommitted: Boolean = false,
    val awaitingNoSpeechManualRetry: Boolean = false,
    val noSpeechRetryRequested: Boolean = false,
) {
    init {
        // Round-tripping through UUID rejects strings that parse but are not in canonical
        // 8-4-4-4-12 form; letter case is ignored.
        require(UUID.fromString(takeId).toString() == takeId.lowercase())
        require(historyId == takeId) { "one take owns one stable in-place History row" }
        require(operations.map { it.operationKind }.distinct().size == operations.size)
        // Stats and learning may only be marked committed after the History completed transition
        // is committed.
        require(!statsAndLearningCommitted || historyCompletedTransitionCommitted)
        finalizedInputs?.let { inputs ->
            val expected =
                startRecipe.finalize(inputs.localPartial, inputs.durationMs)
            // Relies on data-class equality, so sealed inputs must match the recipe's output field
            // for field.
            require(inputs == expected) { "finalized inputs do not derive from immutable start recipe" }
        }
        require(createdAtEpochMs >= 0)
        require(manualRetryGeneration >= 0)
        require(
            explicitRetryRequestedGeneration in -1..manualRetryGeneration,
        )
        // The trigger and the start time are set together, exactly when at least one manual retry
        // has happened, with 0L meaning none.
        require((manualRetryGeneration == 0) == (lastManualRetryTrigger == null))
        require((manualRetryGeneration == 0) == (lastManualRetryStartedAtEpochMs == 0L))
        require(
            manualRetryGeneration <= 0 ||
                lastManualRetryStartedAtEpochMs >= createdAtEpochMs,
        )
        // The expiry must be exactly one retry window after the active
        // generation started, unless a manual-retry generation has no
        // operation yet.
        val currentGenerationOperationFound =
            operations.any {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                    manualRetryGeneration
            }
        require(
            (manualRetryGeneration != 0 && !currentGenerationOperationFound) ||
                autoRetryExpiresAtEpochMs -
                currentGenerationStartedAtEpochMs() == AUTO_RETRY_WINDOW_MS,
        ) { "active-generation automatic retry expiry must be exactly 30 days after its first operation" }
        // No operation may belong to a later generation than the take's.
        require(
            operations.all {
                AsrOperationKinds.manualRetryGeneration(it.operationKind) <=
                    manualRetryGeneration
            },
        )
        require(!awaitingNoSpeechManualRetry || finalizedInputs != null) {
            "no-speech retry state requires sealed take inputs"
        }
        require(!noSpeechRetryRequested || awaitingNoSpeechManualRetry) {
            "queued no-speech retry requires retained-audio state"
        }
    }

    val protectAudioFromEviction: Boolean
        get() {
            val currentOperations =
                operations.filter {
                    AsrOperationKinds.manualRetryGeneration(it.operationKind) ==
                        manualRetryGeneration
                }
            // Audio stays protected while any path might still read it: unsealed inputs, pending
            // no-speech retry, an unfinished clip, or a fresh manual generation with no operation
            // yet.
            return awaitingNoSpeechManualRetry || finalizedInputs == null ||
                !takeFinalizationCommitted ||
                clip.state !in setOf(
                    DurableClipState.NOT_REQUESTED,
                    DurableClipState.COMPLETE,
                ) ||
                (manualRetryGeneration > 0 && currentOperations.isEmpty()) ||
                currentOperations.any {
                // Only operations of the active generation count; one stops needing audio once
                // acked or permanently failed.
                it.state != DurableOperationState.ACKED &&
                    it.retryDisposition != DurableRetryDisposition.PERMANENT_ERROR
            }
        }

    /** Start of the active generation: creation time, or the last manual retry start. */
    fun currentGenerationStartedAtEpochMs(): Long =
        if (manualRetryGeneration == 0) {
            createdAtEpochMs
        } else {
            lastManualRetryStartedAtEpochMs
        }

    /**
     * Also false when the clock reads before the active generation's start.
     */
    fun canAutoRetry(nowEpochMs: Long): Boolean =
        nowEpochMs < autoRetryExpiresAtEpochMs &&
            currentGenerationStartedAtEpochMs() <= nowEpochMs

    /** Receipts are kept until the retry deadline plus a margin. */
    fun receiptRetainUntilEpochMs(): Long =
        autoRetryExpiresAtEpochMs + RECEIPT_RETENTION_MARGIN_MS

    companion object {
        /**
         * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
         */
        const val AUTO_RETRY_WINDOW_MS: Long = 30L * 24L * 60L * 60L * 1_000L
        /**
         * 48 hours = 172,800,000 ms, so receipts outlive the retry deadline by two days.
         */
        const val RECEIPT_RETENTION_MARGIN_MS: Long = 48L * 60L * 60L * 1_000L
    }
}
