package com.telrivio.core

/**
 * Builds the durable request, response and result checkpoints for a Soniox
 * winner text. The request carries an empty upload and the winner text is
 * stored as UTF-8 bytes.
 */
object SonioxDurableWinner {
    const val BASE_OPERATION_KIND = "soniox-realtime"
    private const val ENGINE = "soniox"
    private const val CONTENT_TYPE = "application/x-soniox-winner"

    /**
     * Only the base kind is compared, so any operation kind whose base is soniox-realtime
     * qualifies.
     */
    fun isLocalOnlyOperation(operationKind: String): Boolean =
        AsrOperationKinds.baseOperationKind(operationKind) == BASE_OPERATION_KIND

    /** Prepared request, received response and parsed result for one winner text. */
    data class Checkpoints(
        val prepared: PreparedDurableAsrRequest,
        val response: ReceivedDurableAsrResponse,
        val result: ParsedDurableAsrResult,
    )

    fun checkpoints(takeContext: AsrTakeContext, operationKind: String, rawText: String): Checkpoints {
        /**
         * Any other kind fails here with IllegalArgumentException before checkpoints are built.
         */
        require(isLocalOnlyOperation(operationKind)) { "Soniox winner requires the exact local-only operation kind" }
        /**
         * The identity comes from this empty audio and the fixed metadata, so it never depends on
         * rawText.
         */
        val audio = ByteArray(0)
        val metadata = DurableAsrRequestMetadata(
            contentType = CONTENT_TYPE, engine = ENGINE, language = null, prompt = null, temperature = 0.0,
            durationMs = 0L, localDay = takeContext.localDay,
        )
        val identity = AsrIdentityV1.create(
            takeContext, operationKind, audio,
            metadata.contentType, metadata.engine, metadata.language, metadata.prompt, metadata.temperature,
            metadata.durationMs,
        )
        /**
         * Response and result hold the same UTF-8 bytes; empty text gives an empty array.
         */
        val stamped = rawText.toByteArray(Charsets.UTF_8)
        return Checkpoints(
            prepared = PreparedDurableAsrRequest(identity, metadata, audio),
            response = ReceivedDurableAsrResponse(identity, stamped),
            result = ParsedDurableAsrResult(identity, stamped),
        )
    }
}
