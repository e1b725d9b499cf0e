package ai.sysalia.windows.dictation

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.TextInserter

import com.telrivio.core.DestinationContext
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.PipelineEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Binds one take's settings so every pipeline event reaches onEvent with the same generation,
 * destination, lease and durable take.
 */
internal class DictationEventCollector(
    private val orchestrator: DictationOrchestrator,
    private val gen: Int,
    private val toSlate: Boolean,
    private val toCommand: Boolean,
    private val note: String?,
    private val wav: ByteArray,
    private val frozenContext: DestinationContext,
    private val lease: TextInserter.InsertionLease,
    private val takeOwner: DurableTakeOwner?,
    private val durableTake: WindowsDurabilityCoordinator.LiveTake?,
) : FlowCollector<PipelineEvent> {
    /**
     * Each event is forwarded as it arrives; nothing is buffered or dropped here.
     */
    override suspend fun emit(value: PipelineEvent) = orchestrator.onEvent(
        gen, toSlate, toCommand, note, wav, frozenContext, lease,
        takeOwner, durableTake, value,
    )
}
