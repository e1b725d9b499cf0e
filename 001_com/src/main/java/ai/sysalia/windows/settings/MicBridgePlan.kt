package ai.sysalia.windows.settings

import javax.sound.sampled.Mixer

/**
 * Pairs a Bluetooth mixer with a primary one; neither may be null.
 */
data class MicBridgePlan(
    val bluetooth: Mixer.Info,
    val primary: Mixer.Info,
)
