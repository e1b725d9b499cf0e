package com.telrivio.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

/**
 * Hedged race: launch primary leg at t=0; if no outcome by
 * [BackendProvider.HedgePolicy.jitteredDeadlineMs], admit a single backup only
 * when no leg has won or failed yet. A primary failure before the deadline
 * closes immediately with the original error rather than masking it as
 * [BackendProvider.LostHedgeRace].
 */
internal suspend fun ProducerScope<EnhancementEvent>.hedgedEvents(
    policy: BackendProvider.HedgePolicy,
    makeLeg: () -> Flow<EnhancementEvent>,
) {
    // Legs are 1 (primary) and 2 (backup); 0 means no leg has claimed the race yet.
    val winner = AtomicInteger(0)
    val failures = AtomicInteger(0)
    val legsStarted = AtomicInteger(0)
    val firstError = AtomicReference<Throwable?>(null)
    val firstOutcome = CompletableDeferred<Unit>()
    val winnerLeg = CompletableDeferred<Int>()

    // Runs one leg of the race; 1 is the primary, 2 the backup.
    suspend fun pump(leg: Int) {
        // Claims the race for this leg if no leg holds it yet, else reports whether this leg already does.
        fun mine(): Boolean =
            if (winner.compareAndSet(0, leg)) {
                winnerLeg.complete(leg)
                true
            } else {
                winner.get() == leg
            }

        try {
            val flow = makeLeg()
            flow.collect { ev ->
                if (mine()) {
                    firstOutcome.complete(Unit)
                    send(ev)
                }
            }
            // A leg whose flow ends without emitting still claims the race here and closes
            // normally.
            if (mine()) {
                firstOutcome.complete(Unit)
                close()
            }
        } catch (e: BackendProvider.LostHedgeRace) {
            // cooperative loser — ignore
        } catch (e: CancellationException) {
            // Rethrown so a loser cancelled below is never counted as a failure.
            throw e
        } catch (e: Throwable) {
            firstOutcome.complete(Unit)
            if (winner.get() == leg) {
                close(e)
            } else {
                // close the channel only when every
                // launched leg has failed. A pre-deadline primary failure
                // returns here before any backup exists, so its error is
                // preserved instead of becoming LostHedgeRace.
                firstError.compareAndSet(null, e)
                // Close only while no leg has won and every started leg has failed. With a backup
                // running, a primary failure gives 1 < 2 and waits for the backup.
                if (winner.get() == 0 && failures.incrementAndGet() >= legsStarted.get()) {
                    close(firstError.get())
                }
            }
        }
    }

    // Counted before launch, so a primary that fails at once sees failures 1 >= legsStarted 1 and
    // closes with its own error.
    legsStarted.incrementAndGet()
    val primaryJob = launch {
        pump(1)
    }

    val deadlineMs = policy.jitteredDeadlineMs()
    val raceWonBeforeDeadline = withTimeoutOrNull(deadlineMs) {
        firstOutcome.await()
        true
    } ?: false

    var backupJob: Job? = null
    if (!raceWonBeforeDeadline) {
        // Covers an outcome that lands just after the timeout fired.
        if (winner.get() != 0 || failures.get() != 0) {
            // a leg has already won or failed; no backup
        } else if (policy.admitHedge()) {
            legsStarted.incrementAndGet()
            backupJob = launch {
                pump(2)
            }
        }
    }

    if (backupJob != null) {
        // Cancels whichever leg did not claim the race once a winner exists.
        launch {
            val wonLeg = winnerLeg.await()
            val loser = if (wonLeg == 1) backupJob else primaryJob
            loser?.cancelAndJoin()
        }
    }
}
