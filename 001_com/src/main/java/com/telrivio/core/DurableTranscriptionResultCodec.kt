package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Losslessly preserves the complete word/segment result.
 */
object DurableTranscriptionResultCodec {
    private const val MAGIC = 0x44545253 // DTRS
    private const val VERSION = 1
    private const val MAX_TEXT_BYTES = 16 * 1024 * 1024
    private const val MAX_ITEMS = 1_000_000

    /**
     * Fields are written in a fixed order with no tags or names, so decode must read them in
     * exactly this order.
     */
    fun encode(value: Transcription): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(VERSION)
            out.writeText(value.text)
            out.writeText(value.language)
            out.writeDouble(value.duration)
            out.writeInt(value.words.size)
            value.words.forEach { word ->
                out.writeText(word.word)
                out.writeDouble(word.start)
                out.writeDouble(word.end)
            }
            out.writeInt(value.segments.size)
            value.segments.forEach { segment ->
                out.writeText(segment.text)
                out.writeDouble(segment.avgLogprob)
                out.writeDouble(segment.noSpeechProb)
                out.writeDouble(segment.compressionRatio)
                out.writeNullableDouble(segment.start)
                out.writeNullableDouble(segment.end)
            }
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): Transcription {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == MAGIC && input.readInt() == VERSION)
            val text = input.readText()
            val language = input.readText()
            val duration = input.readDouble()
            // The count is range-checked before the list is allocated, so a corrupt or negative
            // count cannot request a huge allocation.
            val wordCount = input.readInt().also { require(it in 0..MAX_ITEMS) }
            val words = List(wordCount) {
                TranscribedWord(input.readText(), input.readDouble(), input.readDouble())
            }
            val segmentCount = input.readInt().also { require(it in 0..MAX_ITEMS) }
            val segments = List(segmentCount) {
                TranscriptSegment(
                    input.readText(), input.readDouble(), input.readDouble(),
                    input.readDouble(), input.readNullableDouble(), input.readNullableDouble(),
                )
            }
            // Leftover bytes mean the layout did not match, so the blob is rejected.
            require(input.available() == 0)
            return Transcription(text, words, segments, language, duration)
        }
    }

    private fun DataOutputStream.writeText(value: String) {
        val encoded = value.toByteArray(Charsets.UTF_8)
        // Encode enforces the same byte limit that readText checks, so oversized text fails on
        // write rather than on read.
        require(encoded.size <= MAX_TEXT_BYTES)
        writeInt(encoded.size)
        write(encoded)
    }

    private fun DataInputStream.readText(): String {
        val size = readInt()
        // The size is in UTF-8 bytes, not characters: "é" is stored as 2 bytes.
        require(size in 0..MAX_TEXT_BYTES)
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }

    /**
     * A presence flag comes first: null costs 1 byte, a value 9.
     */
    private fun DataOutputStream.writeNullableDouble(value: Double?) {
        writeBoolean(value != null)
        value?.let(::writeDouble)
    }

    private fun DataInputStream.readNullableDouble(): Double? =
        if (readBoolean()) readDouble() else null
}
