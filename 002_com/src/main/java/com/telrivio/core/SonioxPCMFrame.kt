/*
 * One block of 16 kHz mono PCM16 audio queued for the Soniox stream, stamped with the host capture
 * time (seconds on the System.nanoTime clock) that the lag check measures against.
 */
package com.telrivio.core

class SonioxPCMFrame(
    val samples16k: ShortArray,
    val hostCaptureTimeSeconds: Double,
) {
    /** Payload size on the wire: two bytes per sample. */
    val byteCount: Int get() = samples16k.size * 2
}
