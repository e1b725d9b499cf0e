package ai.sysalia.windows.data

import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Pure arithmetic helpers for usage statistics.
 */
object StatsMath {
    const val TYPING_WPM = 35.0

    /** Days since the epoch in the device's local time zone. */
    fun localEpochDay(nowMs: Long): Long {
        val tz = TimeZone.getDefault()
        // The zone offset is added before dividing, so days roll over at local midnight. At UTC+2,
        // 23:30 UTC already counts as the next day.
        return (nowMs + tz.getOffset(nowMs)) / 86_400_000L
    }

    /** Words per minute = words ÷ (seconds / 60), rounded. 0 when not measurable. */
    fun estimatedWPM(words: Long, seconds: Double): Int {
        // Under one second is treated as unmeasurable. For example, 150 words in 90 s gives 100
        // WPM.
        if (seconds < 1 || words <= 0) return 0
        return (words / (seconds / 60.0)).roundToInt()
    }

    /** Minutes saved vs typing: (words/typingWpm) − actual spoken minutes, clamped ≥ 0. */
    fun minutesSaved(words: Long, seconds: Double, typingWpm: Double = TYPING_WPM): Int {
        if (typingWpm <= 0) return 0
        val typingMins = words / typingWpm
        val spokenMins = seconds.coerceAtLeast(0.0) / 60.0
        // For example, 350 words is 10 typing minutes. Spoken for 240 s (4 min), that saves 6.
        return (typingMins - spokenMins).roundToInt().coerceAtLeast(0)
    }

    /** "≈47 min saved" / "≈2h saved" / "≈3h 18m saved", from a minutes count. */
    fun minutesSavedLabel(minutes: Int): String = when {
        minutes < 60 -> "≈$minutes min saved"
        // Whole hours drop the minutes part, so 120 gives "≈2h saved".
        minutes % 60 == 0 -> "≈${minutes / 60}h saved"
        else -> "≈${minutes / 60}h ${minutes % 60}m saved"
    }

    /** Consecutive days: start at today (or yesterday, for an in-progress day) and walk back. */
    fun streak(days: Set<Long>, today: Long): Int {
        // A day with no activity yet does not break the streak until it is over.
        var cursor = if (days.contains(today)) today else today - 1
        var n = 0
        while (days.contains(cursor)) { n++; cursor -= 1 }
        return n
    }

    /** Heatmap cell opacity for a day's word count. */
    fun heatmapOpacity(words: Int): Float = when {
        words < 1 -> 0.08f
        words < 50 -> 0.16f
        words < 150 -> 0.28f
        words < 400 -> 0.45f
        else -> 0.7f
    }

    /**
     * Contribution grid: [weeks] × 7 cells oldest→newest, each holding that day's word count.
     */
    fun heatmapCells(daily: Map<Long, Int>, weeks: Int, today: Long): List<Int> {
        val count = weeks * 7
        // The first element is the oldest day (today − count + 1) and the last is today. Zero
        // weeks gives an empty list.
        return ((count - 1) downTo 0).map { daily[today - it] ?: 0 }
    }
}
