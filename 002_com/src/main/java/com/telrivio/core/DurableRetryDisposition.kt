/*
 * Lists the retry states a take can be in; the enum only names them.
 */
package com.telrivio.core

/**
 * A take's retry state.
 */
internal enum class DurableRetryDisposition {
    READY,
    ATTEMPTING,
    WAITING_FOR_AUTH,
    WAITING_FOR_QUOTA,
    RETRYABLE_ERROR,
    PERMANENT_ERROR,
    AUTHORITATIVE_GONE,
    CANCELLED,
    AWAITING_MANUAL_RETRY,
    USER_RETRY_REQUESTED,
}
