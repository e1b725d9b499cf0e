package com.telrivio.core

/**
 * Two separate no-speech outcomes, each counted separately in ChunkedTranscriptionResult.
 */
enum class ChunkResolution {
    COMPLETED,
    GATE_NO_SPEECH,
    FILTERED_NO_SPEECH
}
