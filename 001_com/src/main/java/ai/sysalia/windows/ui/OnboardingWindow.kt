/*
 * Runs the first-run guide as a two-step window. Step 0 explains the default toggle hotkey and
 * offers a try-out. Step 1 confirms setup and, where supported, offers the launch-at-login switch.
 * A single finish action is shared by the window's close request and the Finish button, so both
 * mark onboarding complete before calling onDone. The step only moves forward; there is no way
 * back to step 0.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.onboarding.OnboardingState
import ai.sysalia.windows.platform.KeyChord
import ai.sysalia.windows.platform.LaunchAtLogin
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

/**
 * First-run guide in two steps: try a dictation with the default hotkey ([onDictate]), then
 * "all set" with the launch-at-login switch. Finish (or closing) marks onboarding complete.
 */
@Composable
fun OnboardingWindow(onboarding: OnboardingState, onDictate: () -> Unit, onDone: () -> Unit) {
    // Shared by closing the window and the Finish button, so either one marks onboarding complete.
    val finish = {
        onboarding.markComplete()
        onDone()
    }
    Window(
        onCloseRequest = finish,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(480.dp, 360.dp)),
        title = "Welcome to Sysalia",
        icon = TrayIconPainter,
        resizable = false,
    ) {
        // Held inside the window's content; 0 is the try-it step and any other value is the final
        // step.
        var step by remember { mutableStateOf(0) }
        // Read once when the window's content is first composed, then refreshed after each toggle.
        var launchAtLogin by remember { mutableStateOf(LaunchAtLogin.isEnabled()) }
        SysaliaTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(DesignTokens.Space.xxl), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md)) {
                    if (step == 0) {
                        Text("Talk, and your words appear", style = DesignTokens.Type.title)
                        Text(
                            "Put the cursor in any text box and press ${KeyChord.DEFAULT_TOGGLE.display()} to start. " +
                                "Press it again when you're done, and Sysalia types what you said.",
                            style = DesignTokens.Type.body,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                            // Runs a dictation without advancing the step, so it can be tried more
                            // than once.
                            OutlinedButton(onClick = onDictate) { Text("Try it now") }
                            Button(onClick = { step = 1 }) { Text("Next") }
                        }
                    } else {
                        Text("You're all set", style = DesignTokens.Type.title)
                        Text("Sysalia lives in the system tray. Open it there for your dashboard and settings.", style = DesignTokens.Type.body)
                        // The switch row is omitted entirely where launch at login is not
                        // available.
                        if (LaunchAtLogin.isAvailable()) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("Launch Sysalia at login", style = DesignTokens.Type.body, modifier = Modifier.weight(1f))
                                SysaliaSwitch(launchAtLogin) { on ->
                                    LaunchAtLogin.setEnabled(on)
                                    // Re-reads the real setting rather than trusting the requested
                                    // value, so the switch shows the actual state if setEnabled
                                    // did not take effect.
                                    launchAtLogin = LaunchAtLogin.isEnabled()
                                }
                            }
                        }
                        // Pushes the Finish button to the bottom of the column.
                        Spacer(Modifier.weight(1f))
                        Button(onClick = finish) { Text("Finish") }
                    }
                }
            }
        }
    }
}
