package com.telrivio.core

/** One lifecycle or message event delivered by a [SonioxStreamChannel]. */
sealed interface SonioxStreamChannelEvent {
    /**
     * Opened, Message, Closed and Failed are the events a receiver must handle.
     */
    data object Opened : SonioxStreamChannelEvent
    data class Message(val text: String) : SonioxStreamChannelEvent
    data object Closed : SonioxStreamChannelEvent
    data object Failed : SonioxStreamChannelEvent
}
