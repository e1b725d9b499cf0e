package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicBridgePlan
import ai.sysalia.windows.settings.MicDevices

/**
 * Adapts MicDevices.bluetoothBridgePlan to a plain (String) -> MicBridgePlan function.
 */
internal class BluetoothBridgePlanReference(private val receiver: MicDevices) : (String) -> MicBridgePlan? {
  override fun invoke(deviceName: String): MicBridgePlan? = receiver.bluetoothBridgePlan(deviceName)
}
