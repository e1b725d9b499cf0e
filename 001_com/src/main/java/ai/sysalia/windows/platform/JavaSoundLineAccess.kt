package ai.sysalia.windows.platform

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

/**
 * openBestLine accepts a null Mixer.Info, so a failed key lookup can be passed straight in.
 */
interface JavaSoundLineAccess {
  fun mixerInfoForKey(key: String): Mixer.Info?
  fun openBestLine(mixerInfo: Mixer.Info?): Pair<TargetDataLine, AudioFormat>?
}
