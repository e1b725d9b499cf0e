package com.telrivio.core

/** Skip reasons with their wire strings. */
enum class SkipReason(val wire: String) {
    /**
     * Changing a wire string changes the serialized value, not just the label.
     */
    NO_HINT("noHint"),
    EXPIRED("expired"),
    DISABLED("disabled"),
    ACCOUNT_MISMATCH("accountMismatch"),
    INELIGIBLE_TAKE_CLASS("ineligibleTakeClass"),
    PROVIDER_DEGRADED("providerDegraded"),
    ;

    /** A missing, expired or other-account hint is stale: a fresh one may route the next take. */
    val warrantsHintRefresh: Boolean
        get() = this == NO_HINT || this == EXPIRED || this == ACCOUNT_MISMATCH
}
