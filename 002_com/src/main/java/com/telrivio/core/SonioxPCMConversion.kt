/*
 * Converts normalized float audio to the signed 16-bit samples the Soniox stream sends, with the
 * same scaling as CapturePcm16.
 */
package com.telrivio.core

object SonioxPCMConversion {
    fun floatToInt16(samples: FloatArray): ShortArray = ShortArray(samples.size) { index ->
        (samples[index].coerceIn(-1f, 1f) * 32768f)
            .toInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
    }
}
