package com.telrivio.core

data class ChunkedTranscriptionResult(
    val rawTranscript: String,
    val chunkCount: Int,
    val droppedChunkCount: Int,
    val detectedLanguage: String? = null,
    val gateNoSpeechChunkCount: Int = 0,
    val filteredNoSpeechChunkCount: Int = 0
) {
    /**
     * True when every drop was a no-speech drop; zero drops also gives true.
     */
    val allDropsResolvedLocally: Boolean
        get() = droppedChunkCount == gateNoSpeechChunkCount + filteredNoSpeechChunkCount
}
