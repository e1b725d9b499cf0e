package com.telrivio.core

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the first outcome is known, then reports true.
 */
private class OutcomeBeforeDeadline(
    private val firstOutcome: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke(): Boolean {
        // Only ever returns true; otherwise it stays suspended or throws.
        firstOutcome.await()
        return true
    }
}
