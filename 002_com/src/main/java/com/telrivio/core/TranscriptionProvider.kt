package com.telrivio.core

/**
 * Source-agnostic transcription: raw audio bytes in, a [Transcription] out.
 */
interface TranscriptionProvider {
    /**
     * Transcribe [audioWav] bytes.
     */
    suspend fun transcribe(audioWav: ByteArray, options: TranscriptionOptions): Transcription
}
