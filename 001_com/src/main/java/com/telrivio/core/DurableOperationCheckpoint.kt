package com.telrivio.core

data class DurableOperationCheckpoint(
    val operationKind: String,
    val operationId: String,
    val inputDigest: String,
    val state: DurableOperationState = DurableOperationState.PENDING,
    val retryDisposition: DurableRetryDisposition = DurableRetryDisposition.READY,
    val request: DurableAsrRequestSnapshot? = null,
    val responseFile: String = "",
    val responseSha256: String = "",
    val resultFile: String = "",
    val resultSha256: String = "",
    val attempts: Int = 0,
    val nextAttemptEpochMs: Long = 0,
    val lastError: String = "",
) {
    init {
        require(operationKind.isNotBlank())
        // Only 64 lowercase hex characters pass; uppercase hex fails.
        require(operationId.matches(HEX_64) && inputDigest.matches(HEX_64))
        require(attempts >= 0 && nextAttemptEpochMs >= 0 && lastError.length <= 512)
        require(responseFile.isEmpty() || responseFile.matches(RESPONSE_FILE))
        require(responseSha256.isEmpty() || responseSha256.matches(HEX_64))
        require(resultFile.isEmpty() || resultFile.matches(RESULT_FILE))
        require(resultSha256.isEmpty() || resultSha256.matches(HEX_64))
        // A file name and its SHA-256 are set or cleared together, so a stored file always has a
        // digest to check it against.
        require(responseFile.isEmpty() == responseSha256.isEmpty())
        require(resultFile.isEmpty() == resultSha256.isEmpty())
        // An attached request snapshot must carry the same kind, id and digest as this checkpoint.
        require(
            request == null ||
                request.operationKind == operationKind &&
                request.operationId == operationId &&
                request.inputDigest == inputDigest
        )
        // These checks compare enum ordinals, so reordering DurableOperationState changes which
        // fields each state requires; a state at or past REQUEST_PERSISTED must carry a request.
        require(state.ordinal < DurableOperationState.REQUEST_PERSISTED.ordinal || request != null)
        require(state.ordinal < DurableOperationState.RESPONSE_RECEIVED.ordinal || responseFile.isNotEmpty())
        require(state.ordinal < DurableOperationState.RESULT_CHECKPOINTED.ordinal || resultFile.isNotEmpty())
        // Once a response has been received, the operation may no longer be attempting or awaiting retry.
        require(
            state.ordinal < DurableOperationState.RESPONSE_RECEIVED.ordinal ||
                retryDisposition !in setOf(
                    DurableRetryDisposition.ATTEMPTING,
                    DurableRetryDisposition.RETRYABLE_ERROR,
                )
        )
    }

    fun identity(takeId: String): AsrRequestIdentity =
        AsrRequestIdentity(takeId, operationId, inputDigest, operationKind)

    companion object {
        private val HEX_64 = Regex("[0-9a-f]{64}")
        private val RESPONSE_FILE = Regex("[0-9a-f]{64}\\.response")
        private val RESULT_FILE = Regex("[0-9a-f]{64}\\.result")
    }
}
