package ai.sysalia.windows.settings

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

object MicDevices {

    /** 16 kHz / 16-bit / mono signed / little-endian capture format. */
    val captureFormat: AudioFormat = AudioFormat(16_000f, 16, 1, true, false)

    /** Rates probed only when the preferred rate is unsupported. */
    private val probeRates = intArrayOf(48_000, 44_100, 32_000, 16_000)

    /** Config key for a device: its trimmed name, e.g. `"Headset (WH-1000XM3 Hands-Free)"`. */
    fun keyFor(info: Mixer.Info): String = info.name?.trim().orEmpty()

    /** Whether [mixer] can open [format] (or one of the probe rates) for capture. */
    fun supportsCapture(mixer: Mixer, format: AudioFormat = captureFormat): Boolean = runCatching {
        // Any exception from the mixer counts as no capture support. Probe rates are tried only
        // after the preferred format fails, and they keep its 16-bit mono signed little-endian
        // layout.
        mixer.isLineSupported(DataLine.Info(TargetDataLine::class.java, format)) ||
            probeRates.any { rate -> mixer.isLineSupported(DataLine.Info(TargetDataLine::class.java, AudioFormat(rate.toFloat(), 16, 1, true, false))) }
    }.getOrDefault(false)

    /**
     * The capture devices that can be picked, as a keyed [MicDevice] list starting with
     * [MicDevice.DEFAULT]. Mixers with an empty or duplicate key, mixers that cannot be obtained,
     * and mixers that do not support capture are skipped.
     *
     * [mixers]/[mixerProvider]/[format] are injectable.
     */
    fun available(
        mixers: Array<Mixer.Info> = AudioSystem.getMixerInfo(),
        mixerProvider: (Mixer.Info) -> Mixer = { AudioSystem.getMixer(it) },
        format: AudioFormat = captureFormat,
    ): List<MicDevice> {
        // Insertion order keeps DEFAULT first and the rest in mixer order. The map also dedupes by
        // key.
        val seen = LinkedHashMap<String, MicDevice>()
        // Seeding DEFAULT first means a mixer whose key equals DEFAULT's key is skipped.
        seen[MicDevice.DEFAULT.key] = MicDevice.DEFAULT
        for (info in mixers) {
            val key = keyFor(info)
            // The first capture-capable mixer with a key wins. A same-key mixer that failed the
            // capture check does not block a later one.
            if (key.isEmpty() || key in seen) continue
            // A mixer that throws when obtained is skipped, not fatal.
            val mixer = runCatching { mixerProvider(info) }.getOrNull() ?: continue
            if (!supportsCapture(mixer, format)) continue
            // The key is trimmed but the label keeps the raw name.
            seen[key] = MicDevice(key, info.name)
        }
        return seen.values.toList()
    }

    /** The mixer whose [keyFor] equals [key], or null when the key is empty or unknown. */
    fun mixerInfoForKey(key: String?, mixers: Array<Mixer.Info> = AudioSystem.getMixerInfo()): Mixer.Info? {
        // A null or empty key stands for the default selection, so no mixer matches.
        if (key.isNullOrEmpty()) return null
        return mixers.firstOrNull { keyFor(it) == key }
    }

    /** True for the Windows mapper device whose name starts with `Primary Sound`. */
    fun isMapperPseudoDevice(info: Mixer.Info): Boolean =
        info.name.orEmpty().trim().lowercase().startsWith("primary sound")

    /** Heuristic: a Bluetooth hands-free / headset-service capture endpoint (`Headset (…)` or Hands-Free). */
    fun isBluetoothHandsFree(info: Mixer.Info): Boolean {
        val name = info.name.orEmpty().lowercase()
        // The prefix alone is enough, so the description is not needed.
        if (name.startsWith(HEADSET_PREFIX)) return true
        val description = info.description.orEmpty().lowercase()
        return ("$name $description").let { hay -> BLUETOOTH_MARKERS.any { it in hay } }
    }

    /**
     * The bridge plan for [selectedKey], or null when no swap should happen.
     *
     * A plan is made only when the effective selection is a BT hands-free endpoint. The other mic is
     * chosen among capture-capable, non-BT mics with a different key: prefer a named mic, fall back to
     * the `Primary Sound …` pseudo device.
     *
     * [mixers]/[mixerProvider]/[format] match [available] and are injectable.
     */
    fun bluetoothBridgePlan(
        selectedKey: String?,
        mixers: Array<Mixer.Info> = AudioSystem.getMixerInfo(),
        mixerProvider: (Mixer.Info) -> Mixer = { AudioSystem.getMixer(it) },
        format: AudioFormat = captureFormat,
    ): MicBridgePlan? {
        // No explicit pick: take the first capture-capable BT hands-free mic.
        val selected = if (selectedKey.isNullOrEmpty()) {
            // Auto-detect only when nothing is picked. An explicit non-BT pick returns null below.
            mixers.firstOrNull { isBluetoothHandsFree(it) && runCatching { supportsCapture(mixerProvider(it), format) }.getOrDefault(false) }
        } else {
            mixerInfoForKey(selectedKey, mixers)
        } ?: return null
        if (!isBluetoothHandsFree(selected)) return null   // not a BT mic — no swap

        // Comparing by key also excludes other entries that share the selected mic's name.
        val selectedKeyResolved = keyFor(selected)
        fun qualifies(m: Mixer.Info): Boolean {
            val k = keyFor(m)
            // Swapping to another hands-free endpoint would not leave hands-free mode.
            if (k.isEmpty() || k == selectedKeyResolved || isBluetoothHandsFree(m)) return false
            return runCatching { supportsCapture(mixerProvider(m), format) }.getOrDefault(false)
        }
        // Prefer a real named mic; fall back to the Primary Sound pseudo device.
        val primary =
            mixers.firstOrNull { !isMapperPseudoDevice(it) && qualifies(it) }
                ?: mixers.firstOrNull { isMapperPseudoDevice(it) && qualifies(it) }
                ?: return null

        return MicBridgePlan(selected, primary)
    }

    private const val HEADSET_PREFIX = "headset ("
    private val BLUETOOTH_MARKERS = listOf("hands-free", "hands free", "bluetooth")
}
