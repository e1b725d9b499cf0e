package com.telrivio.core

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

private class PumpCollector<T>(
    private val firstOutcome: CompletableDeferred<Unit>,
    private val channelScope: ProducerScope<EnhancementEvent>,
    private val winner: AtomicInteger,
    private val leg: Int,
    private val winnerLeg: CompletableDeferred<Int>,
) : FlowCollector<EnhancementEvent> {
    override suspend fun emit(event: EnhancementEvent) {
        if (!mine(winner, leg, winnerLeg)) {
            throw BackendProvider.LostHedgeRace()
        }
        // The first event from the owning leg settles the outcome; later complete calls have no
        // effect.
        firstOutcome.complete(Unit)
        try {
            channelScope.send(event)
        } catch (e: Throwable) {
            // Any send failure, including a closed channel or cancellation, is reported as a lost
            // race.
            throw BackendProvider.LostHedgeRace()
        }
    }
}
