/*
 * Runs one streaming speech-recognition session over a SonioxStreamChannel by feeding inputs to a
 * SonioxTransportMachine and carrying out the effects it returns. Channel events and decoded
 * messages are posted to an inbox that one coroutine reads in order. The public suspend methods
 * call ingest directly. Both paths take the same mutex, so the machine applies one input at a
 * time. Audio leaves the PCM ring as little-endian 16-bit payloads, sent by a periodic pump or by
 * a final drain before end-of-stream. A per-input epoch restamps phase timers, and a token-checked
 * EOS watchdog turns a missing finish into an EOS timeout.
 */
package com.telrivio.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every send is capped at sendTimeoutMs. After EOS, the watchdog waits eosWatchdogMs once the
 * queue poll ends, and a value of zero or less disables it. The queue poll itself is capped at
 * eosDrainCapMs.
 */
class JvmSonioxStreamTransport(
    private val scope: CoroutineScope,
    private val channel: SonioxStreamChannel,
    private val ring: SonioxPCMRing,
    private val config: SonioxConfig,
    private val tempKey: String,
    private val callbacks: Callbacks,
    private val pumpIntervalMs: Long = 20L,
    private val sendTimeoutMs: Long = 10_000L,
    private val eosWatchdogMs: Long = 5_000L,
    private val eosDrainCapMs: Long = 15_000L,
) {
    /**
     * Hooks called from execute run while the state mutex is held, so they must not synchronously
     * call ingest-based methods of this transport. streamFinished returns the input to post for a
     * finished frame, or null to post nothing.
     */
    data class Callbacks(
        val frameReceived: (SonioxResultFrame) -> Unit,
        val streamFinished: (SonioxResultFrame?) -> SonioxTransportInput?,
        val resolveCompletion: () -> Unit,
        val claimGroqFallback: (SonioxFailure) -> Unit,
        val retryClaimFallback: (SonioxFailure, Int) -> Unit,
        val deferClaimToRecovery: (SonioxFailure) -> Unit,
        val beginGroqFallback: (SonioxFailure) -> Unit,
        val sealChunkPlan: () -> Unit,
        val deliverResult: (SonioxAcceptedResult) -> Unit,
        // Provider token-error categorization. Defaults to a no-op.
        val providerError: (SonioxProviderErrorType) -> Unit = {},
        // EOS accepted-send anchor. Defaults to a no-op.
        val eosSent: () -> Unit = {},
        // EOS drain observability: bytes still queued at the EOS edge plus
        // wait outcome. When bytes were queued, the first report carries null
        // durationMs/outcome and a second one follows once the wait ends.
        val eosDrain: (queuedKb: Long, durationMs: Long?, outcome: String?) -> Unit = { _, _, _ -> },
        // Send-queue byte depth sampled after each non-empty drain.
        val sendQueueSampled: (Long) -> Unit = {},
    )

    private val machine = SonioxTransportMachine()
    private val mutex = Mutex()
    /**
     * Unlimited capacity means trySend from the non-suspending receiver is never refused for lack
     * of room.
     */
    private val inbox = Channel<Queued>(Channel.UNLIMITED)
    private sealed interface Queued {
        data class Input(val input: SonioxTransportInput) : Queued

        // The token ties an expiry to the watchdog arm that scheduled it.
        data class EosWatchdogExpired(val token: Int) : Queued
    }

    /**
     * Raised on each watchdog arm. An expiry carrying an older token is ignored.
     */
    private var eosWatchdogToken = 0
    /**
     * Raised once per applied input. Phase timers are stamped with it.
     */
    private var epoch = 0
    private var timer: Job? = null
    private var pump: Job? = null
    /**
     * Volatile because the EOS drain coroutine and awaitPeerClose read it outside the mutex.
     */
    @Volatile private var closed = false

    init {
        // The receiver cannot suspend, so every event is either posted or handled as a message
        // that posts its result.
        channel.setReceiver { event ->
            when (event) {
                SonioxStreamChannelEvent.Opened -> post(SonioxTransportInput.ConnectionOpened)
                is SonioxStreamChannelEvent.Message -> processMessage(event.text)
                // A close and a failure both arrive as CONNECTION_DROPPED, even when closeOnce
                // started the close. The machine decides what that means in its current state.
                SonioxStreamChannelEvent.Closed,
                SonioxStreamChannelEvent.Failed -> post(SonioxTransportInput.Failed(SonioxFailure.CONNECTION_DROPPED))
            }
        }
        // A single consumer, so inbox inputs reach the machine in the order they were posted.
        scope.launch {
            for (queued in inbox) {
                when (queued) {
                    is Queued.Input -> ingest(queued.input)
                    is Queued.EosWatchdogExpired -> expireEosWatchdog(queued.token)
                }
            }
        }
    }

    private fun post(input: SonioxTransportInput) {
        inbox.trySend(Queued.Input(input))
    }

    // Suspending variant of post for coroutine callers. The receiver callback
    // cannot suspend and keeps using post.
    internal suspend fun postSuspend(input: SonioxTransportInput) {
        inbox.send(Queued.Input(input))
    }

    suspend fun admit(snapshot: ASRRouteSnapshot) {
        ingest(SonioxTransportInput.AdmissionResolved(SonioxAdmissionOutcome.Soniox(snapshot)))
    }

    suspend fun stop() = ingest(SonioxTransportInput.RecordingStopped)

    suspend fun cancel() = ingest(SonioxTransportInput.UserCancelled)

    // Waits for the peer's close once this transport has closed the channel;
    // returns false right away when it has not.
    suspend fun awaitPeerClose(timeoutMs: Long): Boolean {
        if (!closed) return false
        return channel.awaitPeerClose(timeoutMs)
    }

    suspend fun failed(reason: SonioxFailure) = ingest(SonioxTransportInput.Failed(reason))

    suspend fun fallbackClaimResolved(state: String?) =
        ingest(SonioxTransportInput.FallbackClaimResolved(state))

    suspend fun completionResolved(state: String) =
        ingest(SonioxTransportInput.CompletionResolved(state))

    /**
     * Runs outside the mutex. Admission and overflow are decided by the ring, and drain reports
     * overflow later.
     */
    fun enqueue(frame: SonioxPCMFrame): SonioxPCMRing.Admission = ring.tryEnqueue(frame)

    fun state(): SonioxTransportState = machine.state

    /**
     * A finished frame goes only through streamFinished. frameReceived is called only for frames
     * that are not finished.
     */
    private fun processMessage(text: String) {
        when (val decoded = SonioxProtocol.decode(text)) {
            is SonioxFrame.Result -> {
                val input = if (decoded.frame.finished) {
                    callbacks.streamFinished(decoded.frame)
                } else {
                    callbacks.frameReceived(decoded.frame)
                    SonioxTransportInput.FrameReceived(decoded.frame)
                }
                input?.let(::post)
            }
            is SonioxFrame.Error -> {
                // The provider error type is reported only when present. The stream fails either
                // way.
                decoded.type?.let(callbacks.providerError)
                post(SonioxTransportInput.Failed(SonioxFailure.STREAM_ERROR))
            }
            SonioxFrame.Malformed -> post(SonioxTransportInput.Failed(SonioxFailure.STREAM_ERROR))
        }
    }

    private suspend fun ingest(input: SonioxTransportInput) {
        mutex.withLock {
            applyLocked(input)
        }
    }

    /**
     * Applies only to the latest arm while still open and Draining. For example, if the watchdog
     * was re-armed from token 3 to 4, a late expiry for 3 does nothing.
     */
    private suspend fun expireEosWatchdog(token: Int) {
        mutex.withLock {
            if (
                token == eosWatchdogToken &&
                !closed &&
                machine.state is SonioxTransportState.Draining
            ) {
                applyLocked(SonioxTransportInput.Failed(SonioxFailure.EOS_TIMEOUT))
            }
        }
    }

    /**
     * The epoch is raised before the timer is armed, so the new timer carries this input's stamp.
     * The loop stops at the first rejected effect, and the rest of the list is skipped.
     */
    private suspend fun applyLocked(input: SonioxTransportInput) {
        val effects = machine.apply(input)
        val stamped = ++epoch
        armTimer(stamped)
        for (effect in effects) {
            val accepted = execute(effect)
            if (!accepted || epoch != stamped) return
        }
    }

    /**
     * Returns whether applyLocked may go on to the next effect. Failures are posted back as
     * inputs, not thrown.
     */
    private suspend fun execute(effect: SonioxTransportEffect): Boolean =
        when (effect) {
            is SonioxTransportEffect.OpenConnection -> {
                channel.open()
                true
            }
            SonioxTransportEffect.SendConfig -> {
                boundedSend {
                    // The JSON is built inside the bounded block, so slow serialization also
                    // counts toward the timeout.
                    val payload = config.messageJson(tempKey).toString()
                    channel.sendConfig(payload) == true
                }.also { ok -> if (!ok) failLater(SonioxFailure.CONFIG_REJECTED) }
            }
            SonioxTransportEffect.FlushBacklog -> {
                // The pump starts only after the backlog has gone out in order, so periodic sends
                // never overtake older frames.
                drain().also { ok -> if (ok) startPump() }
            }
            SonioxTransportEffect.SendEos -> {
                // Single-writer: the pump is fully stopped and the ring is
                // drained before EOS goes out.
                joinPump()
                // A failed drain has already posted its failure, and EOS is then never sent.
                if (!drain()) false else boundedSend { channel.sendEOS() == true }.also { ok ->
                    if (ok) {
                        armEosWatchdog() // no finish or error within the bound leads to the timeout path
                        callbacks.eosSent() // accepted-send anchor
                    } else failLater(SonioxFailure.EOS_TIMEOUT)
                }
            }
            SonioxTransportEffect.CloseConnection -> {
                // The pump is joined before closing, so no pump send can run against a closed
                // channel.
                joinPump()
                closeOnce()
                true
            }
            SonioxTransportEffect.SealChunkPlan -> {
                callbacks.sealChunkPlan()
                true
            }
            SonioxTransportEffect.ResolveCompletion -> {
                callbacks.resolveCompletion()
                true
            }
            is SonioxTransportEffect.ClaimGroqFallback -> {
                callbacks.claimGroqFallback(effect.reason)
                true
            }
            is SonioxTransportEffect.RetryClaimFallback -> {
                callbacks.retryClaimFallback(effect.reason, effect.afterMs)
                true
            }
            is SonioxTransportEffect.DeferClaimToDurableRecovery -> {
                callbacks.deferClaimToRecovery(effect.reason)
                true
            }
            is SonioxTransportEffect.BeginGroqFallback -> {
                callbacks.beginGroqFallback(effect.reason)
                true
            }
            is SonioxTransportEffect.DeliverResult -> {
                callbacks.deliverResult(effect.result)
                true
            }
        }

    // Posted rather than applied directly: execute runs within applyLocked
    // while the state mutex is held, so a synchronous re-entry would deadlock.
    private fun failLater(reason: SonioxFailure) = post(SonioxTransportInput.Failed(reason))

    private suspend fun drain(): Boolean {
        // Overflow is checked before draining, so no partial backlog is sent once the ring has
        // dropped audio.
        if (ring.overflowed) {
            failLater(SonioxFailure.BACKPRESSURE_OVERFLOW)
            return false
        }
        val frames = ring.drain()
        for (frame in frames) {
            // Age in seconds, from System.nanoTime, against frame.hostCaptureTimeSeconds. Any frame older than
            // maxLagSeconds stops the whole drain.
            val age = System.nanoTime() / 1_000_000_000.0 - frame.hostCaptureTimeSeconds
            if (age > ring.maxLagSeconds) {
                failLater(SonioxFailure.BACKPRESSURE_LAG)
                return false
            }
            // The buffer is sized by byteCount, and each sample is written as two bytes, low byte
            // first.
            val payload = ByteBuffer.allocate(frame.byteCount)
                .order(ByteOrder.LITTLE_ENDIAN)
                .apply { for (sample in frame.samples16k) putShort(sample) }
                .array()
            // The deadline is the smaller of the send timeout and the frame's remaining lag
            // budget. With maxLagSeconds 2.0 and age 1.5, it is min(10000, 500) = 500 ms. With age
            // 1.9996 the budget truncates to 0 and is raised to 1 ms.
            val deadline = kotlin.math.min(
                sendTimeoutMs,
                ((ring.maxLagSeconds - age) * 1000.0).toLong().coerceAtLeast(1),
            )
            val ok = boundedSend(deadline) { channel.sendPCM(payload) == true }
            if (!ok) {
                failLater(SonioxFailure.STREAM_ERROR)
                return false
            }
        }
        // Backlog gauge, sampled after each non-empty drain.
        if (frames.isNotEmpty()) runCatching { callbacks.sendQueueSampled(channel.queuedBytes()) }
        return true
    }

    private fun startPump() {
        // Does nothing while a pump is running, so repeated flushes never start two writers.
        if (pump?.isActive == true) return
        pump = scope.launch {
            while (isActive) {
                delay(pumpIntervalMs)
                if (!drain()) break // failure already posted via failLater
            }
        }
    }

    /**
     * The field is cleared before cancelling. join then waits for any in-flight drain to end,
     * leaving the caller as the only writer.
     */
    private suspend fun joinPump() {
        val job = pump ?: return
        pump = null
        job.cancel()
        job.join()
    }

    /**
     * A timeout yields null, so both a timeout and a false result map to false. The bound is never
     * below 1 ms.
     */
    private suspend fun boundedSend(
        timeoutMs: Long = sendTimeoutMs,
        operation: suspend () -> Boolean,
    ): Boolean = withTimeoutOrNull(timeoutMs.coerceAtLeast(1)) {
        operation()
    } == true

    private fun armTimer(stamped: Int) {
        // Any previous timer is cancelled on every input. Only Connecting, Configuring and
        // Draining arm a new one.
        timer?.cancel()
        val phase = when (machine.state) {
            is SonioxTransportState.Connecting -> SonioxTimeoutPolicy.Phase.CONNECTING
            is SonioxTransportState.Configuring -> SonioxTimeoutPolicy.Phase.CONFIGURING
            is SonioxTransportState.Draining -> SonioxTimeoutPolicy.Phase.DRAINING
            else -> return
        }
        timer = scope.launch {
            // awaitPhaseTimeout gets the stamp and a reference to epoch, and posts TimerExpired
            // through the inbox rather than under the lock.
            SonioxTimeoutPolicy.awaitPhaseTimeout(phase, stamped, ::epoch) { post(SonioxTransportInput.TimerExpired(it)) }
        }
    }

    /**
     * closeOnce is idempotent. It also cancels the phase timer, so no timeout fires after the
     * close.
     */
    private fun closeOnce() {
        if (closed) return
        closed = true
        timer?.cancel()
        channel.close()
    }

    private fun armEosWatchdog() {
        if (eosWatchdogMs <= 0) return
        val token = ++eosWatchdogToken
        // Sample the unsent backlog at the EOS edge, then poll every 20 ms,
        // bounded by eosDrainCapMs, until the channel's queue empties or the
        // channel closes, and report what is left. Runs off the mutex.
        val queuedAtEos = channel.queuedBytes()
        // When nothing is queued, one report is made and marked empty with zero duration.
        // Otherwise a report with null fields goes out now, and a second follows after the poll.
        if (queuedAtEos > 0L) {
            runCatching { callbacks.eosDrain(queuedAtEos / 1024, null, null) }
        } else {
            runCatching { callbacks.eosDrain(0L, 0L, "empty") }
        }
        scope.launch {
            val t0 = System.nanoTime()
            val capAt = t0 + eosDrainCapMs * 1_000_000L
            var queued = queuedAtEos
            // The poll stops on an empty queue, on close, or at the cap.
            while (queued > 0 && !closed && System.nanoTime() < capAt) {
                delay(20)
                queued = channel.queuedBytes()
            }
            if (queuedAtEos > 0L) {
                val durationMs = (System.nanoTime() - t0) / 1_000_000
                // Closed takes priority over capped, so a close during a non-empty queue is
                // reported as closed.
                val outcome = when {
                    closed -> "closed"
                    queued > 0 -> "capped"
                    else -> "empty"
                }
                DurableDiagnosticsLog.event(
                    "soniox_eos_drain",
                    mapOf(
                        "queued_kb" to queuedAtEos / 1024,
                        "drain_ms" to durationMs,
                        "outcome" to outcome,
                    ),
                )
                runCatching { callbacks.eosDrain(queuedAtEos / 1024, durationMs, outcome) }
            }
            // The watchdog delay starts only after the poll. With default values, expiry can come
            // up to about 15 s plus 5 s after EOS.
            delay(eosWatchdogMs)
            // Goes through the inbox, so expireEosWatchdog runs in order with other inputs and
            // under the mutex.
            inbox.trySend(Queued.EosWatchdogExpired(token))
        }
    }
}
