package ai.sysalia.windows.dictation

import ai.sysalia.windows.audio.WavStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictationResult
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.EnhancementProvider
import com.telrivio.core.FormattingMode
import com.telrivio.core.PipelineEvent
import com.telrivio.core.TranscriptionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Re-runs a stored utterance's WAV through the pipeline with the current mode and dictionary.
 * A diff is surfaced only when the cleaned text actually changed.
 *
 * [applyResult] persists the fresh result and returns the PREVIOUS cleaned text (or null), so
 * this tracker never reaches into the history store directly.
 */
class HistoryReprocessor(
    private val transcriber: TranscriptionProvider,
    private val enhancer: EnhancementProvider,
    private val dictionary: () -> DictionarySnapshot,
    private val mode: () -> FormattingMode,
    private val wavStore: WavStore,
    private val applyResult: (id: String, result: DictationResult) -> String?,
    private val scope: CoroutineScope = MainScope(),
) {
    var reprocessingId: String? by mutableStateOf(null)
        private set

    /** id → pre-reprocess cleaned text, for entries that just became a visible diff. */
    var diffs: Map<String, String> by mutableStateOf(emptyMap())
        private set

    fun canReprocess(id: String): Boolean = wavStore.exists(id)

    fun reprocess(id: String) {
        // Only one re-run at a time; a call made while one is running is dropped, not queued.
        if (reprocessingId != null) return
        val wav = wavStore.read(id) ?: return
        // Set before launching, so calls made before the coroutine starts are already rejected.
        reprocessingId = id
        scope.launch {
            try {
                var newResult: DictationResult? = null
                DictationPipeline(transcriber, enhancer)
                    .run(wav, dictionary(), "", mode())
                    .collect { if (it is PipelineEvent.Completed) newResult = it.result }
                newResult?.let { result ->
                    val previous = applyResult(id, result)
                    // Surrounding whitespace is ignored, and a null previous text never produces a
                    // diff.
                    if (previous != null && previous.trim() != result.cleanedText.trim()) {
                        // Replacing the map lets the state observe the change; a repeat re-run of
                        // the same id overwrites its earlier entry.
                        diffs = diffs + (id to previous)
                    }
                }
            } catch (_: Throwable) {
                // A failed re-run is ignored.
            } finally {
                // Cleared even on failure, so later re-runs are not blocked.
                reprocessingId = null
            }
        }
    }

    fun dismissDiff(id: String) {
        diffs = diffs - id
    }
}
