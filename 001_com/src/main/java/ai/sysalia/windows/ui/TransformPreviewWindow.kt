/*
 * Shows a transform's result in an always-on-top window for as long as the shared preview flow
 * holds a value, and closes by setting that flow to null. The caller's followUpActive flag
 * switches the window into a follow-up mode, which swaps the action buttons for a text field.
 * Spoken text reaches that field through commandDictated, but only while commandSinkOpen is set,
 * and it is consumed by resetting that flow to null. Keyboard focus moves to this window when the
 * follow-up opens and goes back to the recorded source window when it closes. Insert, Redo, Apply
 * and Revise hand their work to functions that are passed in or imported.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.app.insertTransformedText
import ai.sysalia.windows.dictation.TransformAction
import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.platform.WindowStyles
import ai.sysalia.windows.platform.WindowsTextInserter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.telrivio.core.DestinationContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The result of a transform, shown while [preview] holds one: Insert puts it in place of the
 * selection (or on the clipboard, with a notice, when the source app lost focus), Copy copies
 * it, Redo runs the original action on the original selection again, and Revise opens a
 * follow-up instruction, typed or spoken (arriving on [commandDictated]).
 */
@Composable
internal fun TransformPreviewWindow(
    preview: MutableStateFlow<TransformPreview?>,
    commandDictated: MutableStateFlow<String?>,
    commandSinkOpen: AtomicBoolean,
    followUpActive: Boolean,
    onFollowUpOpen: () -> Unit,
    onFollowUp: (String) -> Unit,
    onFollowUpClose: () -> Unit,
    inserter: WindowsTextInserter,
    selectionReader: SelectionReader,
    trayController: TrayController,
    runTransformOn: (TransformAction, SelectionReader.SelectionResult, DestinationContext?) -> Unit,
    scope: CoroutineScope,
) {
    // Composition stops here when no preview is pending, so no Window exists. Setting preview to
    // null from anywhere therefore closes the window, and a new value recomposes it with the new
    // p.
    val p = preview.collectAsState().value ?: return
    // Used by both the title-bar close and the Close button. It ends an open follow-up through
    // onFollowUpClose first, then clears preview, which removes the window through the early
    // return above.
    val close = {
        if (followUpActive) onFollowUpClose()
        preview.value = null
    }
    // The window state is remembered, so position and size stay at their first values (centred,
    // 520 by 420 dp). The title and content follow p on each recomposition.
    Window(
        onCloseRequest = close,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(520.dp, 420.dp)),
        title = p.action.title,
        icon = TrayIconPainter,
        alwaysOnTop = true,
    ) {
        // Lives inside the Window content, so it is lost when the window leaves composition. The
        // effect below also clears it each time the follow-up closes.
        var followUp by remember { mutableStateOf("") }
        val spoken by commandDictated.collectAsState()
        // While the follow-up is open, spoken text (the sink is open) fills the field.
        LaunchedEffect(spoken, followUpActive) {
            val text = spoken ?: return@LaunchedEffect
            // commandSinkOpen is read here, not observed, so a change to it alone does not rerun
            // the effect. Text that arrives while the follow-up is closed stays in the flow.
            // Because the effect is also keyed on followUpActive, that text is applied when the
            // follow-up next opens, if the sink is open then.
            if (followUpActive && commandSinkOpen.get()) {
                followUp = text
                // Resetting to null keeps the same utterance from being applied twice. It also
                // lets an identical later utterance change the flow again, since a StateFlow
                // ignores a value equal to its current one.
                commandDictated.value = null
            }
        }
        // The follow-up field takes the keyboard while it is open; when it closes, the source
        // window gets the foreground back.
        LaunchedEffect(followUpActive) {
            if (followUpActive) {
                WindowStyles.setForeground(window)
            } else {
                // This branch also runs on first composition, when followUpActive is false. So
                // opening a preview already hands the foreground back to the source window, and
                // this step is skipped if no handle was recorded.
                followUp = ""
                p.foregroundHwnd?.let(WindowStyles::setForegroundHwnd)
            }
        }
        SysaliaTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(DesignTokens.Space.xl), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md)) {
                    Text(p.action.title, style = DesignTokens.Type.title)
                    // While busy, the bar shows and every button below is disabled except Cancel
                    // and Close.
                    if (p.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // weight(1f) gives the result all spare height and scrolls it inside that
                    // space, so the buttons stay visible; heightIn keeps it at least 60 dp tall.
                    Text(
                        p.rewritten,
                        style = DesignTokens.Type.body,
                        modifier = Modifier.weight(1f).fillMaxWidth().heightIn(min = 60.dp).verticalScroll(rememberScrollState()),
                    )
                    if (followUpActive) {
                        OutlinedTextField(
                            value = followUp,
                            onValueChange = { followUp = it },
                            label = { Text("How should it change? Type or speak") },
                            modifier = Modifier.fillMaxWidth(),
                            maxLines = 3,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                            // TransformFollowUp.sanitize only gates the button here, which is
                            // enabled when it returns non-null. onFollowUp receives the field text
                            // as typed.
                            Button(onClick = { onFollowUp(followUp) }, enabled = !p.busy && TransformFollowUp.sanitize(followUp) != null) { Text("Apply") }
                            TextButton(onClick = onFollowUpClose) { Text("Cancel") }
                        }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                            Button(
                                onClick = {
                                    // Gives the source window the foreground back and inserts only while it is
                                    // still in front, else leaves the text on the clipboard.
                                    scope.launch { insertTransformedText(inserter, p.rewritten, selectionReader, trayController, p, preview) }
                                },
                                enabled = !p.busy,
                            ) { Text("Insert") }
                            // Copy leaves the window open.
                            OutlinedButton(onClick = { selectionReader.setClipboardText(p.rewritten) }, enabled = !p.busy) { Text("Copy") }
                            OutlinedButton(
                                onClick = { runTransformOn(p.action, SelectionReader.SelectionResult(p.selectionText, p.foregroundHwnd), p.context) },
                                enabled = !p.busy,
                            ) { Text("Redo") }
                            // This only asks the caller to open the follow-up; the field appears
                            // once followUpActive comes back true.
                            OutlinedButton(onClick = onFollowUpOpen, enabled = !p.busy) { Text("Revise") }
                            TextButton(onClick = close) { Text("Close") }
                        }
                    }
                }
            }
        }
    }
}
