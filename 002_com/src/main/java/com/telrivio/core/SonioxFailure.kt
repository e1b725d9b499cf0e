/*
 * Lists the ways a Soniox take can fail. Each constant carries the camelCase string used on the
 * wire in place of its Kotlin name.
 */
package com.telrivio.core

/** Soniox failure kinds with their wire strings. */
enum class SonioxFailure(val wire: String) {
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
