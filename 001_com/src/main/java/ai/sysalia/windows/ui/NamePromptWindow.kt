/*
 * Asks once for the user's name in a small dialog. There are three exits and each ends with
 * onDone. Save passes the typed name to submitName. Skip and closing the window both call
 * markNamePrompted instead, so closing is treated the same as skipping.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.auth.AccountStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

/** Asks for the user's name once: Save submits it to the account, Skip only marks it asked. */
@Composable
fun NamePromptWindow(accountStore: AccountStore, onDone: () -> Unit) {
    // The window close button takes the same path as Skip.
    DialogWindow(
        onCloseRequest = { accountStore.markNamePrompted(); onDone() },
        state = rememberDialogState(width = 420.dp, height = 260.dp),
        title = "Sysalia",
        icon = TrayIconPainter,
        resizable = false,
    ) {
        // Held inside the dialog's content, so the typed text is lost when the dialog closes.
        var name by remember { mutableStateOf("") }
        SysaliaTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(DesignTokens.Space.xl), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md)) {
                    Text("What should we call you?", style = DesignTokens.Type.title)
                    Text("Sysalia spells your name right when you dictate it.", style = DesignTokens.Type.label)
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Your name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        // Enabled only for non-blank input. The name is passed as typed, without
                        // trimming, and this path does not call markNamePrompted.
                        Button(onClick = { accountStore.submitName(name); onDone() }, enabled = name.isNotBlank()) { Text("Save") }
                        TextButton(onClick = { accountStore.markNamePrompted(); onDone() }) { Text("Skip") }
                    }
                }
            }
        }
    }
}
