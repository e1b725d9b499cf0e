package ai.sysalia.windows.durability

import com.telrivio.core.DictationResult
import com.telrivio.core.PipelineEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes outcomes into refs the caller reads once collection ends.
 */
private class WindowsDurableRetryRunnerRecoverCollector(
    private val completed: Ref.ObjectRef<DictationResult?>,
    private val noSpeech: Ref.BooleanRef,
    private val queuedForRetry: Ref.BooleanRef,
) : FlowCollector<PipelineEvent> {
    override suspend fun emit(value: PipelineEvent) {
        // A later Completed overwrites an earlier result; flags stay true once set; other events
        // are ignored.
        when (value) {
            is PipelineEvent.Completed -> completed.element = value.result
            PipelineEvent.NoSpeech -> noSpeech.element = true
            is PipelineEvent.QueuedForRetry -> queuedForRetry.element = true
            else -> Unit
        }
    }
}
