/*
 * Wraps a flow collector so the caller can tell afterwards whether at least one enhancement event
 * was emitted.
 */
package com.telrivio.core

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Records that an event was produced before forwarding it downstream.
private class EnhanceCollector(
    private val produced: Ref.BooleanRef,
    private val downstream: FlowCollector<EnhancementEvent>,
) : FlowCollector<EnhancementEvent> {
    override suspend fun emit(value: EnhancementEvent) {
        // Set before forwarding, so the flag stays true even if downstream emission throws.
        produced.element = true
        downstream.emit(value)
    }
}
