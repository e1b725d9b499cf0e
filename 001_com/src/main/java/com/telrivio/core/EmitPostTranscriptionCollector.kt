package com.telrivio.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Appends streamed content to the cleaned text and forwards each delta; records usage once enhancement is done.
private class EmitPostTranscriptionCollector(
    private val cleaned: Ref.ObjectRef<String>,
    private val collector: FlowCollector<PipelineEvent>,
    private val usage: Ref.ObjectRef<EnhancementUsage>,
) : FlowCollector<EnhancementEvent> {
    override suspend fun emit(event: EnhancementEvent) {
        // A repeated Done overwrites usage, so only the last one is kept.
        when (event) {
            is EnhancementEvent.Content -> {
                // Appended before emitting, so cleaned already contains each delta the collector
                // receives.
                cleaned.element += event.text
                collector.emit(PipelineEvent.CleanedDelta(event.text))
            }
            is EnhancementEvent.Done -> usage.element = event.usage
        }
    }
}
