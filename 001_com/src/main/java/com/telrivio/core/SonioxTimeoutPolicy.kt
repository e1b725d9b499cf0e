package com.telrivio.core

import kotlinx.coroutines.delay

/** Fixed per-phase timeouts for a Soniox stream. */
object SonioxTimeoutPolicy {
    enum class Phase {
        ADMISSION,
        CONNECTING,
        CONFIGURING,
        DRAINING,
    }

    /** Timeout in seconds for the given phase. */
    fun seconds(phase: Phase): Double = when (phase) {
        Phase.ADMISSION -> ADMISSION_SECONDS
        Phase.CONNECTING -> CONNECT_SECONDS
        Phase.CONFIGURING -> CONFIG_ACCEPT_SECONDS
        Phase.DRAINING -> EOS_FINISHED_SECONDS
    }

    /**
     * Waits out [phase]'s timeout, then calls [onExpire] with [stamp] if [epoch] still reads
     * [stamp], i.e. no later input re-armed the timer meanwhile.
     */
    suspend fun awaitPhaseTimeout(phase: Phase, stamp: Int, epoch: () -> Int, onExpire: (Int) -> Unit) {
        delay((seconds(phase) * 1000.0).toLong())
        if (epoch() == stamp) onExpire(stamp)
    }

    const val ADMISSION_SECONDS = 5.0
    const val CONNECT_SECONDS = 3.0

    /**
     * Combined budget for admission plus connecting: 5.0 + 3.0 = 8.0, so each phase can use its
     * full timeout.
     */
    const val ADMISSION_CONNECT_BUDGET_SECONDS = 8.0

    const val CONFIG_ACCEPT_SECONDS = 10.0
    const val EOS_FINISHED_SECONDS = 15.0
}
