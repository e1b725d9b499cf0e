/*
 * Turns checkpoint state, server claim answers and sidecar texts into recovery actions, as pure
 * functions over strings and booleans. Each decision step maps its inputs to one enum constant,
 * and preClaim, claimResolution and completeFirstResolution all default to a claim or PARK for any
 * string they do not recognise. deliveryText picks which sidecar text to hand back, and checks it
 * against a server value using fingerprint, a 64-bit FNV-1a hash rendered as hex.
 */
package com.telrivio.core

/**
 * Pure decisions for recovering an interrupted Soniox request from its
 * checkpoint. No Context, player, controller, or network dependency.
 */
object SonioxRecoveryGate {

    /**
     * Result of preClaim; each constant carries a lowercase wire string.
     */
    enum class Decision(val wire: String) {
        REPLAY("replay"),
        CLAIM_FIRST("claim_first"),
        PARK("park"),
    }

    /**
     * Result of claimResolution and completeFirstResolution.
     */
    enum class Resolution(val wire: String) {
        REPLAY("replay"),
        DELIVER_SIDECAR("deliver_sidecar"),
        RE_RESOLVE_THEN_DELIVER("re_resolve_then_deliver"),
        PARK("park"),
    }

    enum class AttemptedPath(val wire: String) {
        COMPLETE_FIRST("complete_first"),
        CLAIM_FIRST("claim_first"),
    }

    /**
     * File names of the two sidecar texts; CONTEXTUAL is the value deliveryText compares
     * checkpointSidecar against.
     */
    object SidecarName {
        const val FLOOR = "final_text.txt"
        const val CONTEXTUAL = "contextual_text.txt"
    }

    /**
     * Checkpoint preflight, before any claim. Without a terminal state an
     * unattempted request replays and an attempted one claims first.
     */
    fun preClaim(
        attempted: Boolean,
        terminal: String?,
        corrupt: Boolean,
    ): Decision {
        // A corrupt checkpoint always goes through the claim.
        if (corrupt) return Decision.CLAIM_FIRST
        // Example: attempted=false, terminal=null, corrupt=false gives REPLAY; the same with
        // attempted=true gives CLAIM_FIRST.
        if (terminal == null) {
            return if (attempted) Decision.CLAIM_FIRST else Decision.REPLAY
        }
        // Terminal strings match exactly and case-sensitively; any terminal not listed falls to
        // CLAIM_FIRST.
        return when (terminal) {
            "userCancelled" -> Decision.PARK
            "routedToGroqBatch" -> Decision.REPLAY
            "fellBackToGroq" -> Decision.REPLAY
            else -> Decision.CLAIM_FIRST
        }
    }

    /**
     * Decide delivery from the regenerate-claim answer and whether a sidecar
     * is present.
     */
    fun claimResolution(answer: String?, hasSidecar: Boolean): Resolution = when (answer) {
        "completed" -> if (hasSidecar) Resolution.DELIVER_SIDECAR else Resolution.PARK
        "soniox_result_pending" ->
            if (hasSidecar) Resolution.RE_RESOLVE_THEN_DELIVER else Resolution.PARK
        "missing" -> Resolution.REPLAY
        "groq_fallback_claimed" -> Resolution.REPLAY
        else -> Resolution.PARK
    }

    /**
     * Only the floor sidecar counts here; a contextual sidecar alone still yields CLAIM_FIRST.
     */
    fun attemptedPath(hasFloorSidecar: Boolean): AttemptedPath =
        if (hasFloorSidecar) AttemptedPath.COMPLETE_FIRST else AttemptedPath.CLAIM_FIRST

    /**
     * Only `completed` delivers; `missing`/`groq_fallback_claimed` replay;
     * every other answer parks.
     */
    fun completeFirstResolution(answer: String?): Resolution = when (answer) {
        "completed" -> Resolution.DELIVER_SIDECAR
        "missing" -> Resolution.REPLAY
        "groq_fallback_claimed" -> Resolution.REPLAY
        else -> Resolution.PARK
    }

    /**
     * With a server fingerprint, the contextual sidecar wins if it matches,
     * then the floor; no match ⇒ null. Without a fingerprint, trust the
     * checkpoint's own delivered pointer, otherwise prefer the floor.
     */
    fun deliveryText(
        floor: String?,
        contextual: String?,
        serverFingerprint: String?,
        checkpointSidecar: String?,
    ): String? {
        // Both texts are hashed and compared with the server value; when both match, the
        // contextual text wins.
        if (serverFingerprint != null) {
            val cMatch = contextual != null && fingerprint(contextual) == serverFingerprint
            val fMatch = floor != null && fingerprint(floor) == serverFingerprint
            if (cMatch) return contextual
            if (fMatch) return floor
            return null // modified
        }
        // The checkpoint pointer counts only when it names the contextual sidecar and that text
        // exists; any other pointer value falls through to the floor.
        if (checkpointSidecar == SidecarName.CONTEXTUAL && contextual != null) {
            return contextual
        }
        // Returns null only when both texts are absent; for example, floor null and contextual
        // "hi" gives "hi" whatever the pointer says.
        return floor ?: contextual
    }

    /**
     * The language a recovered request carries: a server detection wins;
     * otherwise a single selected language; otherwise "en".
     */
    fun effectiveLanguage(detected: String?, selected: List<String>): String =
        detected ?: if (selected.size == 1) selected[0] else "en"

    // FNV-1a 64

    fun fingerprint(text: String): String {
        var hash = -0x340d631b7bdddcdbL // 14695981039346656037
        val prime = 0x100000001b3L
        for (b in text.toByteArray(Charsets.UTF_8)) {
            // Each byte is masked to 0..255, so bytes with the high bit set do not sign-extend
            // into the upper bits before the xor.
            hash = hash xor (b.toLong() and 0xffL)
            // Long multiplication wraps on overflow, so this keeps the product modulo 2^64.
            hash *= prime
        }
        // toULong reads the bits as unsigned, so the hex has no minus sign; padStart makes every
        // result exactly 16 digits, so equal strings mean equal hashes.
        return hash.toULong().toString(16).padStart(16, '0')
    }
}
