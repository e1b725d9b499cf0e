package com.telrivio.core

/**
 * An empty terms list adds no context to the session message.
 */
data class SonioxContext(val terms: List<String>)
