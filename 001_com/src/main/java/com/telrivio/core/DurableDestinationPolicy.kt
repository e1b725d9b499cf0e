package com.telrivio.core

/**
 * How a Take may be delivered.
 */
enum class DurableDestinationPolicy {
    /** Deliver to history or copy. */
    HISTORY_OR_COPY,

    /** Return the transcript to a Slate card by stable id. */
    SLATE_BY_STABLE_ID
}
