package com.telrivio.core

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

private class HedgedSecondLeg(
    private val makeLeg: () -> Flow<EnhancementEvent>,
    private val firstOutcome: CompletableDeferred<Unit>,
    private val channelScope: ProducerScope<EnhancementEvent>,
    private val winner: AtomicInteger,
    private val firstError: AtomicReference<Throwable?>,
    private val failures: AtomicInteger,
    private val legsStarted: AtomicInteger,
    private val winnerLeg: CompletableDeferred<Int>,
) {
    /**
     * Shares all state with the first leg; only the leg number differs, which identifies this leg
     * to the winner check and deferred.
     */
    suspend operator fun invoke() = pump(
        makeLeg, firstOutcome, channelScope, winner, firstError, failures,
        legsStarted, winnerLeg, leg = 2,
    )
}
