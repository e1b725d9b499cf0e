/*
 * Turns a `latency take=` line into a report line by appending the route decision, platform, build
 * and optional clusters in a fixed order: bt, sp, then lv, then sx, oc and dest. The public
 * builders produce cluster strings whose tokens and numbers are normalized to the same grammars
 * that render rechecks. An optional cluster that fails its regex is dropped silently and does not
 * fail the line. Only lv is also subject to the byte limit.
 */
package com.telrivio.core

/**
 * Builds the `previous_latency_report` line from a `latency take=` line,
 * appending only optional groups that match their fixed grammar.
 */
object PrevLatencyReport {
    /**
     * bt_floor_db accepts 0, -1 through -99, or -100, which is the same range btGroup keeps.
     */
    val BT_GROUP = Regex("""bt_source=(recognition|comm|unprocessed|mic|-) bt_reason=(override|no_evidence|device_changed|lease_expired|sticky_loud|-) bt_floor_db=(-|0|-[1-9][0-9]?|-100)""")

    /**
     * The sp_x, sp_k and sp_n trio is optional but must appear together, and sp_n allows 0 to 63.
     */
    val SP_GROUP =
        Regex("""sp_t=[0-7] sp_h=[0-7] sp_l=(-|0|[1-9][0-9]{0,5}) sp_g=(-|0|[1-9][0-9]{0,5}) sp_d=(-|0|[1-9][0-9]{0,5})( sp_x=[0-7] sp_k=(-|0|[1-9][0-9]{0,5}) sp_n=(0|[1-9]|[1-5][0-9]|6[0-3]))?""")

    /** Rendered after sx= and before dest=. */
    val OC_GROUP = Regex("""oc=(10|[0-9])/[0-8]/[01]""")

    val SX_GROUP = Regex(
        "sx=(soniox|no_key|groq_batch|completed|retry_later|" +
            "unavailable|consent|malformed|-)/" +
            "(-|0|[1-9][0-9]{0,5})/(-|0|[1-9][0-9]{0,5})/" +
            "(-|0|[1-9][0-9]{0,5})/(closed|capped|empty|-)",
    )

    /** sx= admission field: `"<adm>/<ms>"`. */
    fun sxAdmission(parsed: SonioxWire.AdmissionParse, ms: Long): String {
        val cls = when (parsed) {
            is SonioxWire.AdmissionParse.Outcome -> when (parsed.outcome) {
                is SonioxAdmissionOutcome.Soniox -> if (parsed.tempKey == null) "no_key" else "soniox"
                is SonioxAdmissionOutcome.GroqBatch -> "groq_batch"
                SonioxAdmissionOutcome.Completed -> "completed"
                is SonioxAdmissionOutcome.RetryLater -> "retry_later"
                is SonioxAdmissionOutcome.Unavailable -> "unavailable"
            }
            SonioxWire.AdmissionParse.ConsentBlocked -> "consent"
            SonioxWire.AdmissionParse.Malformed -> "malformed"
        }
        // Example: Completed with ms 1500 gives completed/1500.
        return cls + "/" + sxInt(ms)
    }

    /** sx= drain field: `"<kb>/<drain_ms>/<outcome>"`. */
    fun sxDrain(queuedKb: Long, drainMs: Long?, outcome: String?): String =
        sxInt(queuedKb) + "/" + (drainMs?.let(::sxInt) ?: "-") + "/" + (outcome ?: "-")

    /** The whole cluster, or null when both parts are missing. */
    fun sxGroup(admission: String?, drain: String?): String? {
        if (admission == null && drain == null) {
            return null
        }
        // A missing part is padded with dashes so the result still has the three numeric fields
        // and closing outcome that SX_GROUP expects. A drain outcome other than closed, capped,
        // empty or - later fails that match.
        return "sx=" + (admission ?: "-/-") + "/" + (drain ?: "-/-/-")
    }

    /**
     * Clamps to at most six digits so the value fits the regex numeric fields; for example,
     * 1234567 becomes 999999 and -5 becomes 0.
     */
    private fun sxInt(v: Long): String = v.coerceIn(0L, 999_999L).toString()

    /** BT capture-source cluster; unknown tokens and out-of-range floors become "-". */
    fun btGroup(sourceActual: String, sourceReason: String, floorDb: Int?): String {
        val src = if (sourceActual in setOf("recognition", "comm", "unprocessed", "mic")) sourceActual else "-"
        val reason =
            if (sourceReason in setOf("override", "no_evidence", "device_changed", "lease_expired", "sticky_loud")) {
                sourceReason
            } else {
                "-"
            }
        // A floor of -120 or 5 renders as -, as does null.
        val floor = floorDb?.takeIf { it in -100..0 }?.toString() ?: "-"
        return "bt_source=$src bt_reason=$reason bt_floor_db=$floor"
    }

    /**
     * Returns the report line, or null when [line] is not a latency line.
     * The `lv=` group is kept only when it matches its fixed grammar and the
     * resulting line stays under [MAX_BYTES].
     */
    fun render(
        line: String,
        decision: SonioxRouteDecision?,
        platform: String,
        build: Int,
        bt: String? = null,
        spec: String? = null,
        dest: TakeDestination? = null,
        oc: String? = null,
        sx: String? = null,
        lv: String? = null,
    ): String? {
        if (!line.startsWith("latency take=")) {
            return null
        }
        // A null decision renders as groq with both reason and config shown as -.
        val route = when (decision) {
            is SonioxRouteDecision.AttemptSoniox -> "decision=attempt reason=- config=${decision.configVersion}"
            is SonioxRouteDecision.GroqOnly -> "decision=groq reason=${decision.reason.wire} config=-"
            null -> "decision=groq reason=- config=-"
        }
        val suffix = bt?.takeIf(BT_GROUP::matches)?.let { " $it" } ?: ""
        val specSuffix = spec?.takeIf(SP_GROUP::matches)?.let { " $it" } ?: ""
        val sxSuffix = sx?.takeIf(SX_GROUP::matches)?.let { " $it" } ?: ""
        val ocSuffix = oc?.takeIf(OC_GROUP::matches)?.let { " $it" } ?: ""
        val destSuffix = dest?.let { " dest=${it.wire}" } ?: ""
        // A negative build renders as 0.
        val withoutLv = "$line $route platform=$platform build=${build.coerceAtLeast(0)}$suffix$specSuffix"
        val tail = "$sxSuffix$ocSuffix$destSuffix"
        val withLv = lv
            ?.takeIf(LV_GROUP::matches)
            ?.let { "$withoutLv $it$tail" }
            ?.takeIf { it.toByteArray(Charsets.UTF_8).size < MAX_BYTES }
        // The fallback without lv is returned whatever its byte length.
        return withLv ?: (withoutLv + tail)
    }

    val LV_GROUP = Regex("""lv=(-|0|[1-9][0-9]{0,5})(/(-|0|[1-9][0-9]{0,5})){5}""")

    /** Byte limit for a line that includes the `lv=` group. */
    const val MAX_BYTES: Int = 640
}
