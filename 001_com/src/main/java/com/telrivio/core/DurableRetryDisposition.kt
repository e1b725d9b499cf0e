package com.telrivio.core

/**
 * Each value names one retry state of a durable take.
 */
enum class DurableRetryDisposition {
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
