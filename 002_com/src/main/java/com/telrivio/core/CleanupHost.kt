/*
 * Picks where transcript cleanup runs by mapping wire strings and routing hints to a host.
 * SUPABASE is the result whenever the input is missing, unknown or stale.
 */
package com.telrivio.core

/**
 * Where cleanup runs for a dictation, selected by the routing hint.
 * The default is [SUPABASE].
 *
 * The wire value is the string form used to identify the host.
 */
enum class CleanupHost(val wire: String) {
    SUPABASE("supabase"),
    EDGE("edge");

    companion object {
        /**
         * Matches by equality with each wire value, so only a String that is exactly equal hits:
         * "edge" gives EDGE, while "EDGE", 1 or null give SUPABASE.
         */
        fun fromWire(value: Any?): CleanupHost =
            value?.let { raw -> entries.firstOrNull { it.wire == raw } } ?: SUPABASE

        /**
         * The effective host for this dictation given the hint we received, or
         * [SUPABASE] when there is no hint or it has expired.
         */
        fun resolve(hint: SonioxRoutingHint?, nowEpochMs: Long = System.currentTimeMillis()): CleanupHost =
            hint?.takeIf { it.isFresh(nowEpochMs) }?.cleanupHost ?: SUPABASE

        /** Endpoint for the edge cleanup target. */
        const val EDGE_ENDPOINT = "https://cleanup.dictation.example/api/enhance"

        /** Opening-check endpoint on the edge host. */
        const val OPENING_CHECK_ENDPOINT = "https://cleanup.dictation.example/api/opening-check"
    }
}
