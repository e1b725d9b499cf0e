package com.telrivio.core

import kotlin.math.roundToInt

/** Queued live listener watchdog. Sustained speech clears the idle prompt countdown; session alarms are input-independent. The same input always yields the same ordered events. */
class ListenWatchdog(parameters: ListenWatchdogParameters = ListenWatchdogParameters.DEFAULT) {
    /**
     * Seconds become sample counts. At 16 kHz the 30 s prompt is 480,000 samples and the 0.3 s
     * debounce is 4,800.
     */
    private val promptThresholds = parameters.idlePromptSeconds
        .map { (it * parameters.sampleRate).roundToInt() }
    private val idleStopThreshold = (parameters.idleStopSeconds * parameters.sampleRate).roundToInt()
    private val sessionWarnThreshold = (parameters.sessionWarnSeconds * parameters.sampleRate).roundToInt()
    private val sessionStopThreshold = (parameters.sessionStopSeconds * parameters.sampleRate).roundToInt()
    private val speechDebounceThreshold = (parameters.speechDebounceSeconds * parameters.sampleRate).roundToInt()

    private var silentSamples = 0
    private var sessionSamples = 0
    private var speechSamples = 0
    private var promptLevel = 0
    private var warned = false
    private var terminal = false

    fun onBuffer(isSpeech: Boolean, sampleCount: Int): List<ListenWatchdogEvent> {
        // After a stop event, every later buffer yields nothing. Empty or negative counts change
        // no counter.
        if (terminal || sampleCount <= 0) return emptyList()
        val sessionSamplesBefore = sessionSamples
        sessionSamples += sampleCount
        // Each entry: offset into the buffer, tie-break priority (session 0, idle 1), event.
        val due = mutableListOf<Triple<Int, Int, ListenWatchdogEvent>>()
        if (isSpeech) {
            val speechSamplesBefore = speechSamples
            speechSamples += sampleCount
            if (speechSamples >= speechDebounceThreshold) {
                // Session alarms are input-independent; speech clears only the prompt countdown.
                if (promptLevel > 0) { due += Triple(maxOf(0, speechDebounceThreshold - speechSamplesBefore), 1, ListenWatchdogEvent.IdleCleared) }
                silentSamples = 0; promptLevel = 0
            } else {
                // Speech shorter than the debounce still counts toward idle silence.
                silentSamples += sampleCount
            }
        } else {
            // Any silent buffer restarts the speech run, so only unbroken speech clears prompts.
            speechSamples = 0
            val silentSamplesBefore = silentSamples
            silentSamples += sampleCount
            // One long buffer can cross several prompt levels. Each level fires once until speech
            // resets it.
            while (promptLevel < promptThresholds.size && silentSamples >= promptThresholds[promptLevel]) {
                // The offset is the sample in this buffer where the threshold is crossed.
                due += Triple(promptThresholds[promptLevel] - silentSamplesBefore, 1, ListenWatchdogEvent.IdlePrompt(promptLevel + 1))
                promptLevel += 1
            }
            if (silentSamples >= idleStopThreshold) due += Triple(idleStopThreshold - silentSamplesBefore, 1, ListenWatchdogEvent.IdleStop)
        }
        if (!warned && sessionSamples >= sessionWarnThreshold) {
            warned = true
            due += Triple(sessionWarnThreshold - sessionSamplesBefore, 0, ListenWatchdogEvent.SessionWarning)
        }
        if (sessionSamples >= sessionStopThreshold) {
            due += Triple(sessionStopThreshold - sessionSamplesBefore, 0, ListenWatchdogEvent.SessionStop)
        }
        // At equal offsets, session events sort before idle events.
        due.sortWith(compareBy({ it.first }, { it.second }))
        val events = mutableListOf<ListenWatchdogEvent>()
        for ((_, _, event) in due) {
            events += event
            // Events after the first stop in this buffer are dropped.
            if (event == ListenWatchdogEvent.IdleStop || event == ListenWatchdogEvent.SessionStop) { terminal = true; break }
        }
        return events
    }
}
