package ai.sysalia.windows.ui

import ai.sysalia.windows.settings.MicDevice
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A microphone menu row's text: the device name, checked when it is the selected device. */
@Composable
internal fun MicrophoneDeviceLabel(mic: MicDevice, selectedKey: String) {
    Text(if (mic.key == selectedKey) "\u2713 ${mic.name}" else mic.name, style = DesignTokens.Type.label)
}
