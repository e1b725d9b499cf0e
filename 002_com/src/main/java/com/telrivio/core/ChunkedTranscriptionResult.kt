/*
 * Holds the result of a chunked transcription run: the joined raw text plus chunk and drop counts,
 * with the drops split by local no-speech cause.
 */
package com.telrivio.core

/**
 * Example: 5 dropped with 3 gated and 2 filtered makes allDropsResolvedLocally true, while 5
 * dropped with 3 gated and 1 filtered makes it false.
 */
data class ChunkedTranscriptionResult(
    val rawTranscript: String,
    val chunkCount: Int,
    val droppedChunkCount: Int,
    val detectedLanguage: String? = null,
    /** Chunks dropped client-side by the pre-upload gate because no speech
     *  was detected. Defaults to 0 for callers that don't have gate data. */
    val gateNoSpeechChunkCount: Int = 0,
    /** Chunks dropped because they carried no recognized words. */
    val filteredNoSpeechChunkCount: Int = 0,
) {
    /** True only when every dropped chunk is accounted for by the gate or
     *  the no-speech filter; any other drop (error, timeout) makes this false. */
    val allDropsResolvedLocally: Boolean
        get() = droppedChunkCount == gateNoSpeechChunkCount + filteredNoSpeechChunkCount
}
