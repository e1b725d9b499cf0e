package ai.sysalia.windows.billing

import com.telrivio.core.SupabaseSync
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil

/**
 * Pure helpers for the trial nudge / comp window copy. No I/O.
 */
object TrialNudgeCopy {
    /** Nudge when ≤ 3 days remain. */
    const val NUDGE_DAYS = 3

    /** Whole days left, ceiling. 0 = missing/expired. */
    fun daysLeft(iso: String?, nowEpochMs: Long = System.currentTimeMillis()): Int {
        if (iso.isNullOrBlank()) return 0
        // An unparseable timestamp counts as 0, the same as expired or missing.
        val exp = runCatching {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        }.getOrElse { return 0 }
        val ms = exp - nowEpochMs
        if (ms <= 0) return 0
        // Any partial day rounds up. For example, 36 hours is 1.5, which becomes 2, and 1 ms is 1,
        // so 0 means expired.
        return ceil(ms / 86_400_000.0).toInt()
    }

    /**
     * Complimentary Pro = a **Pro plan with an expiry** (a non-blank
     * complimentaryUntil).
     */
    fun onCompWindow(b: SupabaseSync.BillingState): Boolean =
        b.isPro && b.planLabel == "Pro" && !b.complimentaryUntil.isNullOrBlank()

    /**
     * Subtitle for the comp row ("Your free Pro ends Jun 10, 2026 — 12 days
     * left"). Null when there is no end date.
     */
    fun compWindowLine(iso: String?, nowEpochMs: Long = System.currentTimeMillis()): String? {
        val d = formatDay(iso) ?: return null
        val left = daysLeft(iso, nowEpochMs)
        // Once expired (left 0), the countdown tail is dropped and only the end day is shown.
        val tail = if (left > 0) " — ${left} ${dayNoun(left)} left" else ""
        return "Your free Pro ends $d$tail"
    }

    /** True when a light upgrade nudge should show (days 1..[NUDGE_DAYS]). */
    fun shouldNudge(daysLeft: Int): Boolean = daysLeft in 1..NUDGE_DAYS

    /** Banner copy for the trial. */
    fun bannerLine(daysLeft: Int): String =
        "Your Pro trial ends in $daysLeft ${dayNoun(daysLeft)} — keep unlimited dictation."

    /** Human day e.g. "Jun 10, 2026" (UTC). Null for blank/unparseable. */
    fun formatDay(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        val t = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return null
        // The date is always shown in UTC. For example, 23:00 at offset -05:00 is 04:00 UTC, so
        // the next day is shown.
        return t.withOffsetSameInstant(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))
    }

    /**
     * Only exactly 1 is singular; 0 gives "days".
     */
    private fun dayNoun(days: Int): String = if (days == 1) "day" else "days"
}
