package ai.sysalia.windows.settings

import ai.sysalia.windows.data.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MicDeviceSetting(private val prefs: Prefs) {
    private val _deviceKey = MutableStateFlow(prefs.get(KEY_MIC_DEVICE) ?: MicDevice.DEFAULT.key)
    val deviceKey: StateFlow<String> = _deviceKey.asStateFlow()

    fun currentKey(): String = _deviceKey.value

    fun setDeviceKey(key: String) {
        // Trimming makes whitespace-only keys count as blank.
        val normalized = key.trim()
        _deviceKey.value = normalized
        // Blank keys are removed, not stored, so the next load falls back to DEFAULT's key.
        if (normalized.isEmpty()) prefs.remove(KEY_MIC_DEVICE) else prefs.put(KEY_MIC_DEVICE, normalized)
    }

    fun setDevice(device: MicDevice) = setDeviceKey(device.key)

    private companion object {
        const val KEY_MIC_DEVICE = "micDeviceKey"
    }
}
