/*
 * Asks whether to restart into a ready release. The dialog does no install work itself; it only
 * forwards the two choices to its callbacks. The window's close button and Later both call
 * onDismiss, so both mean the same thing.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.update.WindowsRelease
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

/** "Version X is ready": restart now installs it ([onInstall]); Later closes the dialog. */
@Composable
fun UpdateDialog(release: WindowsRelease, onInstall: () -> Unit, onDismiss: () -> Unit) {
    // Fixed at 420 by 210 dp and not resizable, which fits the title, one line of text and the
    // button row.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 420.dp, height = 210.dp),
        title = "Sysalia update",
        icon = TrayIconPainter,
        resizable = false,
    ) {
        SysaliaTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(DesignTokens.Space.xl), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md)) {
                    // release.version is shown exactly as the release gives it.
                    Text("Sysalia ${release.version} is ready", style = DesignTokens.Type.title)
                    Text("Restart now to finish updating. It takes a few seconds.", style = DesignTokens.Type.body)
                    Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        Button(onClick = onInstall) { Text("Restart and update") }
                        TextButton(onClick = onDismiss) { Text("Later") }
                    }
                }
            }
        }
    }
}
