/*
 * Runs a background loop that keeps taking the growing audio prefix from source, counts speech
 * frames in it, and asks OpeningCheckPolicy whether to wait, finish or dispatch a WAV of part of
 * the prefix through call. Each reading is compared with the one before it from the same revision
 * to form the current confirmation. attachment or close ends the session once: it cancels the job,
 * turns the confirmation into an attachment if asked and reports a telemetry group through
 * onClosed. All shared state is guarded by lock, while call, source and onClosed run outside it.
 */
package com.telrivio.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class OpeningCheckSession(
    private val source: (Int) -> OpeningCheckPrefix?,
    private val call: suspend (ByteArray) -> OpeningCheckCall,
    private val isCurrent: () -> Boolean,
    private val onClosed: (String) -> Unit = {},
    private val pollMs: Long = POLL_MS,
) {
    private val lock = Any()
    private var job: Job? = null
    // Incremented in beginDispatch before call runs, then passed to the policy and the telemetry
    // group.
    private var calls = 0
    private var lastEnd = 0
    // stopped blocks new dispatches but still lets results update the confirmation; closed also
    // makes accept ignore results.
    private var stopped = false
    private var closed = false
    // Set once by the first freeze and returned by every later one, so calling close and then
    // attachment yields null.
    private var frozen: OpeningCheckAttachment? = null
    // The two most recent readings, both from readingsRevision; confirm compares them.
    private var earlier: OpeningCheckReading? = null
    private var latest: OpeningCheckReading? = null
    private var readingsRevision = 0
    private var confirmation = OpeningCheckConfirmation.EMPTY
    // The fields from here on are meter state, reset when the prefix revision changes.
    private var meterRevision = 0
    private var analyzed = 0
    private var frameSum = 0.0
    private var frameCount = 0
    private var speechFrames = 0

    fun start(scope: CoroutineScope) {
        // The job is launched before the lock is taken; if close already ran, it is cancelled here
        // so no loop outlives the session.
        val launched = scope.launch(Dispatchers.Default) { run() }
        synchronized(lock) {
            if (closed) {
                launched.cancel()
            } else {
                job = launched
            }
        }
    }

    fun stopDispatching() = synchronized(lock) { stopped = true }

    fun attachment() = freeze(true)

    fun close() {
        freeze(false)
    }

    val currentConfirmation: OpeningCheckConfirmation
        get() = synchronized(lock) { confirmation }

    val callCount: Int
        get() = synchronized(lock) { calls }

    private fun freeze(attach: Boolean): OpeningCheckAttachment? {
        val group: String
        val toCancel: Job?
        synchronized(lock) {
            // Repeated calls return the first result and never call onClosed twice.
            if (closed) return frozen
            closed = true
            stopped = true
            frozen = if (attach) OpeningCheckPolicy.attachment(confirmation) else null
            group = OpeningCheckPolicy.telemetryGroup(calls, confirmation.words.size, frozen != null)
            toCancel = job
            job = null
        }
        // The cancel and the callback run after the lock is released.
        toCancel?.cancel()
        onClosed(group)
        return frozen
    }

    // Returns true when the loop must end.
    internal fun accept(result: OpeningCheckCall, endSamples: Int, revision: Int): Boolean {
        if (!isCurrent()) {
            stopDispatching()
            return true
        }
        // The reading is built before the lock; for example, 48000 samples at 16000 Hz gives 48000
        // * 1000 / 16000 = 3000 ms.
        val reading = (result as? OpeningCheckCall.Reading)?.let { raw ->
            OpeningCheckReading(
                prefixMs = (endSamples * 1000L / 16000L).toInt(),
                words = OpeningCheckPolicy.normalize(raw.words),
            )
        }
        return synchronized(lock) {
            if (closed) return@synchronized true
            when (result) {
                OpeningCheckCall.Stop -> {
                    stopped = true
                    return@synchronized true
                }
                OpeningCheckCall.NoReading -> Unit
                is OpeningCheckCall.Reading -> {
                    // A new revision drops older readings, so only readings of the same audio are
                    // compared.
                    if (revision != readingsRevision) {
                        earlier = null
                        latest = null
                        readingsRevision = revision
                        confirmation = OpeningCheckConfirmation.EMPTY
                    }
                    earlier = latest
                    latest = checkNotNull(reading)
                    val prior = earlier
                    // The first reading after a reset, or a null from confirm, leaves the
                    // confirmation empty.
                    confirmation = when {
                        prior != null -> OpeningCheckPolicy.confirm(prior, latest!!) ?: OpeningCheckConfirmation.EMPTY
                        else -> OpeningCheckConfirmation.EMPTY
                    }
                }
            }
            // false keeps the loop running, including after NoReading.
            false
        }
    }

    // Rechecked under the lock because close may happen while the WAV is being encoded; on success
    // it records the call and its end sample.
    internal fun beginDispatch(endSamples: Int): Boolean = synchronized(lock) {
        if (closed || stopped) {
            false
        } else {
            calls += 1
            lastEnd = endSamples
            true
        }
    }

    internal fun decide(prefix: OpeningCheckPrefix): OpeningCheckPolicy.Decision? {
        // The meter runs before the lock is taken; a null result means the loop stops.
        meter(prefix)
        return synchronized(lock) {
            if (closed || stopped) null else OpeningCheckPolicy.next(
                prefix.totalSamples,
                speechFrames,
                calls,
                lastEnd,
                confirmation.words.size,
            )
        }
    }

    private suspend fun run() {
        while (true) {
            // Each pass checks for cancellation, so a cancel from freeze ends the loop.
            currentCoroutineContext().ensureActive()
            if (!isCurrent()) {
                stopDispatching()
                return
            }
            // Asks for at most 128000 samples, which is 8 seconds at 16000 Hz; a null prefix ends
            // the loop.
            val prefix = source(128000) ?: return
            val decision = decide(prefix) ?: return
            when (decision) {
                OpeningCheckPolicy.Decision.Done -> {
                    stopDispatching()
                    return
                }
                // Sleeps for pollMs, then polls the prefix again.
                OpeningCheckPolicy.Decision.Wait -> delay(pollMs)
                is OpeningCheckPolicy.Decision.Dispatch -> {
                    val wav = WavEncoder.encode(
                        flatten(prefix.blocks, decision.endSamples),
                        16000,
                    )
                    if (!beginDispatch(decision.endSamples)) return
                    val result = call(wav)
                    // prefix.revision lets accept tell whether the audio changed since the
                    // previous reading.
                    if (accept(result, decision.endSamples, prefix.revision)) return
                }
            }
        }
    }

    // Counts speech frames of 320 samples incrementally; an unfinished frame carries over into the next block,
    // and all counters reset when the prefix revision changes.
    private fun meter(prefix: OpeningCheckPrefix) {
        if (prefix.revision != meterRevision) {
            meterRevision = prefix.revision
            analyzed = 0
            frameSum = 0.0
            frameCount = 0
            speechFrames = 0
        }
        // Only the first 128000 samples are metered, matching the cap passed to source.
        val target = minOf(prefix.totalSamples, 128000)
        if (analyzed >= target) return
        var offset = 0
        for (block in prefix.blocks) {
            val blockEnd = offset + block.size
            if (blockEnd > analyzed) {
                // Example: analyzed 500, block at offset 320 with size 400, target 1000 gives i
                // from 180 until 400, so the samples covered are 500 to 719.
                for (i in maxOf(0, analyzed - offset) until minOf(block.size, target - offset)) {
                    val value = block[i].toDouble()
                    frameSum += value * value
                    frameCount += 1
                    // Each full 320-sample frame is 20 ms at 16000 Hz and is judged by its sum of
                    // squares and sample count.
                    if (frameCount == 320) {
                        if (OpeningCheckPolicy.isSpeechFrame(frameSum, frameCount)) {
                            speechFrames += 1
                        }
                        frameSum = 0.0
                        frameCount = 0
                    }
                }
                // analyzed advances only through this block, so a later call resumes where this
                // one stopped.
                analyzed = offset + minOf(block.size, target - offset)
            }
            offset = blockEnd
            if (offset >= target) break
        }
    }

    private fun flatten(blocks: List<FloatArray>, samples: Int): FloatArray {
        // If the blocks hold fewer than samples, the rest of the array stays zero.
        val out = FloatArray(samples)
        var offset = 0
        for (block in blocks) {
            if (offset >= samples) break
            val n = minOf(block.size, samples - offset)
            block.copyInto(out, offset, 0, n)
            offset += n
        }
        return out
    }

    companion object {
        const val POLL_MS = 100L
    }
}
