package com.telrivio.core

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

internal object DurableClipIdentity {
    /**
     * True when both records describe the same stored clip. Ids, history ids
     * and storage paths compare case-insensitively; the remaining fields must
     * match exactly, with durations compared through [durationMatches].
     */
    fun matches(existing: DictationClipRecord, exact: DictationClipRecord): Boolean =
        existing.id.lowercase(Locale.ROOT) == exact.id.lowercase(Locale.ROOT) &&
            existing.historyId.lowercase(Locale.ROOT) ==
                exact.historyId.lowercase(Locale.ROOT) &&
            existing.storagePath.lowercase(Locale.ROOT) ==
                exact.storagePath.lowercase(Locale.ROOT) &&
            existing.codec == exact.codec &&
            existing.bitrate == exact.bitrate &&
            existing.bytes == exact.bytes &&
            durationMatches(existing.durationSec, exact.durationSec) &&
            existing.createdAt == exact.createdAt &&
            existing.modifiedAt == exact.modifiedAt

    /**
     * Negative, NaN or infinite durations never match. Values compare at Float precision. For
     * example, exact 1.23456789 becomes 1.2345679f, rounds to 1.23457, and a stored 1.23457
     * matches.
     */
    internal fun durationMatches(existing: Double, exact: Double): Boolean {
        if (!existing.isFinite() || existing < 0.0 || !exact.isFinite() || exact < 0.0) return false
        val exactFloat = exact.toFloat()
        // A finite Double above Float.MAX_VALUE becomes infinite as a Float and is rejected.
        if (!exactFloat.isFinite() || exactFloat < 0f) return false
        val current = existing.toFloat()
        if (current == exactFloat) return true

        // Also accept the exact value rounded to six significant digits.
        val legacySixSignificant = BigDecimal(exactFloat.toString())
            .round(MathContext(6, RoundingMode.HALF_UP))
            .toDouble()
        return existing == legacySixSignificant
    }
}
