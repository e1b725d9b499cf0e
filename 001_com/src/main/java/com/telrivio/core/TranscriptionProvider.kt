package com.telrivio.core

interface TranscriptionProvider {
    /**
     * Suspends until a result exists; audio arrives as one complete WAV byte array.
     */
    suspend fun transcribe(audioWav: ByteArray, options: TranscriptionOptions): Transcription
}
