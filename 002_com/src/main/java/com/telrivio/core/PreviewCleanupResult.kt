package com.telrivio.core

/**
 * Outcome of a preview cleanup request.
 */
sealed class PreviewCleanupResult {
    /** Cleanup succeeded with [text]. */
    data class Cleaned(val text: String) : PreviewCleanupResult()

    /** No cleanup could be produced. */
    object Unavailable : PreviewCleanupResult()

    /** The cleanup request was rate-limited. */
    object RateLimited : PreviewCleanupResult()
}
