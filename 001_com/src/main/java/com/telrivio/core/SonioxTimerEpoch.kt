package com.telrivio.core

/** Counter for discarding timer messages stamped with a superseded epoch. */
data class SonioxTimerEpoch(var current: Int = 0) {
    /** Advance and return the new current epoch. */
    fun advance(): Int {
        // Advancing invalidates every timer stamped earlier, and isCurrent then rejects them.
        current += 1
        return current
    }

    /** A timer message is current iff it carries the live epoch. */
    fun isCurrent(stamped: Int): Boolean = stamped == current
}
