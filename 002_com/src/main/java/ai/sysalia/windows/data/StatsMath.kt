/*
 * Turns dictation totals into dashboard figures: local calendar days, speed, time saved against
 * typing, streaks and heatmap data. streak and heatmapCells expect days in the local numbering
 * that localEpochDay produces.
 */
package ai.sysalia.windows.data

import java.util.TimeZone
import kotlin.math.roundToInt

/** Pure stat helpers. Pure Kotlin (no Android), so they unit-test on the JVM. Time-sensitive
 * functions take an explicit `nowMs` so tests can pin "now". */
object StatsMath {

    /** Typical typing speed used for the minutes-saved comparison. */
    const val TYPING_WPM: Double = 35.0

    /** Local-calendar epoch day (days since 1970-01-01 in the default time zone). */
    fun localEpochDay(nowMs: Long): Long {
        // The offset includes any daylight-saving shift at that instant. Example: nowMs = 0 with a
        // +2h offset gives 7,200,000 / 86,400,000 = day 0.
        val offsetMs = TimeZone.getDefault().getOffset(nowMs)
        return (nowMs + offsetMs) / DAY
    }

    /** Estimated dictation WPM (words / minutes), `0` when there's no real audio. */
    fun estimatedWPM(words: Long, seconds: Double): Int {
        if (seconds < 1 || words <= 0) return 0
        // Example: 150 words over 90 s gives 150 / 1.5 min = 100 WPM.
        return (words / (seconds / 60.0)).roundToInt()
    }

    /** Minutes saved vs. typing the same words at [typingWpm]. */
    fun minutesSaved(words: Long, seconds: Double, typingWpm: Double = TYPING_WPM): Int {
        if (typingWpm <= 0) return 0
        val minutes = words.toDouble() / typingWpm
        val actual = seconds.coerceAtLeast(0.0) / 60.0
        // Example: 350 words at 35 WPM takes 10 min to type. With 120 s of dictation, 8 min are
        // saved; slower dictation clamps to 0.
        return (minutes - actual).roundToInt().coerceAtLeast(0)
    }

    /** Human "≈ Nh Mm saved" label. */
    fun minutesSavedLabel(minutes: Int): String = when {
        minutes < 60 -> "≈$minutes min saved"
        // Example: 120 gives "≈2h saved", while 90 falls through to "≈1h 30m saved".
        minutes % 60 == 0 -> "≈${minutes / 60}h saved"
        else -> "≈${minutes / 60}h ${minutes % 60}m saved"
    }

    /** Consecutive days with at least one transcript, counting back from today (or from
     * yesterday when today has none yet).
     * @param days Local-epoch days that have at least one transcript.
     * @param today The local-epoch day to count back from. */
    fun streak(days: Set<Long>, today: Long): Int {
        // Example: days {8, 9, 10} with today 11 starts at 10 and counts 3. If today and yesterday
        // are both missing, the result is 0.
        var cursor = if (days.contains(today)) today else today - 1
        var count = 0
        while (days.contains(cursor)) { count++; cursor -= 1 }
        return count
    }

    /** Heatmap opacity for a day's word count. */
    fun heatmapOpacity(words: Int): Float = when {
        words < 1 -> 0.08f
        words < 50 -> 0.16f
        words < 150 -> 0.28f
        words < 400 -> 0.45f
        else -> 0.70f
    }

    /** Word counts for the last [weeks]×7 days up to and including [today], oldest first;
     * days missing from [daily] count as 0. */
    fun heatmapCells(daily: Map<Long, Int>, weeks: Int, today: Long): List<Int> {
        val days = weeks * 7
        // Example: weeks = 1 and today = 100 yields days 94..100 in order. With weeks ≤ 0, the
        // range is empty.
        return (days - 1 downTo 0).map { daily[today - it] ?: 0 }
    }

    private const val DAY = 86_400_000L
}
