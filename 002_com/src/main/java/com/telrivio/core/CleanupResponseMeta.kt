/*
 * Turns three response header values into a CleanupResponseMeta. fromHeaders normalizes the effort
 * label and hands the other two headers to parseServerTimingTotal and parseIsolateBoot, and each
 * of these yields null for anything it cannot read.
 */
package com.telrivio.core

import kotlin.math.abs
import kotlin.math.roundToLong

data class CleanupResponseMeta(
    val effort: String? = null,
    val serverTotalMs: Long? = null,
    val bootMs: Long? = null,
    val cold: Boolean? = null,
) {
    companion object {
        const val COLD_ISOLATE_BOOT_THRESHOLD_MS = 1000L
        private val ACCEPTED_EFFORTS = setOf("low", "medium")

        fun fromHeaders(effort: String?, serverTiming: String?, isolateBoot: String?): CleanupResponseMeta? {
            // The result is null only when all three headers are absent; otherwise an object is
            // built even if every field parses to null.
            if (effort == null && serverTiming == null && isolateBoot == null) return null
            val boot = parseIsolateBoot(isolateBoot)
            return CleanupResponseMeta(
                effort = effort?.trim()?.lowercase()?.takeIf { it in ACCEPTED_EFFORTS },
                serverTotalMs = parseServerTimingTotal(serverTiming),
                bootMs = boot.first,
                cold = boot.second,
            )
        }

        fun parseServerTimingTotal(header: String?): Long? {
            if (header == null) return null
            for (metric in header.split(',')) {
                val parts = metric.trim().split(';')
                // Metrics not named total are skipped, and a total metric with no dur parameter
                // falls through to later metrics.
                if (parts.firstOrNull()?.trim() != "total") continue
                for (param in parts.drop(1)) {
                    val kv = param.trim().split('=', limit = 2)
                    if (kv[0].trim() == "dur") {
                        val value = kv.getOrNull(1)?.trim()?.toDoubleOrNull() ?: return null
                        // Rejects NaN, infinities and negatives, because NaN and infinity both
                        // fail the comparison.
                        if (!(abs(value) <= Double.MAX_VALUE && value >= 0.0)) return null
                        // For example, "total;dur=12.6" yields 13.
                        return value.roundToLong()
                    }
                }
            }
            return null
        }

        fun parseIsolateBoot(header: String?): Pair<Long?, Boolean?> {
            val boot = header?.trim()?.toLongOrNull()?.takeIf { it >= 0 } ?: return null to null
            // For example, "250" gives (250, true) and "1500" gives (1500, false); negative or
            // unparsable input gives (null, null).
            return boot to (boot < COLD_ISOLATE_BOOT_THRESHOLD_MS)
        }
    }
}
