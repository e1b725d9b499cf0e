package ai.sysalia.windows.ui

import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.insights.InsightsStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telrivio.core.InsightsGuide
import com.telrivio.core.InsightsSummary
import com.telrivio.core.ReviewGroup
import kotlinx.coroutines.launch

/**
 * Elevate: the guide (until dismissed), word suggestions from the user's own dictation (pick
 * words to practise, cut a filler, or dismiss), tighten suggestions, the practised vocabulary
 * (building / adopted, each retirable), due reviews and points.
 */
@Composable
internal fun ElevateSection(insightsStore: InsightsStore, settings: SettingsStore) {
    val ink = LocalInk.current
    val scope = rememberCoroutineScope()
    val insights by insightsStore.insights.collectAsState()
    val vocabulary by insightsStore.vocabulary.collectAsState()
    val progress by insightsStore.vocabProgress.collectAsState()
    val due by insightsStore.dueReviews.collectAsState()
    val busy = remember { mutableStateOf(setOf<String>()) }
    val hidden = remember { mutableStateOf(setOf<String>()) }
    var guideDismissed by remember { mutableStateOf(settings.insightsGuideDismissed) }
    var lastReward by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { insightsStore.refresh() }

    if (!guideDismissed) {
        DashCard(InsightsGuide.title) {
            Text(InsightsGuide.intro, style = DesignTokens.Type.body)
            InsightsGuide.steps.forEachIndexed { i, step -> Text("${i + 1}. ${step.title} — ${step.detail}", style = DesignTokens.Type.label) }
            TextButton(onClick = { settings.insightsGuideDismissed = true; guideDismissed = true }) { Text("Got it") }
        }
    }
    DashCard("Progress") {
        Text("${progress.points} points · ${progress.streakWeeks}-week streak (best ${progress.bestStreak})", style = DesignTokens.Type.body)
        lastReward?.let { Text(it, style = DesignTokens.Type.label, color = ink.ink70) }
        OutlinedButton(onClick = { insightsStore.refresh() }) { Text("Refresh") }
    }
    val clusters = insights?.clusters.orEmpty().filter { it.id !in hidden.value }
    DashCard("Suggestions") {
        if (clusters.isEmpty()) Text("No suggestions yet. Keep dictating and check back.", style = DesignTokens.Type.label, color = ink.ink45)
        clusters.forEach { cluster ->
            var picks by remember(cluster.id) { mutableStateOf(setOf<String>()) }
            val working = cluster.id in busy.value
            Text("\u201C${cluster.weak}\u201D — used ${cluster.occurrences}×", style = DesignTokens.Type.body)
            Text(cluster.rationale, style = DesignTokens.Type.label, color = ink.ink70)
            cluster.examples.take(2).forEach { ex -> Text("\u2026${ex.before}\u2026", style = DesignTokens.Type.caption, color = ink.ink45) }
            Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.xs)) {
                cluster.suggested.forEach { word ->
                    FilterChip(word in picks, { picks = if (word in picks) picks - word else picks + word }, { Text(word) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    enabled = !working && picks.isNotEmpty(),
                    onClick = {
                        busy.value += cluster.id
                        scope.launch {
                            val reward = insightsStore.commitPicks(cluster, picks.toList())
                            busy.value -= cluster.id
                            if (reward != null) {
                                hidden.value += cluster.id
                                lastReward = "+${reward.awarded} points"
                            }
                        }
                    },
                ) { Text("Practise these") }
                if (cluster.removable) {
                    OutlinedButton(
                        enabled = !working,
                        onClick = {
                            busy.value += cluster.id
                            scope.launch {
                                val reward = insightsStore.commitCut(cluster)
                                busy.value -= cluster.id
                                if (reward != null) {
                                    hidden.value += cluster.id
                                    lastReward = "+${reward.awarded} points"
                                }
                            }
                        },
                    ) { Text("Cut it") }
                }
                TextButton(
                    enabled = !working,
                    onClick = {
                        busy.value += cluster.id
                        scope.launch { dismissCluster(insightsStore::dismiss, cluster, busy, hidden) }
                    },
                ) { Text("Dismiss") }
            }
            HorizontalDivider(color = ink.ink05)
        }
    }
    val tighten = insights?.tighten.orEmpty().filter { it.id !in hidden.value }
    if (tighten.isNotEmpty()) {
        DashCard("Tighten") {
            tighten.forEach { item ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${item.before}  \u2192  ${item.after}", style = DesignTokens.Type.label, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        scope.launch { if (insightsStore.dismissTighten(item.id)) hidden.value += item.id }
                    }) { Text("Dismiss") }
                }
            }
        }
    }
    val summary = InsightsSummary.derive(vocabulary)
    DashCard("Vocabulary") {
        Text("${summary.committedCount} building · ${summary.adoptedCount} adopted", style = DesignTokens.Type.label, color = ink.ink70)
        (summary.building + summary.adopted).forEach { item ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.word + (item.replaces?.let { "  (instead of \u201C$it\u201D)" } ?: "") + "  \u2022 ${item.status.name}",
                    style = DesignTokens.Type.body,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = {
                    scope.launch { retireItem({ insightsStore.retireVocab(it.word, it.kind) }, item) }
                }) { Text("Retire") }
            }
        }
    }
    val groups = ReviewGroup.grouped(due)
    if (groups.isNotEmpty()) {
        DashCard("Review") {
            groups.forEach { group ->
                Text(group.primary.clozePrompt ?: group.primary.exampleSentence, style = DesignTokens.Type.body)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(group.words.joinToString(" / "), style = DesignTokens.Type.label, color = ink.ink70, modifier = Modifier.weight(1f))
                    TextButton(onClick = { scope.launch { group.words.forEach { insightsStore.markReviewed(it) } } }) { Text("Reviewed") }
                }
                HorizontalDivider(color = ink.ink05)
            }
        }
    }
}
