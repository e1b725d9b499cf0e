package com.telrivio.core

/**
 * Seconds are rounded to whole samples. Prompt times are checked in list order.
 */
data class ListenWatchdogParameters(
    val sampleRate: Int = 16_000,
    val idlePromptSeconds: List<Double> = listOf(30.0, 60.0, 90.0),
    val idleStopSeconds: Double = 120.0,
    val sessionWarnSeconds: Double = 18.0 * 60.0,
    val sessionStopSeconds: Double = 20.0 * 60.0,
    val speechDebounceSeconds: Double = 0.3,
) {
    companion object { val DEFAULT = ListenWatchdogParameters() }
}
