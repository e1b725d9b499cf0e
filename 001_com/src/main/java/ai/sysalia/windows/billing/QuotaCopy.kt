package ai.sysalia.windows.billing

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Pure helpers for the free-tier quota notifications and subscription copy — no Compose or
 * Swing, so they can be unit tested directly.
 *
 * Words-only (limits are per-week) and all user-visible strings use US locale.
 */
object QuotaCopy {
    /** Title of the out-of-words dialog. */
    const val OUT_OF_WORDS_TITLE = "You're out of free words this week"

    /** Show the proactive near-cap hint once usage reaches this fraction of the weekly cap. */
    const val NEAR_CAP_FRACTION = 0.90f

    /** Short upsell line, with the reset day when [resetsAt] parses. */
    fun upsell(resetsAt: String): String {
        // An unparsable resetsAt drops the suffix, giving "Free weekly limit reached. Upgrade at
        // dictation.example".
        val day = resetDay(resetsAt)?.let { " — resets $it" } ?: ""
        return "Free weekly limit reached$day. Upgrade at dictation.example"
    }

    /** The free cap reached or exceeded. A non-positive [weeklyLimit] means "no cap known". */
    fun limitReached(
        wordsThisWeek: Int,
        weeklyLimit: Int,
    ): Boolean = weeklyLimit > 0 && wordsThisWeek >= weeklyLimit

    /** Whether a NEW recording must be blocked at the cap. Pro is never blocked — it has no cap. */
    fun isBlocked(
        isPro: Boolean,
        wordsThisWeek: Int,
        weeklyLimit: Int,
    ): Boolean = !isPro && limitReached(wordsThisWeek, weeklyLimit)

    /** The recording-start chokepoint: block a new recording only when not currently recording. */
    fun shouldBlockStart(
        isPro: Boolean,
        wordsThisWeek: Int,
        weeklyLimit: Int,
        isRecording: Boolean,
    ): Boolean = !isRecording && isBlocked(isPro, wordsThisWeek, weeklyLimit)

    /** "9,607 of 10,000 words this week". */
    fun weeklyUsageLine(
        wordsThisWeek: Int,
        weeklyLimit: Int,
    ): String = "${group(wordsThisWeek)} of ${group(weeklyLimit)} words this week"

    /** Inline banner shown when out of free words. */
    fun outOfWordsBanner(
        weeklyLimit: Int,
        resetsAt: String,
    ): String {
        // With no cap known, this drops the "used all" sentence rather than printing "all 0".
        val used = if (weeklyLimit > 0) "You've used all ${group(weeklyLimit)}. " else ""
        val resetDay = QuotaCopy.resetDay(resetsAt)
        val reset =
            if (resetDay != null) {
                "It resets $resetDay — upgrade at dictation.example."
            } else {
                "Upgrade at dictation.example."
            }
        // With a 10,000 cap: "You've used all 10,000. It resets Mon, Jun 1 — upgrade at
        // dictation.example."
        return used + reset
    }

    /** Whether usage has crossed [NEAR_CAP_FRACTION] but not yet the cap. */
    fun nearCap(
        wordsThisWeek: Int,
        weeklyLimit: Int,
    ): Boolean =
        !limitReached(wordsThisWeek, weeklyLimit) &&
            fractionUsed(wordsThisWeek, weeklyLimit) >= NEAR_CAP_FRACTION

    /** Fraction of the weekly cap used, clamped to 0..1. */
    fun fractionUsed(
        wordsThisWeek: Int,
        weeklyLimit: Int,
    ): Float {
        // Without a known cap, this returns 0 instead of dividing by zero or a negative, so
        // nearCap stays false.
        if (weeklyLimit <= 0) return 0f
        // 9,650 / 10,000 = 0.965 is at least 0.90, so nearCap is true. At exactly 10,000,
        // limitReached wins and nearCap is false.
        return (wordsThisWeek.toFloat() / weeklyLimit).coerceIn(0f, 1f)
    }

    /**
     * The pre-cap usage line shown before the user hits the wall, e.g. "You've used 9,650 of
     * 10,000 free words this week."
     */
    fun nearCapWarning(
        wordsThisWeek: Int,
        weeklyLimit: Int,
    ): String = "You've used ${group(wordsThisWeek)} of ${group(weeklyLimit)} free words this week."

    /** Dialog title for the shared limit dialog — near-cap or out-of-words. */
    fun dialogTitle(nearCap: Boolean): String =
        if (nearCap) "You're almost at your free weekly limit." else "You've hit your free weekly limit."

    /**
     * Dialog body for the shared limit dialog. [nearCap] shows the pre-cap warning copy;
     * otherwise the out-of-words copy. With no cap or no parsable reset day known, the copy
     * degrades to a plain form without inventing cap/day context.
     */
    fun dialogBody(
        nearCap: Boolean,
        resetsAt: String,
        weeklyLimit: Int,
    ): String {
        // Near-cap copy never mentions the reset day, so resetsAt is ignored here.
        if (nearCap) {
            val cap =
                if (weeklyLimit > 0) {
                    "${group(weeklyLimit)}-word weekly free limit"
                } else {
                    "weekly free limit"
                }
            return "You're close to your $cap. Upgrade to Pro for unlimited dictation."
        }
        val resetDay = QuotaCopy.resetDay(resetsAt)
        // Either tail ends the sentence with exactly one period.
        val tail = if (resetDay != null) ", or wait — your free words reset $resetDay." else "."
        return "You've used all your free words this week. Upgrade to Pro for unlimited dictation$tail"
    }

    /** "Mon, Jun 1" from an ISO timestamp, in UTC; null when blank or unparsable. Pure. */
    fun resetDay(iso: String): String? {
        // Blank input returns before parse is tried.
        if (iso.isBlank()) return null
        // A timestamp without an offset or zone designator fails to parse and yields null, like
        // any other bad input.
        val date = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return null
        // Weekday and date are taken in UTC, not the machine's zone, so 23:30 at -02:00 shows the
        // next day.
        val utc = date.withOffsetSameInstant(ZoneOffset.UTC)
        val dow = utc.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)
        // "d" is not zero-padded, so this gives "Jun 1", not "Jun 01".
        val month = utc.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
        return "$dow, $month"
    }

    // Thousands-separated with a fixed US locale (never the default locale for a
    // user-visible string).
    fun group(n: Int): String = String.format(Locale.US, "%,d", n)
}
