/*
 * Bundles the settings for one transcription request, defaulting to the GROQ engine, "en" language
 * and zero temperature, plus optional durable-recovery context. The init block checks the prompt
 * terms, so a bad combination fails when the options are built.
 */
package com.telrivio.core

/** Per-request transcription options. */
data class TranscriptionOptions(
    /** Optional prompt text for the engine. */
    val prompt: String? = null,
    /** Language code; defaults to "en". */
    val language: String? = "en",
    val temperature: Double = 0.0,
    /** Which engine to route to. */
    val engine: TranscriptionEngine = TranscriptionEngine.GROQ,
    /** Durable-attempt context for the take, or null. */
    val takeContext: AsrTakeContext? = null,
    val operationKind: String? = null,
    /** Phase timing sink for the take; null disables. */
    val timingTrace: TakeTimingTrace? = null,
    /** Chunk checkpoint hook for durably captured takes, or null. */
    val durableCheckpointSink: DurableAsrCheckpointSink? = null,
    /** Durable-recovery identity for one chunk, or null. */
    val durableChunkRange: DurableChunkRange? = null,
    /** Prompt-term snapshot for the request; only allowed together with [takeContext]. */
    val durablePromptTerms: List<String> = emptyList(),
    val durableReplayRequest: PreparedDurableAsrRequest? = null,
    val durableExpectedIdentity: AsrRequestIdentity? = null,
    /** Optional take id, or null. */
    val takeId: String? = null,
) {
    init {
        DurablePromptTerms.requireValid(durablePromptTerms)
        // Prompt terms need a take context. A non-empty list with a null takeContext throws
        // IllegalArgumentException, while an empty list passes whether takeContext is set or not.
        require(takeContext != null || durablePromptTerms.isEmpty()) {
            "prompt-term metadata is durability-only"
        }
    }
}
