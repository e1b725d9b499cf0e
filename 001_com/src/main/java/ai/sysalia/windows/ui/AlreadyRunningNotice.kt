/*
 * Shows a fixed-size, non-resizable notice window in a light theme, centred on the screen, and
 * returns to the caller once the window is closed or OK is pressed.
 */
package ai.sysalia.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/**
 * Tells the person who launched a second copy that Sysalia is already running, in its own
 * event loop; returns once the notice is dismissed. The running copy is left untouched.
 */
fun runAlreadyRunningNotice() {
    // exitProcessOnExit = false makes application() return when exitApplication is called instead
    // of ending the JVM, so whatever the caller does after runAlreadyRunningNotice still runs.
    application(exitProcessOnExit = false) {
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(380.dp, 190.dp)),
            title = "Sysalia",
            icon = TrayIconPainter,
            resizable = false,
        ) {
            SysaliaTheme(dark = false) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(DesignTokens.Space.xl),
                        verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md),
                    ) {
                        Text("Sysalia is already running", style = DesignTokens.Type.title)
                        Text("Find it in the system tray, next to the clock.", style = DesignTokens.Type.body)
                        // OK and the window's close box both call exitApplication, which ends this
                        // event loop; either way the function then returns.
                        Button(onClick = ::exitApplication) { Text("OK") }
                    }
                }
            }
        }
    }
}
