/*
 * Enumerates the three causes a manual retry can record; the constants carry no data.
 */
package com.telrivio.core

/**
 * What caused a manual retry.
 */
enum class DurableManualRetryTrigger {
    LOCAL_EXPIRY,
    AUTHORITATIVE_GONE_410,
    NO_SPEECH_REPROCESS,
}
