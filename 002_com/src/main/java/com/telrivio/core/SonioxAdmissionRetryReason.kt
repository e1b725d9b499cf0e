/*
 * Pairs each retry reason with its fixed wire string.
 */
package com.telrivio.core

enum class SonioxAdmissionRetryReason(
    val wire: String,
) {
    ISSUANCE_WINDOW("issuanceWindow"),
    UNAVAILABLE("unavailable"),
}
