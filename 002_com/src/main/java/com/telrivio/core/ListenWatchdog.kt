/*
 * Turns a stream of processed audio buffers into idle and session-length events. The RMS overload
 * classifies each buffer as speech or silence against a trailing noise floor, then hands off to
 * the boolean overload. That overload advances the sample counters and collects every threshold
 * crossed inside the buffer, with its offset, returning them in order. Instances are stateful and
 * single-use: after a stop event is returned, every later call returns an empty list.
 */
package com.telrivio.core

import kotlin.collections.ArrayDeque
import kotlin.comparisons.compareBy
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * I/O-free, caller-clocked event evaluator. Events fire purely off accumulated processed-audio
 * sample counts (exact multiples of `1 / sampleRate` seconds), never wall clock, so a caller that
 * stops calling [onBuffer] stops all time-based progress. Thresholds are computed once, from the
 * [ListenWatchdogParameters] the caller passes in, by rounding each `seconds * sampleRate` product
 * to the nearest whole sample.
 *
 * Silence classification uses a self-calibrating floor: speech iff `rms >= ABSOLUTE_SPEECH_RMS`, OR
 * `rms >= RELATIVE_MIN_RMS && rms >= RELATIVE_FACTOR * floorEstimate`, where `floorEstimate` is the
 * 10th-percentile RMS of a trailing sample-window (last `sampleRate * 10` samples by absolute
 * stream position of this watchdog's own processed-buffer stream, not wall clock).
 */
class ListenWatchdog(parameters: ListenWatchdogParameters = ListenWatchdogParameters.DEFAULT) {

    // Thresholds in samples (an idle stop or session stop sets `terminal`).
    private val promptThresholds: List<Int> =
        parameters.idlePromptSeconds.map { (it * parameters.sampleRate).roundToInt() }
    /**
     * At the default 16000 Hz, 120 s rounds to 1920000 samples and the 0.3 s debounce rounds to
     * 4800.
     */
    private val idleStopThreshold: Int = (parameters.idleStopSeconds * parameters.sampleRate).roundToInt()
    private val sessionWarnThreshold: Int = (parameters.sessionWarnSeconds * parameters.sampleRate).roundToInt()
    private val sessionStopThreshold: Int = (parameters.sessionStopSeconds * parameters.sampleRate).roundToInt()
    private val speechDebounceThreshold: Int =
        (parameters.speechDebounceSeconds * parameters.sampleRate).roundToInt()

    // The trailing RMS window used by the relative speech classifier (10 s of the processed-buffer
    // stream), trimmed by absolute stream position.
    private val floorWindow: Int = parameters.sampleRate * 10
    /**
     * One buffer's level and length, with end as its absolute stream position just after the
     * buffer, so trimming works by position rather than by count.
     */
    private class Reading(val rms: Float, val samples: Int, val end: Int)
    private val readings = ArrayDeque<Reading>()

    /**
     * sessionSamples only grows and is the stream position that Reading.end refers to;
     * silentSamples, speechSamples and promptLevel make up the idle cycle.
     */
    private var silentSamples = 0
    private var sessionSamples = 0
    private var speechSamples = 0
    /**
     * Number of prompts already emitted, and so the index of the next prompt threshold to check.
     */
    private var promptLevel = 0
    private var warned = false
    /**
     * Once set, both overloads return empty lists.
     */
    private var terminal = false

    /**
     * Classifies one processed buffer's [rms] (via the self-calibrating floor) and feeds it through
     * the state machine. A zero-length buffer, or any buffer once the session has already
     * terminated, contributes nothing; a non-finite or non-positive [rms] is treated as 0.
     */
    fun onBuffer(rms: Float, sampleCount: Int): List<ListenWatchdogEvent> {
        if (terminal || sampleCount <= 0) return emptyList()
        val sanitized = if (rms.isFinite() && rms > 0f) rms else 0f

        // sessionSamples has not been advanced yet; the core overload adds sampleCount, so end
        // equals the position after this buffer.
        val end = sessionSamples + sampleCount
        val windowStart = end - floorWindow
        // A reading only partly inside the window is kept whole, so covered samples can slightly
        // exceed floorWindow.
        readings.removeAll { it.end <= windowStart }
        readings.addLast(Reading(sanitized, sampleCount, end))

        // 10th percentile by sample coverage: order the window's readings by level and take the
        // lowest-level reading at which 10% of the window's samples are covered.
        val byLevel = readings.sortedBy { it.rms }
        val total = byLevel.sumOf { it.samples }
        // The loop always overwrites this, because the just-added reading makes total positive and
        // the last step gives seen == total.
        var floorEstimate = sanitized
        var seen = 0
        for (reading in byLevel) {
            seen += reading.samples
            // With 100 readings of 1600 samples each (total 160000), the 10th-lowest level is
            // chosen, since 16000 * 10 >= 160000.
            if (seen * 10 >= total) { floorEstimate = reading.rms; break }
        }

        // With a floor of 0.001, rms 0.005 counts as speech (>= 0.003 and >= 0.004), while rms
        // 0.002 fails RELATIVE_MIN_RMS.
        val isSpeech = sanitized >= ABSOLUTE_SPEECH_RMS ||
            (sanitized >= RELATIVE_MIN_RMS && sanitized >= RELATIVE_FACTOR * floorEstimate)
        return onBuffer(isSpeech, sampleCount)
    }

    // ─── Threshold-crossing core ───
    fun onBuffer(isSpeech: Boolean, sampleCount: Int): List<ListenWatchdogEvent> {
        if (terminal || sampleCount <= 0) return emptyList()
        val sessionBefore = sessionSamples
        sessionSamples += sampleCount
        val due = mutableListOf<Triple<Int, Int, ListenWatchdogEvent>>() // (samplesIntoBatch, priority, event); priority 0 = session marks, 1 = idle signals

        if (isSpeech) {
            val speechBefore = speechSamples
            speechSamples += sampleCount
            // Once the debounce is reached, IdleCleared is queued only if a prompt was issued, at
            // the offset where the debounce threshold was met.
            if (speechSamples >= speechDebounceThreshold) {
                if (promptLevel > 0) {
                    due.add(
                        Triple(
                            max(0, speechDebounceThreshold - speechBefore),
                            1,
                            ListenWatchdogEvent.IdleCleared,
                        )
                    )
                }
                silentSamples = 0
                promptLevel = 0
            } else {
                // Speech shorter than the debounce still advances the silence count, so brief
                // bursts do not reset idle timing.
                silentSamples += sampleCount
            }
        } else {
            speechSamples = 0
            val silentBefore = silentSamples
            silentSamples += sampleCount
            // One long buffer can cross several prompt thresholds, and each gets its own offset;
            // with silentBefore 479000 at 16000 Hz, IdlePrompt(1) lands at offset 1000.
            while (promptLevel < promptThresholds.size && silentSamples >= promptThresholds[promptLevel]) {
                due.add(
                    Triple(
                        promptThresholds[promptLevel] - silentBefore,
                        1,
                        ListenWatchdogEvent.IdlePrompt(promptLevel + 1),
                    )
                )
                promptLevel++
            }
            if (silentSamples >= idleStopThreshold) {
                due.add(Triple(idleStopThreshold - silentBefore, 1, ListenWatchdogEvent.IdleStop))
            }
        }

        // warned keeps SessionWarning to a single emission.
        if (!warned && sessionSamples >= sessionWarnThreshold) {
            warned = true
            due.add(Triple(sessionWarnThreshold - sessionBefore, 0, ListenWatchdogEvent.SessionWarning))
        }
        if (sessionSamples >= sessionStopThreshold) {
            due.add(Triple(sessionStopThreshold - sessionBefore, 0, ListenWatchdogEvent.SessionStop))
        }

        // Orders events by offset within this buffer; at equal offsets, session marks (priority 0)
        // come before idle signals.
        due.sortWith(compareBy({ it.first }, { it.second }))
        val events = ArrayList<ListenWatchdogEvent>(due.size)
        for ((_, _, event) in due) {
            events.add(event)
            // The first stop ends the batch: events with later offsets are dropped, and terminal
            // blocks all further calls.
            if (event == ListenWatchdogEvent.IdleStop || event == ListenWatchdogEvent.SessionStop) {
                terminal = true
                break
            }
        }
        return events
    }

    companion object {
        // Speech classifier levels.
        const val ABSOLUTE_SPEECH_RMS = 0.012f
        const val RELATIVE_MIN_RMS = 0.003f
        const val RELATIVE_FACTOR = 4.0f
    }
}
