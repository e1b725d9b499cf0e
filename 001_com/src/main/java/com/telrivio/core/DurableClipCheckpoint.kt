package com.telrivio.core

import java.util.Locale
import java.util.UUID

/**
 * Local-device checkpoint for the durable clip pipeline.
 */
data class DurableClipCheckpoint(
    val state: DurableClipState = DurableClipState.NOT_REQUESTED,
    val encodedFile: String = "",
    val contentSha256: String = "",
    val uploadOperationId: String = "",
    val linkOperationId: String = "",
    val attempts: Int = 0,
    val nextAttemptEpochMs: Long = 0L,
    val lastError: String = "",
    // Must be canonical UUID text; letter case is not checked.
    val storageGenerationId: String = "",
    val storagePath: String = ""
) {
    init {
        // Starting with a letter or digit rules out names like ".." or "-x"; the cap is 255
        // characters.
        require(encodedFile.isEmpty() || SAFE_BASENAME.matches(encodedFile))
        require(contentSha256.isEmpty() || HEX_64.matches(contentSha256))
        require(uploadOperationId.isEmpty() || HEX_64.matches(uploadOperationId))
        require(linkOperationId.isEmpty() || HEX_64.matches(linkOperationId))
        // Malformed text makes fromString throw rather than fail the check. Short groups such as
        // "1-1-1-1-1" parse but do not round-trip, so they are rejected.
        require(
            storageGenerationId.isEmpty() ||
                UUID.fromString(storageGenerationId).toString() ==
                storageGenerationId.lowercase(Locale.ROOT)
        )
        // An empty path passes, and so does a leading slash. Only ".." and backslashes are
        // refused.
        require(
            storagePath.length <= 1_024 &&
                !storagePath.contains("..") &&
                !storagePath.contains('\\')
        )
        require(attempts >= 0 && nextAttemptEpochMs >= 0L && lastError.length <= 512)
        // NOT_REQUESTED must hold only default values. ENCODE_PENDING and PERMANENT_ERROR accept
        // any fields. Each later state needs the ids of the steps already done.
        when (state) {
            DurableClipState.NOT_REQUESTED -> require(
                encodedFile.isEmpty() &&
                    contentSha256.isEmpty() &&
                    uploadOperationId.isEmpty() &&
                    linkOperationId.isEmpty() &&
                    storageGenerationId.isEmpty() &&
                    storagePath.isEmpty() &&
                    attempts == 0 &&
                    nextAttemptEpochMs == 0L &&
                    lastError.isEmpty()
            )
            DurableClipState.ENCODE_PENDING,
            DurableClipState.PERMANENT_ERROR -> Unit
            DurableClipState.UPLOAD_PENDING ->
                require(
                    encodedFile.isNotEmpty() &&
                        contentSha256.isNotEmpty() &&
                        uploadOperationId.isNotEmpty()
                )
            DurableClipState.LINK_PENDING,
            DurableClipState.COMPLETE ->
                require(
                    encodedFile.isNotEmpty() &&
                        contentSha256.isNotEmpty() &&
                        uploadOperationId.isNotEmpty() &&
                        linkOperationId.isNotEmpty()
                )
        }
    }

    /** True when this checkpoint failed permanently on the legacy exact metadata readback error. */
    fun isLegacyExactReadbackFailure(): Boolean =
        state == DurableClipState.PERMANENT_ERROR && lastError == LEGACY_EXACT_READBACK_ERROR

    companion object {
        internal const val LEGACY_EXACT_READBACK_ERROR =
            "server rejected exact live clip metadata"

        internal const val LEGACY_RECOVERY_REFUSED_PREFIX =
            "legacy clip recovery refused: "

        private val SAFE_BASENAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,254}")
        /**
         * Lowercase only, so an uppercase digest or id fails construction.
         */
        private val HEX_64 = Regex("[0-9a-f]{64}")
    }
}
