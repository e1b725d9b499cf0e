package com.telrivio.core

/**
 * Reordering these constants changes their ordinal values and natural comparison order.
 */
enum class DurableManualRetryTrigger {
    LOCAL_EXPIRY,
    AUTHORITATIVE_GONE_410,
    NO_SPEECH_REPROCESS,
}
