package com.telrivio.core

/** Live updates published by the dictation pipeline while one recording is processed. */
sealed class PipelineEvent {
    data class Partial(val text: String) : PipelineEvent()

    data class FinalTranscript(val text: String) : PipelineEvent()

    /**
     * Carries no data, so one shared instance serves every emission, as with NoSpeech.
     */
    object CleaningStarted : PipelineEvent()

    data class CleanedDelta(val text: String) : PipelineEvent()

    data class Completed(val result: DictationResult) : PipelineEvent()

    data class Failed(val message: String) : PipelineEvent()

    data class OfflineFallback(val text: String) : PipelineEvent()

    data class QueuedForRetry(val completedChunks: Int, val totalChunks: Int) : PipelineEvent()

    object NoSpeech : PipelineEvent()
}
