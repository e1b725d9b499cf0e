/*
 * Shows the dashboard overview as two cards built from four collected flows: billing state, cached
 * daily stats, history records and the current mode. The plan card shows a loading line until
 * billing state arrives. After that, non-Pro users see the weekly quota line, a progress bar and
 * at most one warning. The stats card reads its totals from statsStore methods instead of from the
 * collected days value, so it touches that value only to recompose when it changes. The heatmap is
 * drawn from the daily word counts, one column per week.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.billing.BillingStore
import ai.sysalia.windows.billing.BrandLinks
import ai.sysalia.windows.billing.QuotaCopy
import ai.sysalia.windows.billing.TrialNudgeCopy
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.data.StatsMath
import ai.sysalia.windows.data.StatsStore
import ai.sysalia.windows.platform.BrowserLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Weeks of daily activity shown in the heatmap. */
private const val HEATMAP_WEEKS = 12

/**
 * Overview: plan and this week's words (with the near-cap / out-of-words copy and the
 * complimentary-window nudge), usage figures from the cached daily stats, and the activity
 * heatmap.
 */
@Composable
internal fun OverviewSection(
    billingStore: BillingStore,
    statsStore: StatsStore,
    history: HistoryStore,
    settings: SettingsStore,
    onRefresh: () -> Unit,
) {
    val ink = LocalInk.current
    val billing by billingStore.state.collectAsState()
    val days by statsStore.days.collectAsState()
    val records by history.records.collectAsState()
    val mode by settings.mode.collectAsState()

    DashCard("Plan") {
        // Copied to a local so the nullable delegated state can be smart-cast after the null
        // check.
        val b = billing
        if (b == null) {
            Text("Loading your plan…", style = DesignTokens.Type.body, color = ink.ink45)
        } else {
            Text(b.planLabel, style = DesignTokens.Type.title)
            if (!b.isPro) {
                Text(QuotaCopy.weeklyUsageLine(b.wordsThisWeek, b.weeklyLimit), style = DesignTokens.Type.body)
                LinearProgressIndicator(progress = { QuotaCopy.fractionUsed(b.wordsThisWeek, b.weeklyLimit) }, modifier = Modifier.fillMaxWidth())
                // limitReached is checked first, so a user over the cap sees only the out-of-words
                // banner, never the near-cap warning as well.
                when {
                    QuotaCopy.limitReached(b.wordsThisWeek, b.weeklyLimit) ->
                        Text(QuotaCopy.outOfWordsBanner(b.weeklyLimit, b.currentPeriodEnd ?: ""), style = DesignTokens.Type.label, color = ink.error)
                    QuotaCopy.nearCap(b.wordsThisWeek, b.weeklyLimit) ->
                        Text(QuotaCopy.nearCapWarning(b.wordsThisWeek, b.weeklyLimit), style = DesignTokens.Type.label, color = ink.error)
                }
            }
            // Checked for every plan, Pro included. The extra banner appears only when shouldNudge
            // accepts the number of days left.
            if (TrialNudgeCopy.onCompWindow(b)) {
                TrialNudgeCopy.compWindowLine(b.complimentaryUntil)?.let { Text(it, style = DesignTokens.Type.label) }
                val left = TrialNudgeCopy.daysLeft(b.complimentaryUntil)
                if (TrialNudgeCopy.shouldNudge(left)) Text(TrialNudgeCopy.bannerLine(left), style = DesignTokens.Type.label, color = ink.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                // Upgrade appears only for non-Pro plans; Manage account and Refresh appear for
                // everyone.
                if (!b.isPro) Button(onClick = { BrowserLauncher.open(BrandLinks.PRICING) }) { Text("Upgrade to Pro") }
                OutlinedButton(onClick = { BrowserLauncher.open(BrandLinks.ACCOUNT) }) { Text("Manage account") }
                OutlinedButton(onClick = onRefresh) { Text("Refresh") }
            }
        }
    }

    DashCard("Your dictation") {
        days.hashCode() // recomposes when the cached days change
        // These totals come from the store's methods; the collected days value above only triggers
        // recomposition.
        val words = statsStore.totalWords()
        val seconds = statsStore.totalSeconds()
        val daily = statsStore.dailyWords()
        // Today as a local epoch day, which the streak and the heatmap count back from.
        val today = StatsMath.localEpochDay(System.currentTimeMillis())
        Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.xxl)) {
            // group takes an Int, so the word total is clamped: 3,000,000,000 words would show as
            // 2147483647.
            Metric(QuotaCopy.group(words.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()), "words")
            Metric(StatsMath.estimatedWPM(words, seconds).toString(), "words per minute")
            Metric(StatsMath.minutesSavedLabel(StatsMath.minutesSaved(words, seconds)), "vs typing")
            // Only days with more than zero words count toward the streak.
            Metric(StatsMath.streak(daily.filterValues { it > 0 }.keys, today).toString(), "day streak")
        }
        Text("Mode: ${mode.displayName} — ${mode.summary}", style = DesignTokens.Type.label, color = ink.ink70)
        Text("${records.size} recent dictations in History", style = DesignTokens.Type.label, color = ink.ink70)
        // Heatmap: one column per week, oldest first, seven days each.
        val cells = StatsMath.heatmapCells(daily, HEATMAP_WEEKS, today)
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // Each run of seven cells becomes one vertical column.
            cells.chunked(7).forEach { week ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    week.forEach { w ->
                        Box(
                            Modifier.size(12.dp).clip(DesignTokens.Radius.controlShape)
                                .background(if (w > 0) ink.ink100.copy(alpha = StatsMath.heatmapOpacity(w)) else ink.ink08),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a large value above a small muted label.
 */
@Composable
private fun Metric(value: String, label: String) {
    Column {
        Text(value, style = DesignTokens.Type.metric)
        Text(label, style = DesignTokens.Type.caption, color = LocalInk.current.ink45)
    }
}
