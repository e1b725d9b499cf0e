/*
 * Turns text that Soniox produced locally into the three durable ASR checkpoints, which are the
 * prepared request, the received response and the parsed result. All three share one identity.
 * That identity is built from the take context, the operation kind, an empty upload and fixed
 * metadata, so the raw text never changes it.
 */
package com.telrivio.core

object SonioxDurableWinner {
    private const val ENGINE = "soniox"

    /** Exact local-only operation family; kinds whose base differs do not match. */
    const val BASE_OPERATION_KIND = "soniox-realtime"

    private const val CONTENT_TYPE = "application/x-soniox-winner"

    /**
     * Builds the three durable checkpoints for a local winner. The upload is empty, so no
     * audio bytes are represented.
     */
    fun checkpoints(takeContext: AsrTakeContext, operationKind: String, rawText: String): Checkpoints {
        // Any kind whose base is not exactly "soniox-realtime" throws IllegalArgumentException
        // before anything is built.
        require(AsrOperationKinds.baseOperationKind(operationKind) == BASE_OPERATION_KIND) {
            "Soniox winner requires the exact local-only operation kind"
        }
        val bytes = ByteArray(0)
        // The metadata sets language and prompt to null, temperature to 0.0 and durationMs to 0,
        // keeping the identity's inputs constant for every winner.
        val metadata = DurableAsrRequestMetadata(CONTENT_TYPE, ENGINE, null, null, 0.0, 0, takeContext.localDay)
        val identity = AsrIdentityV1.create(
            takeContext,
            operationKind,
            bytes,
            metadata.contentType,
            metadata.engine,
            metadata.language,
            metadata.prompt,
            metadata.temperature,
            metadata.durationMs,
        )
        // The response and the result carry the same UTF-8 bytes, so an empty transcript yields
        // empty arrays in both.
        val winnerBytes = rawText.toByteArray(Charsets.UTF_8)
        return Checkpoints(
            PreparedDurableAsrRequest(identity, metadata, bytes),
            ReceivedDurableAsrResponse(identity, winnerBytes),
            ParsedDurableAsrResult(identity, winnerBytes),
        )
    }

    /** True only when the base operation kind is exactly [BASE_OPERATION_KIND]. */
    fun isLocalOnlyOperation(operationKind: String): Boolean =
        AsrOperationKinds.baseOperationKind(operationKind) == BASE_OPERATION_KIND

    data class Checkpoints(
        val prepared: PreparedDurableAsrRequest,
        val response: ReceivedDurableAsrResponse,
        val result: ParsedDurableAsrResult,
    )
}
