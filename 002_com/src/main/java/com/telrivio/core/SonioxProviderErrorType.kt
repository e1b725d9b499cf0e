/*
 * Maps the provider's error_type strings onto a closed set of constants so callers can branch on
 * error kinds. isCapacityExhaustion picks out the types that SonioxProviderDegradation backs off
 * on, and classify converts a raw string.
 */
package com.telrivio.core

/**
 * Closed classification of Soniox `error_type` values. Each constant's raw value is the wire string.
 */
enum class SonioxProviderErrorType(val wire: String) {
    INVALID_REQUEST("invalid_request"),
    MODEL_NOT_AVAILABLE("model_not_available"),
    UNAUTHENTICATED("unauthenticated"),
    TEMP_API_KEY_SESSION_EXPIRED("temp_api_key_session_expired"),
    MAX_DURATION_REACHED("max_duration_reached"),
    ORGANIZATION_BALANCE_EXHAUSTED("organization_balance_exhausted"),
    ORGANIZATION_MONTHLY_BUDGET_EXHAUSTED("organization_monthly_budget_exhausted"),
    PROJECT_MONTHLY_BUDGET_EXHAUSTED("project_monthly_budget_exhausted"),
    REQUEST_TIMEOUT("request_timeout"),
    LIMIT_EXCEEDED("limit_exceeded"),
    INTERNAL_ERROR("internal_error"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    UNKNOWN("unknown");

    /**
     * True for the three balance / budget exhaustion types (organization balance, organization
     * monthly budget, project monthly budget).
     */
    val isCapacityExhaustion: Boolean
        get() = when (this) {
            ORGANIZATION_BALANCE_EXHAUSTED,
            ORGANIZATION_MONTHLY_BUDGET_EXHAUSTED,
            PROJECT_MONTHLY_BUDGET_EXHAUSTED -> true
            else -> false
        }

    companion object {
        /** Classifies a raw `error_type`; null for absent or empty, UNKNOWN for an unrecognized value. */
        fun classify(raw: String?): SonioxProviderErrorType? {
            // Surrounding whitespace is ignored, so " limit_exceeded " still matches
            // LIMIT_EXCEEDED.
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            // Matching is exact and case-sensitive on the trimmed text; for example,
            // "Limit_Exceeded" yields UNKNOWN.
            return entries.find { it.wire == trimmed } ?: UNKNOWN
        }
    }
}
