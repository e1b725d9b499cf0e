package ai.sysalia.windows.dictation

import com.telrivio.core.DictationResult

/** UI-facing lifecycle state of a single recording. */
sealed interface DictationState {
    /**
     * Idle, Recording and Transcribing carry no data, so each is a single instance and compares by
     * identity.
     */
    data object Idle : DictationState
    data object Recording : DictationState
    data object Transcribing : DictationState
    /**
     * Unlike Done, this holds only a plain transcript string, not a full DictationResult.
     */
    data class Cleaning(val transcript: String) : DictationState
    data class Done(val result: DictationResult) : DictationState
    data class Failed(val message: String) : DictationState

    /** The transcript was captured onto the Slate instead of being injected. */
    data class CapturedToSlate(val result: DictationResult) : DictationState

    /** The dictation quota was reached. [resetsAt] is the quota's reset moment. */
    data class QuotaReached(val resetsAt: String) : DictationState
}
