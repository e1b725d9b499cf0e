/*
 * Single-method contract whose callers collect the returned Flow for enhancement events.
 */
package com.telrivio.core

import kotlinx.coroutines.flow.Flow

/** Streams the enhancement of a request as [EnhancementEvent]s. */
interface EnhancementProvider {
    fun enhance(request: EnhancementRequest): Flow<EnhancementEvent>
}
