package com.telrivio.core

/**
 * Optional, log-only sink for Core decisions that have no user-visible effect.
 *
 * Core has zero Android dependencies, so it cannot log directly.
 * The app layer attaches a logger; in core-only use (tests) it stays null and messages are silently dropped.
 */
object BiasLog {
    /** Set by the platform layer; null outside Android. */
    @Volatile var sink: ((String) -> Unit)? = null

    fun log(message: String) {
        // With no sink attached the message is dropped, and the sink runs on the caller's thread.
        sink?.invoke(message)
    }
}
