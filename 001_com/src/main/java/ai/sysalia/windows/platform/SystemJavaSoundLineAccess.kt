package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicDevices
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

/** [JavaSoundLineAccess] backed by the real `AudioSystem` state. */
internal object SystemJavaSoundLineAccess : JavaSoundLineAccess {

    override fun mixerInfoForKey(key: String): Mixer.Info? = MicDevices.mixerInfoForKey(key)

    override fun openBestLine(mixerInfo: Mixer.Info?): Pair<TargetDataLine, AudioFormat>? {
        // Rates are tried in the order of JAVA_SOUND_CANDIDATE_RATES, and the first one that is
        // both supported and obtainable wins, so that order sets the preference.
        for (rate in JAVA_SOUND_CANDIDATE_RATES) {
            val fmt = AudioFormat(rate.toFloat(), 16, 1, true, false)  // 16-bit mono PCM
            val info = DataLine.Info(TargetDataLine::class.java, fmt)
            // Check support on the selected device, or on the system default when
            // no device is selected.
            val supported = if (mixerInfo != null) {
                // A selected mixer that has gone away or throws counts as unsupported, so the loop
                // moves on to the next rate instead of failing.
                runCatching { AudioSystem.getMixer(mixerInfo).isLineSupported(info) }.getOrDefault(false)
            } else {
                AudioSystem.isLineSupported(info)
            }
            if (supported) {
                // getMixer(...).getLine(info) honors the selected device; without a
                // selection use the default line.
                val line = runCatching {
                    (if (mixerInfo != null) AudioSystem.getMixer(mixerInfo).getLine(info)
                    else AudioSystem.getLine(info)) as TargetDataLine
                }.getOrNull()
                // The line is returned unopened, so the caller opens it with the paired format.
                if (line != null) return line to fmt
            }
        }
        // Null when no candidate rate yields a line.
        return null
    }
}
