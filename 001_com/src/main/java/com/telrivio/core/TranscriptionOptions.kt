package com.telrivio.core

/**
 * Defaults select the GROQ engine, English, and temperature zero.
 */
data class TranscriptionOptions(
    val prompt: String? = null,
    val language: String? = "en",
    val temperature: Double = 0.0,
    val engine: TranscriptionEngine = TranscriptionEngine.GROQ,
    val takeContext: AsrTakeContext? = null,
    val operationKind: String? = null,
    val timingTrace: TakeTimingTrace? = null,
    val durableCheckpointSink: DurableAsrCheckpointSink? = null,
    val durableChunkRange: DurableChunkRange? = null,
    val durablePromptTerms: List<String> = emptyList(),
    val durableReplayRequest: PreparedDurableAsrRequest? = null,
    val durableExpectedIdentity: AsrRequestIdentity? = null
) {
    init {
        DurablePromptTerms.requireValid(durablePromptTerms)
        // Prompt terms are allowed only with a take context; setting them without one throws
        // IllegalArgumentException during construction.
        require(takeContext != null || durablePromptTerms.isEmpty()) {
            "prompt-term metadata is durability-only"
        }
    }
}
