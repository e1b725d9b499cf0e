package com.telrivio.core

data class DurableTakeOwner(
    val userId: String,
    val sessionGeneration: Long,
) {
    /**
     * Blank user ids and negative generations are rejected at construction; zero is allowed.
     */
    init {
        require(userId.isNotBlank())
        require(sessionGeneration >= 0)
    }
}
