/*
 * Defines the closed set of results ListenWatchdog returns; IdlePrompt.level is the 1-based prompt
 * threshold index.
 */
package com.telrivio.core

/** Events emitted by [ListenWatchdog]. */
sealed class ListenWatchdogEvent {
    data class IdlePrompt(val level: Int) : ListenWatchdogEvent()
    data object IdleCleared : ListenWatchdogEvent()
    data object IdleStop : ListenWatchdogEvent()
    data object SessionWarning : ListenWatchdogEvent()
    data object SessionStop : ListenWatchdogEvent()
}
