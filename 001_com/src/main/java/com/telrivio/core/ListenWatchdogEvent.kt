package com.telrivio.core

/**
 * IdleStop and SessionStop end the watchdog. Prompt levels start at 1.
 */
sealed class ListenWatchdogEvent {
    data class IdlePrompt(val level: Int) : ListenWatchdogEvent()
    data object IdleCleared : ListenWatchdogEvent()
    data object SessionWarning : ListenWatchdogEvent()
    data object IdleStop : ListenWatchdogEvent()
    data object SessionStop : ListenWatchdogEvent()
}
