package com.telrivio.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Cancels the leg that did not win once the winner is known.
 */
private class HedgeCancelOthers(
    private val winnerLeg: CompletableDeferred<Int>,
    private val job1: Job,
    private val job2: Ref.ObjectRef<Job>,
) {
    suspend operator fun invoke() {
        when (winnerLeg.await()) {
            // job2 is read through a Ref only after a winner exists, so it may be assigned later.
            1 -> job2.element.cancel()
            2 -> job1.cancel()
            else -> Unit
        }
    }
}
