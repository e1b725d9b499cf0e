/*
 * Shows the dictation history as two cards: takes still waiting to be transcribed, then saved
 * records, each read from its own StateFlow so the list redraws whenever either changes. One audio
 * player is created for the section's lifetime. It finds a record's clip by looking the id up in
 * the current history snapshot, and it is stopped when the section leaves composition. Row state
 * lives in three remembered values: the expanded id, the id being edited and its draft text.
 * Because each is a single id, at most one row is expanded and one row is edited at a time. Delete
 * runs in a fixed order: it stops playback of that row, cancels any pending retry of the take, and
 * then launches the suspend delete in the section's coroutine scope.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.audio.ClipAudioResolver
import ai.sysalia.windows.audio.HistoryAudioPlayer
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.dictation.DeferredReinforcement
import ai.sysalia.windows.dictation.HistoryReprocessor
import ai.sysalia.windows.durability.WindowsDurableRetryRunner
import ai.sysalia.windows.durability.WindowsPendingTake
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Formatting an Instant needs a zone for the date and time fields, so withZone is required;
 * without it, format throws UnsupportedTemporalTypeException.
 */
private val historyTimeFormat = DateTimeFormatter.ofPattern("EEE MMM d, HH:mm").withZone(ZoneId.systemDefault())

/**
 * History: recent dictations, newest first, each with play/stop and scrub of its audio, copy,
 * reprocess (from the saved audio, with the previous text shown until dismissed), correct
 * (which also teaches the dictionary) and delete (entry, local audio, clip and any pending
 * retry of the take). Takes still waiting to be transcribed are listed above, each with a retry.
 */
@Composable
internal fun HistorySection(
    history: HistoryStore,
    reprocessor: HistoryReprocessor,
    clipAudio: ClipAudioResolver,
    wavStore: WavStore,
    reinforcement: DeferredReinforcement,
    durableRetryRunner: WindowsDurableRetryRunner,
    pendingTakes: StateFlow<List<WindowsPendingTake>>,
    deleteHistory: suspend (String) -> Unit,
) {
    val ink = LocalInk.current
    val records by history.records.collectAsState()
    val pending by pendingTakes.collectAsState()
    // Remembered, so the player and its playback state survive recomposition. When no record has
    // the id, clipIdFor returns an empty string, because orEmpty turns the null into one.
    val player = remember {
        HistoryAudioPlayer(
            store = wavStore,
            resolver = clipAudio,
            clipIdFor = { id -> history.snapshot().firstOrNull { it.id == id }?.audioClipId.orEmpty() },
        )
    }
    // Stops playback when the section leaves composition, so audio does not keep playing after the
    // screen is gone.
    DisposableEffect(player) { onDispose { player.stop() } }
    // A null value means no row is expanded, or no row is being edited.
    var expanded by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<String?>(null) }
    // The draft is shared by all rows and is seeded from a row's cleaned text when Correct is
    // pressed.
    var draft by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // This card comes before the empty-records early return, so pending takes show even when the
    // history is empty.
    if (pending.isNotEmpty()) {
        DashCard("Waiting to transcribe") {
            pending.forEach { p ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Joins the time, purpose and status. The status enum name is lowercased
                        // and its underscores become spaces, so A_B reads "a b".
                        Text(
                            listOf(historyTimeFormat.format(Instant.ofEpochMilli(p.createdAtEpochMs)), p.purpose.name.lowercase(), p.status.name.lowercase().replace('_', ' '))
                                .joinToString(" · "),
                            style = DesignTokens.Type.label,
                        )
                        p.message?.let { Text(it, style = DesignTokens.Type.caption, color = ink.ink45) }
                    }
                    TextButton(onClick = { durableRetryRunner.retryNow(p.takeId) }) { Text("Retry now") }
                }
            }
        }
    }
    // The early return skips the records card entirely; the pending card above it is already
    // drawn.
    if (records.isEmpty()) {
        DashCard(null) { Text("Nothing here yet. Your dictations show up here.", style = DesignTokens.Type.body, color = ink.ink45) }
        return
    }
    DashCard("${records.size} dictations") {
        records.forEach { r ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.xs)) {
                // createdAt is in seconds, possibly fractional, so 1.5 becomes 1500 ms. A blank
                // app name and a zero duration are dropped. A duration of 2.34 shows as "2.3 s"
                // with the default locale's decimal mark.
                val meta = listOfNotNull(
                    historyTimeFormat.format(Instant.ofEpochMilli((r.createdAt * 1000).toLong())),
                    r.appName.ifBlank { null },
                    r.mode,
                    if (r.durationSec > 0) "%.1f s".format(r.durationSec) else null,
                ).joinToString(" · ")
                Text(meta, style = DesignTokens.Type.caption, color = ink.ink45)
                if (editing == r.id) {
                    OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        // history.teach returns the previous text. The dictionary is taught only
                        // when that text is non-null, but editing always ends.
                        Button(onClick = {
                            val old = history.teach(r.id, draft)
                            if (old != null) reinforcement.teach(old, draft)
                            editing = null
                        }) { Text("Save correction") }
                        TextButton(onClick = { editing = null }) { Text("Cancel") }
                    }
                } else {
                    Text(r.cleaned, style = DesignTokens.Type.body)
                }
                // The raw transcript is shown only for the expanded row, and only when it is not
                // blank.
                if (expanded == r.id && r.raw.isNotBlank()) Text("Heard: ${r.raw}", style = DesignTokens.Type.caption, color = ink.ink70)
                // Stays visible as long as the reprocessor holds a diff for this id, which lasts
                // until Dismiss.
                reprocessor.diffs[r.id]?.let { before ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Before: $before", style = DesignTokens.Type.caption, color = ink.ink70, modifier = Modifier.weight(1f))
                        TextButton(onClick = { reprocessor.dismissDiff(r.id) }) { Text("Dismiss") }
                    }
                }
                // The slider appears only for the playing row once its duration is known.
                // isScrubbing stays true for the whole drag, and each value change seeks.
                if (player.playingId == r.id && player.durationMs > 0) {
                    Slider(
                        value = player.positionMs.toFloat(),
                        onValueChange = { player.isScrubbing = true; player.seek(r.id, it.toLong()) },
                        onValueChangeFinished = { player.isScrubbing = false },
                        valueRange = 0f..player.durationMs.toFloat(),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.xs)) {
                    val playing = player.playingId == r.id
                    // Disabled while this row loads. The label checks loading before playing.
                    TextButton(onClick = { player.toggle(r.id) }, enabled = player.loadingId != r.id) {
                        Text(if (player.loadingId == r.id) "Loading…" else if (playing) "Stop" else "Play")
                    }
                    TextButton(onClick = { copyToSystemClipboard(r.cleaned) }) { Text("Copy") }
                    // Only one reprocess can run across all rows, because any running reprocess
                    // disables every Reprocess button.
                    TextButton(
                        onClick = { reprocessor.reprocess(r.id) },
                        enabled = reprocessor.reprocessingId == null && reprocessor.canReprocess(r.id),
                    ) { Text(if (reprocessor.reprocessingId == r.id) "Reprocessing…" else "Reprocess") }
                    TextButton(onClick = { draft = r.cleaned; editing = r.id }) { Text("Correct") }
                    TextButton(onClick = { expanded = if (expanded == r.id) null else r.id }) { Text(if (expanded == r.id) "Less" else "More") }
                    // Playback is stopped only if this row is the one playing. The retry is
                    // cancelled before the delete is launched.
                    TextButton(onClick = {
                        if (player.playingId == r.id) player.stop()
                        durableRetryRunner.cancelTake(r.id)
                        scope.launch { deleteHistory(r.id) }
                    }) { Text("Delete", color = ink.error) }
                }
            }
            // Drawn after every row, including the last.
            HorizontalDivider(color = ink.ink05)
        }
    }
}
