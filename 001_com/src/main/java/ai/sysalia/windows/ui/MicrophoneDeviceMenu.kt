package ai.sysalia.windows.ui

import ai.sysalia.windows.settings.MicDevice
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.MicrophoneDeviceMenu(
    microphones: List<MicDevice>,
    selectedMicrophoneKey: String,
    onMicrophoneSelected: (MicDevice) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // One item per device, in list order; an empty list shows no items.
    microphones.forEach { mic ->
        DropdownMenuItem(
            text = { MicrophoneDeviceLabel(mic, selectedMicrophoneKey) },
            // Selecting a device reports it and closes the menu
            onClick = remember(onMicrophoneSelected, mic) {
                {
                    // The callback runs before the menu closes, so it sees the menu still
                    // expanded.
                    onMicrophoneSelected(mic)
                    expanded.value = false
                }
            },
        )
    }
}
