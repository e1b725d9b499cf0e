/*
 * Shows a fixed-size sign-in window whose form state is kept in remembered Compose state inside
 * the window content. Each action passes through the local run helper. It marks the form busy,
 * clears the last error, launches the backend call in the window's coroutine scope, and on failure
 * writes a readable message back into error for display. The codeSent flag switches the form
 * between the password path and the emailed-code path, and editing the email always returns it to
 * the password path. Theme and window chrome follow LocalAppearanceDark.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.platform.WindowChrome
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.telrivio.core.DictateException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sign-in: email and password, or an emailed code (send, then verify). A failure shows its
 * message, or the server's reason for a refused request. The window goes away by itself once a
 * session exists; closing it quits.
 */
@Composable
fun SignInWindow(backend: Backend.Wiring, onQuit: () -> Unit) {
    // Read outside Window so that both the chrome effect and SysaliaTheme below key on the same
    // value.
    val dark = LocalAppearanceDark.current
    Window(
        onCloseRequest = onQuit,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(420.dp, 560.dp)),
        title = "Sign in to Sysalia",
        icon = TrayIconPainter,
        resizable = false,
    ) {
        // Keyed on dark, so the chrome is applied on first composition and again each time the
        // appearance flips.
        LaunchedEffect(dark) { WindowChrome.apply(window, dark) }
        // Coroutines launched here are cancelled when the window content leaves composition.
        val scope = rememberCoroutineScope()
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        var codeSent by remember { mutableStateOf(false) }
        var busy by remember { mutableStateOf(false) }
        // Null means no message is shown under the form.
        var error by remember { mutableStateOf<String?>(null) }
        // Every button that calls run is disabled while busy, so a second request cannot be
        // started from this form until the first one finishes.
        fun run(block: suspend () -> Unit) {
            busy = true
            error = null
            scope.launch {
                try {
                    // Any state change inside the block, such as codeSent = true, happens only if
                    // the backend call returned without throwing.
                    block()
                } catch (e: DictateException.Http) {
                    // The server's reason, read as SupabaseAuth.sessionFrom reads it: error_description, then msg.
                    val json = runCatching { JSONObject(e.body) }.getOrNull()
                    // A body of {"msg":"x"} shows x, and error_description wins when both keys are
                    // present. A body that is not JSON makes JSONObject throw, so runCatching
                    // yields null and the generic text is shown instead.
                    error = (json?.opt("error_description") ?: json?.opt("msg"))?.toString() ?: "Something went wrong. Try again."
                } catch (e: Exception) {
                    // Every other failure, including non-Http DictateException cases, shows its
                    // own message, or the generic text when that message is null.
                    error = e.message ?: "Something went wrong. Try again."
                } finally {
                    // Runs on success and on failure alike, so the buttons are enabled again
                    // either way.
                    busy = false
                }
            }
        }
        SysaliaTheme(dark = dark) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.padding(DesignTokens.Space.xxl),
                    verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.md),
                ) {
                    Canvas(Modifier.size(48.dp)) { drawMotionPhraseMark() }
                    Text("Sign in to Sysalia", style = DesignTokens.Type.title)
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it; codeSent = false },
                        label = { Text("Email") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (!codeSent) {
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Password") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The email is trimmed but the password is sent exactly as typed. A
                        // password of only spaces still enables the button, because only
                        // isNotEmpty is checked.
                        Button(
                            onClick = { run { backend.session.signInWithPassword(email.trim(), password) } },
                            enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Sign in") }
                        TextButton(
                            onClick = { run { backend.session.requestCode(email.trim()); codeSent = true } },
                            enabled = !busy && email.isNotBlank(),
                        ) { Text("Email me a sign-in code instead") }
                    } else {
                        Text("We sent a code to ${email.trim()}.", style = DesignTokens.Type.label)
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            label = { Text("Code") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The code is trimmed before verifying, so pasted surrounding spaces do
                        // not count.
                        Button(
                            onClick = { run { backend.session.verifyCode(email.trim(), code.trim()) } },
                            enabled = !busy && code.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Verify code") }
                        Row {
                            // Resend keeps the view and whatever code was already typed.
                            TextButton(onClick = { run { backend.session.requestCode(email.trim()) } }, enabled = !busy) { Text("Resend") }
                            // Only the code is cleared, so the password typed earlier is still
                            // there.
                            TextButton(onClick = { codeSent = false; code = "" }, enabled = !busy) { Text("Use password") }
                        }
                    }
                    error?.let { Text(it, color = LocalInk.current.error, style = DesignTokens.Type.label) }
                    // This button is not gated by busy, so the user can quit while a request is
                    // still running.
                    TextButton(onClick = onQuit) { Text("Quit Sysalia") }
                }
            }
        }
    }
}
