/*
 * Computes the session deadline in seconds as a pure, stateless function of the advertised cap.
 * This lets callers recompute it for each session without keeping any state.
 */
package com.telrivio.core

/**
 * Derives the Soniox session deadline from the provider-advertised `max_session_duration`:
 * [PROVIDER_MARGIN_SECONDS] before that cap, but never earlier than one second after
 * [WATCHDOG_STOP_SECONDS]. A non-positive `max_session_duration` falls back to a 1290 s cap.
 */
object SonioxSessionDeadline {
    /** Seconds the deadline is set before the provider's session cap. */
    const val PROVIDER_MARGIN_SECONDS: Double = 30.0

    /** The watchdog stop, in seconds. */
    const val WATCHDOG_STOP_SECONDS: Double = 20.0 * 60.0

    fun deadlineSeconds(maxSessionDuration: Double): Double {
        val providerCap = if (maxSessionDuration > 0) maxSessionDuration else 21.5 * 60.0
        // A 1290 s cap gives max(1260, 1201) = 1260, while a 600 s cap gives max(570, 1201) =
        // 1201, the floor.
        return maxOf(providerCap - PROVIDER_MARGIN_SECONDS, WATCHDOG_STOP_SECONDS + 1.0)
    }
}
