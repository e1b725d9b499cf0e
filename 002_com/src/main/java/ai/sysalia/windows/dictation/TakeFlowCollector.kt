/*
 * Flow collector for one take's pipeline events. Every emitted event goes to the orchestrator's
 * onEvent together with the take state captured at construction: generation, routing flags, note,
 * audio, frozen destination, insertion lease, owner, durable take, evidence id and latency
 * tracker.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.TextInserter

import com.telrivio.core.DestinationContext
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.PipelineEvent

import kotlinx.coroutines.flow.FlowCollector

internal class TakeFlowCollector(
    private val orchestrator: DictationOrchestrator,
    private val gen: Int,
    private val toSlate: Boolean,
    private val toCommand: Boolean,
    private val note: String?,
    private val wav: ByteArray,
    private val frozenContext: DestinationContext?,
    private val lease: TextInserter.InsertionLease?,
    private val takeOwner: DurableTakeOwner?,
    private val durableTake: WindowsDurabilityCoordinator.LiveTake?,
    private val evidenceTakeId: String,
    private val latency: DictationOrchestrator.TakeLatency,
) : FlowCollector<PipelineEvent> {
    override suspend fun emit(value: PipelineEvent) {
        // emit does not return until onEvent has returned, so events are handled one at a time in
        // flow order.
        orchestrator.onEvent(gen, toSlate, toCommand, note, wav, frozenContext, lease, takeOwner, durableTake, evidenceTakeId, latency, value)
    }
}
