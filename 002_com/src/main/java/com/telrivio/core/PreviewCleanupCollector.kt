/*
 * Collects streamed cleanup text into a buffer the caller owns, emitting nothing downstream.
 */
package com.telrivio.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reassembles streamed enhancement content into one [StringBuilder];
 * events other than [EnhancementEvent.Content] are ignored.
 */
internal class PreviewCleanupCollector(
    private val cleaned: StringBuilder,
) : FlowCollector<EnhancementEvent> {
    override suspend fun emit(value: EnhancementEvent) {
        // Done events and their usage and meta are dropped here.
        if (value is EnhancementEvent.Content) {
            cleaned.append(value.text)
        }
    }
}
