/*
 * Decides from a WAV's samples whether to show the quiet-microphone message, requiring a finite
 * peak of at least 0.02 and one second of audio.
 */
package com.telrivio.core

object QuietMicPolicy {
    const val MINIMUM_SECONDS = 1.0
    const val MESSAGE = "No speech detected. Try speaking closer to your microphone."
    fun shouldNotify(wav: ByteArray): Boolean {
        val samples = AudioGate.decodePCM16(wav)
        // Duration at 16 kHz.
        return shouldNotify(AudioNormalize.peak(samples), samples.size / 16000.0)
    }
    fun shouldNotify(peak: Float, durationSeconds: Double): Boolean {
        return peak.isFinite() && peak >= AudioNormalize.silenceFloor && durationSeconds >= MINIMUM_SECONDS
    }
}
