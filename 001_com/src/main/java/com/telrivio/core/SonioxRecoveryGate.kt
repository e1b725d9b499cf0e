package com.telrivio.core

/**
 * Pure decision seams of Soniox recovery.
 */
object SonioxRecoveryGate {

    enum class Decision(val wire: String) {
        REPLAY("replay"), CLAIM_FIRST("claim_first"), PARK("park")
    }

    fun preClaim(attempted: Boolean, terminal: String?, corrupt: Boolean): Decision =
        when {
            // Corruption overrides any recorded terminal state.
            corrupt -> Decision.CLAIM_FIRST
            // With no terminal state, a recording that was attempted claims first, and one that
            // was never attempted replays.
            terminal == null -> if (attempted) Decision.CLAIM_FIRST else Decision.REPLAY
            terminal == "fellBackToGroq" -> Decision.REPLAY
            terminal == "routedToGroqBatch" -> Decision.REPLAY
            // Any terminal value not listed here falls to CLAIM_FIRST.
            terminal == "userCancelled" -> Decision.PARK
            else -> Decision.CLAIM_FIRST
        }

    /** How a Soniox-attempted recovery resumes once the server has answered. */
    enum class Resolution(val wire: String) {
        REPLAY("replay"),
        DELIVER_SIDECAR("deliver_sidecar"),
        RE_RESOLVE_THEN_DELIVER("re_resolve_then_deliver"),
        PARK("park"),
    }

    /**
     * A null or unrecognised answer parks. A completed or pending answer without a sidecar also
     * parks.
     */
    fun claimResolution(answer: String?, hasSidecar: Boolean): Resolution =
        when (answer) {
            "completed" -> if (hasSidecar) Resolution.DELIVER_SIDECAR else Resolution.PARK
            "soniox_result_pending" ->
                if (hasSidecar) Resolution.RE_RESOLVE_THEN_DELIVER else Resolution.PARK
            "missing" -> Resolution.REPLAY
            "groq_fallback_claimed" -> Resolution.REPLAY
            else -> Resolution.PARK
        }

    enum class AttemptedPath(val wire: String) {
        /** A floor sidecar was saved before the crash. */
        COMPLETE_FIRST("complete_first"),
        /** No floor sidecar. */
        CLAIM_FIRST("claim_first");
    }

    fun attemptedPath(hasFloorSidecar: Boolean): AttemptedPath =
        if (hasFloorSidecar) AttemptedPath.COMPLETE_FIRST else AttemptedPath.CLAIM_FIRST

    /** completeFirst's projection onto claimFirst's resolution contract. */
    fun completeFirstResolution(answer: String?): Resolution =
        when (answer) {
            "completed" -> Resolution.DELIVER_SIDECAR
            "missing" -> Resolution.REPLAY
            "groq_fallback_claimed" -> Resolution.REPLAY
            else -> Resolution.PARK
        }

    /** The delivery-text selector. With a server fingerprint: the contextual
     * sidecar (if present) must match it, then the final sidecar; otherwise
     * nothing. Without one: the contextual sidecar if the checkpoint names it
     * and it is present, else final, else contextual. */
    fun deliveryText(
        floor: String?,
        contextual: String?,
        serverFingerprint: String?,
        checkpointSidecar: String?,
    ): String? {
        if (serverFingerprint != null) {
            // The contextual sidecar is preferred. Whichever text is returned must hash to the
            // server fingerprint.
            if (contextual != null && fingerprint(contextual) == serverFingerprint) {
                return contextual
            }
            if (floor != null && fingerprint(floor) == serverFingerprint) {
                return floor
            }
            // When a fingerprint is given and neither sidecar matches, no text is delivered, even
            // if sidecars exist.
            return null
        }
        if (checkpointSidecar == SidecarName.CONTEXTUAL && contextual != null) {
            return contextual
        }
        return floor ?: contextual
    }

    /** Caption language: the detected one wins, then a single selected
     * language, else English. */
    fun effectiveLanguage(detected: String?, selected: List<String>): String =
        detected ?: if (selected.size == 1) selected[0] else "en"

    fun fingerprint(text: String): String {
        // FNV-1a 64-bit over UTF-8 bytes — deterministic, dependency-free.
        var hash = -0x340d631b7bdddcdbL // 14695981039346656037
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF treats UTF-8 bytes of 0x80 and above as unsigned.
            hash = hash xor (byte.toLong() and 0xFF)
            // Long multiplication wraps modulo 2^64, which is the arithmetic FNV-1a needs.
            hash *= 0x100000001b3L // 1099511628211
        }
        // The value is printed unsigned and padded, so the result is always 16 lowercase hex
        // digits.
        return hash.toULong().toString(16).padStart(16, '0')
    }

    object SidecarName {
        const val FLOOR = "final_text.txt"
        const val CONTEXTUAL = "contextual_text.txt"
    }
}
