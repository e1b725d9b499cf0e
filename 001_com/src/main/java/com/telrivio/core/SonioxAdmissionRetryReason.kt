package com.telrivio.core

/** Why the admission verdict defers a retry. Each entry has its own wire value. */
enum class SonioxAdmissionRetryReason(
    val wire: String,
) {
    /** The issuance window has not passed yet. */
    ISSUANCE_WINDOW("issuanceWindow"),

    /** The engine is currently unavailable. */
    UNAVAILABLE("unavailable"),
}
