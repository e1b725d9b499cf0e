/*
 * Shows the usage-limit dialog as a fixed-size, non-resizable window kept above other windows.
 * Every way out calls onDismiss: closing the window, the secondary button, and Upgrade after it
 * opens the pricing page. The nearCap flag picks the title and body through QuotaCopy, which also
 * receives the reset time and weekly limit, and it picks the secondary button's label.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.app.LimitDialogState
import ai.sysalia.windows.billing.BrandLinks
import ai.sysalia.windows.billing.QuotaCopy
import ai.sysalia.windows.platform.BrowserLauncher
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

/** The usage-limit dialog, near the cap or over it, worded by [QuotaCopy]; Upgrade opens pricing. */
@Composable
internal fun LimitDialog(state: LimitDialogState, onDismiss: () -> Unit) {
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 440.dp, height = 240.dp),
        title = "Sysalia",
        icon = TrayIconPainter,
        resizable = false,
        alwaysOnTop = true,
    ) {
        SysaliaTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(DesignTokens.Space.xl), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md)) {
                    Text(QuotaCopy.dialogTitle(state.nearCap), style = DesignTokens.Type.title)
                    Text(QuotaCopy.dialogBody(state.nearCap, state.resetsAt, state.weeklyLimit), style = DesignTokens.Type.body)
                    Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        // The browser is opened before the dialog is dismissed.
                        Button(onClick = { BrowserLauncher.open(BrandLinks.PRICING); onDismiss() }) { Text("Upgrade to Pro") }
                        // "Not now" is shown near the cap and "Close" once over it; both only
                        // dismiss.
                        TextButton(onClick = onDismiss) { Text(if (state.nearCap) "Not now" else "Close") }
                    }
                }
            }
        }
    }
}
