package com.telrivio.core

import kotlin.math.max

/**
 * Soniox stop deadline.
 *
 * The provider's [maxSessionDuration] less a margin, but never before the watchdog stop.
 */
object SonioxSessionDeadline {
    const val WATCHDOG_STOP_SECONDS = 1200.0
    const val PROVIDER_MARGIN_SECONDS = 30.0

    fun deadlineSeconds(maxSessionDuration: Double): Double {
        // A non-positive value falls back to 1290 s. That gives 1260; 1200 would give max(1170,
        // 1201) = 1201.
        val provider = if (maxSessionDuration > 0) maxSessionDuration else 1290.0
        return max(
            provider - PROVIDER_MARGIN_SECONDS,
            WATCHDOG_STOP_SECONDS + 1.0,
        )
    }
}
