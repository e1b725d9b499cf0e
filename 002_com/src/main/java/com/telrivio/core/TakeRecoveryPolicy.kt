/*
 * Declares the two recovery policies a take can carry, with no attached behaviour.
 */
package com.telrivio.core

enum class TakeRecoveryPolicy {
    HISTORY_OR_COPY,

    LIVE_SINK_ONLY,
}
