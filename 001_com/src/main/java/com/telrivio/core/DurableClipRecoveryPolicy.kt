package com.telrivio.core

object DurableClipRecoveryPolicy {
    enum class LegacyDecision { REOPEN, REFUSE_ARTIFACT, REFUSE_METADATA, REFUSE_RECEIPT }

    suspend fun evaluateLegacy(
        artifactMatches: Boolean,
        verifyMetadataExactly: suspend () -> Boolean,
        rearmStorageReceipt: suspend () -> Boolean,
    ): LegacyDecision {
        // Checks stop at the first failure, so metadata is never verified for a mismatched
        // artifact, and the receipt is rearmed only after metadata passes.
        if (!artifactMatches) return LegacyDecision.REFUSE_ARTIFACT
        if (!verifyMetadataExactly()) return LegacyDecision.REFUSE_METADATA
        if (!rearmStorageReceipt()) return LegacyDecision.REFUSE_RECEIPT
        return LegacyDecision.REOPEN
    }

    enum class LinkObjectDecision { PROVEN, REMOTE_ABSENT_OR_DIFFERENT, REMOTE_UNVERIFIED, CONFLICT, UPLOAD_FAILED }
    enum class RemoteObjectStatus { MATCHES, ABSENT_OR_DIFFERENT, TRANSIENT_FAILURE }
    data class RemoteObjectProof(val status: RemoteObjectStatus, val bytes: Int? = null) {
        /**
         * bytes is non-null and at least zero exactly when status is MATCHES; e.g. MATCHES with
         * null bytes, or ABSENT_OR_DIFFERENT with 0, throws.
         */
        init { require((status == RemoteObjectStatus.MATCHES) == (bytes != null && bytes >= 0)) }
    }
    data class LinkObjectProof(val decision: LinkObjectDecision, val remoteBytes: Int? = null)

    enum class LocalUploadResult { PROVEN, CONFLICT, FAILED }

    suspend fun proveLinkObject(
        uploadedThisPass: Boolean,
        localArtifactMatches: Boolean,
        verifyRemoteObject: suspend () -> RemoteObjectProof,
        uploadLocalArtifact: suspend () -> LocalUploadResult,
    ): LinkObjectProof = if (uploadedThisPass) LinkObjectProof(LinkObjectDecision.PROVEN)
    else if (!localArtifactMatches) {
        // A local copy that no longer matches is never uploaded; only the remote object can prove
        // the link.
        val remote = verifyRemoteObject()
        when (remote.status) {
            // Cannot throw: the init check guarantees bytes for MATCHES.
            RemoteObjectStatus.MATCHES -> LinkObjectProof(LinkObjectDecision.PROVEN, requireNotNull(remote.bytes))
            RemoteObjectStatus.ABSENT_OR_DIFFERENT -> LinkObjectProof(LinkObjectDecision.REMOTE_ABSENT_OR_DIFFERENT)
            RemoteObjectStatus.TRANSIENT_FAILURE -> LinkObjectProof(LinkObjectDecision.REMOTE_UNVERIFIED)
        }
    } else when (uploadLocalArtifact()) {
        LocalUploadResult.PROVEN -> LinkObjectProof(LinkObjectDecision.PROVEN)
        LocalUploadResult.CONFLICT -> LinkObjectProof(LinkObjectDecision.CONFLICT)
        LocalUploadResult.FAILED -> LinkObjectProof(LinkObjectDecision.UPLOAD_FAILED)
    }
}
