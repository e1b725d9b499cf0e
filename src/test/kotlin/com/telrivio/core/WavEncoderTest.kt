/*
 * Checks the 44-byte WAV header WavEncoder writes, that its data section equals CapturePcm16's
 * encoding, and that decoding and duration agree with it.
 */
package com.telrivio.core

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavEncoderTest {
    @Test
    fun `wav has a 44-byte header and round-trips its samples`() {
        val samples = floatArrayOf(0f, 0.5f, -0.5f, 1f, -1f)
        val wav = WavEncoder.encode(samples, 16_000)
        // Callers count samples as (size - 44) / 2.
        assertEquals(samples.size, (wav.size - 44) / 2)
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        // Offsets follow the standard WAV layout: the RIFF size excludes its own 8-byte id and
        // size, 24 holds the sample rate, 34 the bits per sample and 40 the data length.
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals(16_000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(wav.size - 44, header.getInt(40))
        // The data section is exactly the journal's PCM16 encoding of the same samples.
        assertArrayEquals(CapturePcm16.encode(samples), wav.copyOfRange(44, wav.size))
        assertArrayEquals(floatArrayOf(0f, 0.5f, -0.5f, 1f, -1f), AudioGate.decodePCM16(wav), 1e-4f)
        // 5 samples × 1600 = 8000 is expected to give 0.5 s, consistent with 16,000 samples per
        // second.
        assertEquals(0.5, WavEncoder.duration((wav.size - 44) / 2 * 1600))
    }
}
