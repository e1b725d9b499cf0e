/*
 * Holds the timing settings that ListenWatchdog converts to sample counts. Prompt entries are
 * checked in list order, and a later entry is reached only after every earlier one.
 */
package com.telrivio.core

/**
 * Ordered tuning thresholds for the idle prompt/stop and max-session warning/stop marks. Defaults:
 * idle prompts at 30/60/90 s, idle stop at 120 s, session warning at 18 min, session stop at 20 min,
 * 0.3 s speech debounce. No clamping is done here; values are used as given.
 */
data class ListenWatchdogParameters(
    val sampleRate: Int = 16_000,
    val idlePromptSeconds: List<Double> = listOf(30.0, 60.0, 90.0),
    val idleStopSeconds: Double = 120.0,
    val sessionWarnSeconds: Double = 18.0 * 60.0,
    val sessionStopSeconds: Double = 20.0 * 60.0,
    val speechDebounceSeconds: Double = 0.3,
) {
    companion object {
        /**
         * Shared instance used as ListenWatchdog's constructor default.
         */
        val DEFAULT = ListenWatchdogParameters()
    }
}
