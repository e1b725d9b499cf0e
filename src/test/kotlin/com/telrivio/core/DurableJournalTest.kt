/*
 * Drives the durable capture path through its codecs and through crash recovery. The first two
 * tests round-trip a journal record, an outbox manifest and a clip receipt, then change one byte
 * of each and expect the strict reader to refuse it. The third journals two PCM chunks and
 * requests a stop, then abandons the store without sealing. A second store over the same directory
 * must then find, seal and complete the take, looked up by the shared owner's user id and session
 * generation.
 */
package com.telrivio.core

import java.io.File
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DurableJournalTest {
    /**
     * One owner for every manifest and receipt here; recoverable() is later queried with these
     * same two values.
     */
    private val owner = DurableTakeOwner("user-1", 1)

    private fun recipe() = DurableTakeStartRecipe(
        mode = DurableTakeMode.NORMAL,
        formattingMode = "auto",
        engine = "groq",
        languages = listOf("en"),
        romanize = false,
        dictionarySnapshot = DurableDictionarySnapshot.capture(UserDictionary()),
        purpose = DurableTakePurpose.DICTATION,
        destinationPolicy = DurableDestinationPolicy.HISTORY_OR_COPY,
        localDay = "2026-01-02",
    )

    @Test
    fun `journal record reads back and a corrupt CRC is refused`(@TempDir dir: File) {
        val record = TakeJournalRecord(TakeJournalRecordType.AUDIO, 0, 123L, byteArrayOf(1, 2, 3))
        val bytes = JournalCodec.encode(record)
        val file = File(dir, "take.journal").apply { writeBytes(bytes) }
        // The scan is handed the exact byte length of the one encoded record and is expected to
        // return exactly one record with matching fields and payload.
        val read = JournalCodec.scanCommitted(file, bytes.size.toLong(), true)!!.records.single()
        assertEquals(listOf(record.type, record.sequence, record.monotonicNanos), listOf(read.type, read.sequence, read.monotonicNanos))
        assertArrayEquals(record.payload, read.payload)

        // Changing one byte near the end keeps the length the same, so the strict scan is expected
        // to refuse the file with null instead of returning altered data.
        file.writeBytes(bytes.copyOf().also { it[it.size - 5] = 9 })
        assertNull(JournalCodec.scanCommitted(file, bytes.size.toLong(), true))
        // The repairing scan keeps only the valid prefix, here nothing.
        assertEquals(0, JournalCodec.scanAndRepair(file).records.size)
        // The repair also truncates the file to that prefix, here down to zero bytes.
        assertEquals(0L, file.length())
    }

    @Test
    fun `outbox manifest and clip receipt read back and corrupt CRCs are refused`() {
        val manifest = DurableTakeOutboxManifest(takeId = UUID.randomUUID().toString(), owner = owner, startRecipe = recipe())
        val bytes = OutboxCodec.encode(manifest)
        assertEquals(manifest, OutboxCodec.decode(bytes))
        assertThrows<IllegalArgumentException> { OutboxCodec.decode(bytes.copyOf().also { it[it.size - 1]++ }) }

        val takeId = UUID.randomUUID().toString()
        val receipt = ClipStorageReceipt(
            takeId, owner, "clips/user-1/$takeId/${UUID.randomUUID()}.m4a",
            drainable = true, cleanupAfterEpochMs = 10, retainUntilEpochMs = 20, nextReplayEpochMs = 5,
        )
        val receiptBytes = ClipStorageReceiptCodec.encode(receipt)
        assertEquals(receipt, ClipStorageReceiptCodec.decode(receiptBytes))
        assertThrows<IllegalArgumentException> { ClipStorageReceiptCodec.decode(receiptBytes.copyOf().also { it[it.size - 1]++ }) }
    }

    @Test
    fun `an unsealed take survives a crash and is recovered by a reopened store`(@TempDir root: File) {
        val manifest = DurableTakeManifest(
            takeId = UUID.randomUUID().toString(), owner = owner,
            recoveryPolicy = TakeRecoveryPolicy.HISTORY_OR_COPY, startRecipe = recipe(), createdAtEpochMs = 1L,
        )
        // The repeating pattern 0..10 across 640 bytes makes any lost or reordered chunk show up
        // in the final byte comparison.
        val pcm = ByteArray(640) { (it % 11).toByte() }
        val journal = DurableTakeJournalStore(root).begin(manifest, 1L shl 20)
        assertTrue(journal.tryAudioPcm16("main", 0, 16_000, pcm.copyOfRange(0, 320)))
        assertTrue(journal.tryAudioPcm16("main", 1, 16_000, pcm.copyOfRange(320, 640)))
        assertTrue(journal.stopIntent())
        // stopIntent only asks for the stop, so the test polls every 10 ms for up to five seconds
        // (5,000,000,000 ns) until the state reads STOPPING.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (journal.state != DurableTakeState.STOPPING && System.nanoTime() < deadline) Thread.sleep(10)
        // The process "crashes" here: no seal, no close. A new store over the same directory finds the take.
        val reopened = DurableTakeJournalStore(root)
        val found = reopened.recoverable(owner.userId, owner.sessionGeneration).single()
        assertEquals(manifest.takeId, found.manifest.takeId)
        assertEquals(DurableTakeState.STOPPING, found.manifest.state)

        val sealed = reopened.finalizeInterruptedCapture(manifest.takeId, owner)!!
        assertEquals(DurableTakeState.RECORDED_LOCAL, sealed.manifest.state)
        assertEquals(640L, sealed.manifest.sealedPcmBytes)
        assertArrayEquals(pcm, sealed.reconstructPcm16())
        assertTrue(reopened.markCompleted(manifest.takeId, owner))
    }
}
