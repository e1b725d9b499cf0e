/*
 * Turns an enhancement stream into pipeline events and writes the results into Ref holders that
 * the caller reads once collection ends.
 */
package com.telrivio.core

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Appends each [EnhancementEvent.Content] chunk to the shared cleaned
 * text and forwards it downstream as a [PipelineEvent.CleanedDelta].
 * On [EnhancementEvent.Done], records the reported usage and meta.
 */
internal class EmitPostTranscriptionCollector(
    private val cleaned: Ref.ObjectRef<String>,
    private val collector: FlowCollector<PipelineEvent>,
    private val usage: Ref.ObjectRef<EnhancementUsage?>,
    private val meta: Ref.ObjectRef<CleanupResponseMeta?>,
) : FlowCollector<EnhancementEvent> {
    override suspend fun emit(value: EnhancementEvent) {
        when (value) {
            is EnhancementEvent.Content -> {
                // The text is extended before the delta is emitted, so any downstream code that
                // reads cleaned already sees this chunk.
                cleaned.element = cleaned.element + value.text
                collector.emit(PipelineEvent.CleanedDelta(value.text))
            }
            is EnhancementEvent.Done -> {
                // A later Done overwrites an earlier one; with no Done, both refs keep the
                // caller's initial values.
                usage.element = value.usage
                meta.element = value.meta
            }
        }
    }
}
