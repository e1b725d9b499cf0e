package com.telrivio.core

/**
 * Soniox failure kinds, each with its [wire] string.
 */
enum class SonioxFailure(val wire: String) {
    /**
     * Each wire string is the camelCase form of its constant name; renaming a constant leaves its
     * wire string as it is.
     */
    CONNECT_FAILED("connectFailed"),
    CONFIG_REJECTED("configRejected"),
    STREAM_ERROR("streamError"),
    CONNECTION_DROPPED("connectionDropped"),
    BACKPRESSURE_OVERFLOW("backpressureOverflow"),
    BACKPRESSURE_LAG("backpressureLag"),
    EOS_TIMEOUT("eosTimeout"),
    COMPLETION_UNCONFIRMED("completionUnconfirmed"),
    SAFETY_REJECTED("safetyRejected"),
    ABORTED("aborted"),
    ADMISSION_UNAVAILABLE("admissionUnavailable"),
}
