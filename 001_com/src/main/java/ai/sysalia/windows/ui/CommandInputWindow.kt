/*
 * Shows an always-on-top window where the user types, or receives as dictation, an instruction for
 * the text held in the shared input state, then runs it as an ad-hoc transform. Dictated text
 * arrives through the dictated flow, fills the field, and is cleared from the flow. When there is
 * no selection and needsSelection is set, a button rereads the source window's selection and
 * writes it back into input. Run is enabled only with a non-blank selection and an instruction
 * that TransformFollowUp.sanitize accepts; it passes the selection tagged with sourceHwnd and the
 * current context to onRun, then calls onClose.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.TransformAction
import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.WindowStyles
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.telrivio.core.DestinationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The one-off ("Custom") command: type or speak an instruction for the selected text [input],
 * then Run sends it as an ad-hoc transform. With no selection it asks for one and can reread it
 * from the source window. Cancel or closing calls [onClose].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CommandInputWindow(
    input: MutableState<String?>,
    context: MutableState<DestinationContext?>,
    needsSelection: Boolean,
    dictated: MutableStateFlow<String?>,
    rereadSourceSelection: suspend () -> String?,
    sourceHwnd: Long?,
    onRun: (TransformAction, SelectionReader.SelectionResult, DestinationContext?) -> Unit,
    onClose: () -> Unit,
) {
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(460.dp, 340.dp)),
        title = "Custom command",
        icon = TrayIconPainter,
        alwaysOnTop = true,
    ) {
        // Clicks land here without taking the keyboard from the source window; the instruction
        // field asks for the keyboard when it is pressed.
        LaunchedEffect(Unit) { WindowStyles.makeClickNonActivating(window) }
        // Scope for the reread coroutine; it is tied to this composition, so leaving composition
        // cancels it.
        val scope = rememberCoroutineScope()
        // The typed instruction lives only in this window's composition and is lost when the
        // window closes.
        var instruction by remember { mutableStateOf("") }
        var rereading by remember { mutableStateOf(false) }
        val spoken by dictated.collectAsState()
        // A spoken command fills the field, then the sink value is consumed.
        LaunchedEffect(spoken) {
            val text = spoken ?: return@LaunchedEffect
            instruction = text
            // Resetting the flow to null means a repeat of the same spoken text is a new value and
            // fills the field again; the relaunched effect then returns early on null.
            dictated.value = null
        }
        // input is shared state, so a successful reread writes into it and recomposes with the new
        // selection.
        val selection = input.value
        // A blank selection counts as none: no quote is shown and Run stays disabled.
        val hasSelection = !selection.isNullOrBlank()
        SysaliaTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(DesignTokens.Space.xl), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md)) {
                    Text("What should Sysalia do with the selection?", style = DesignTokens.Type.title)
                    // With no selection and needsSelection false, neither the quote nor the reread
                    // prompt is shown, and Run stays disabled.
                    if (hasSelection) {
                        Text("\u201C${selection}\u201D", style = DesignTokens.Type.label, color = LocalInk.current.ink70, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    } else if (needsSelection) {
                        Text("Select the text to change in your app, then reread it.", style = DesignTokens.Type.label, color = LocalInk.current.error)
                        OutlinedButton(
                            onClick = {
                                rereading = true
                                scope.launch {
                                    try {
                                        // A null or blank reread leaves input unchanged, so the
                                        // prompt stays visible.
                                        rereadSourceSelection()?.takeIf { it.isNotBlank() }?.let { input.value = it }
                                    } finally {
                                        // In finally, the button is re-enabled even if the reread
                                        // throws or its coroutine is cancelled.
                                        rereading = false
                                    }
                                }
                            },
                            enabled = !rereading,
                        ) { Text(if (rereading) "Reading…" else "Reread selection") }
                    }
                    OutlinedTextField(
                        value = instruction,
                        onValueChange = { instruction = it },
                        label = { Text("Type or speak an instruction") },
                        modifier = Modifier.fillMaxWidth().onPointerEvent(PointerEventType.Press) {
                            // Asks for the foreground only when the window does not have it, so
                            // repeated presses do not request it again.
                            if (!WindowStyles.isForeground(window)) WindowStyles.setForeground(window)
                        },
                        maxLines = 4,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        // The click checks the instruction and input.value again, not only the
                        // enabled flag, and does nothing unless both are usable.
                        Button(
                            onClick = {
                                val command = TransformFollowUp.sanitize(instruction)
                                val text = input.value
                                if (command != null && !text.isNullOrBlank()) {
                                    // The preview inserts back into the window the selection was read from.
                                    onRun(TransformAction.AdHoc(command), SelectionReader.SelectionResult(text, sourceHwnd), context.value)
                                    // The window closes only after a successful run; otherwise it
                                    // stays open with the instruction kept.
                                    onClose()
                                }
                            },
                            enabled = hasSelection && TransformFollowUp.sanitize(instruction) != null,
                        ) { Text("Run") }
                        // Cancel does the same as the close box: it only calls onClose.
                        TextButton(onClick = onClose) { Text("Cancel") }
                    }
                }
            }
        }
    }
}
