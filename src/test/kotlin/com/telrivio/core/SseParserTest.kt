package com.telrivio.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SseParserTest {
    /** A network chunk that ends inside a multi-byte character still yields the whole character. */
    @Test
    fun characterSplitAcrossChunksIsDecodedWhole() {
        val bytes = "data: {\"choices\":[{\"delta\":{\"content\":\"café\"}}]}\n".toByteArray(Charsets.UTF_8)
        val cut = bytes.indexOf(0xC3.toByte()) + 1
        val parser = SseParser()
        val events = parser.consume(bytes.copyOfRange(0, cut)) + parser.consume(bytes.copyOfRange(cut, bytes.size))
        assertEquals(listOf<EnhancementEvent>(EnhancementEvent.Content("café")), events)
    }
}
