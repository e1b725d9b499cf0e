package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.DataInputStream

/**
 * Any exception, from require, a short read or manifest decoding, makes the journal unrecoverable.
 */
internal object JournalValidator {
  fun isRecoverable(records: List<TakeJournalRecord>, manifest: DurableTakeManifest): Boolean =
    runCatching {
      require(records.isNotEmpty())
      var expectedRecord = 0L
      // Phase 0 is before START, 1 is recording, 2 is after STOP_INTENT, 3 is sealed and 4 is
      // tombstoned. No record type is accepted once phase is 4.
      var phase = 0
      val sourceSequences = HashMap<String, Long>()
      records.forEach { record ->
        require(record.sequence == expectedRecord++)
        when (record.type) {
          TakeJournalRecordType.START -> {
            require(phase == 0 && record.sequence == 0L)
            val start = ManifestCodec.decode(record.payload)
            // The START payload must match the manifest field by field.
            require(
              start.version == manifest.version &&
                start.recipeVersion == manifest.recipeVersion &&
                start.takeId == manifest.takeId &&
                start.owner == manifest.owner &&
                start.mode == manifest.mode &&
                start.recoveryPolicy == manifest.recoveryPolicy &&
                start.startRecipe == manifest.startRecipe &&
                start.createdAtEpochMs == manifest.createdAtEpochMs
            )
            phase = 1
          }
          TakeJournalRecordType.AUDIO -> {
            require(phase == 1)
            DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
              val source = input.readUTF()
              val sequence = input.readLong()
              val sampleRate = input.readInt()
              val bytes = input.readInt()
              // Each source numbers its audio chunks from 0 on its own. The PCM byte count must be
              // even and is checked against the remaining bytes before the buffer is allocated.
              require(
                source.isNotBlank() && sampleRate > 0 &&
                  bytes >= 0 && bytes % 2 == 0 &&
                  sequence == (sourceSequences[source] ?: 0L) &&
                  bytes <= input.available()
              )
              val pcm = ByteArray(bytes)
              input.readFully(pcm)
              require(input.available() == 0)
              sourceSequences[source] = sequence + 1L
            }
          }
          TakeJournalRecordType.TRUNCATE,
          TakeJournalRecordType.RESET_OR_REPLACE_PREFIX,
          TakeJournalRecordType.SPLICE -> {
            require(phase == 1)
          }
          TakeJournalRecordType.LOCAL_PARTIAL_UPDATE -> {
            require(phase == 1)
            DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
              val bytes = input.readInt()
              // Allows at most 260,000 UTF-8 bytes, and the decoded text must stay within 65,000
              // chars.
              require(bytes in 0..260_000 && bytes <= input.available())
              val text = ByteArray(bytes)
              input.readFully(text)
              require(input.available() == 0)
              require(text.toString(Charsets.UTF_8).length <= 65_000)
            }
          }
          TakeJournalRecordType.STOP_INTENT -> {
            require(phase == 1)
            phase = 2
          }
          TakeJournalRecordType.SEAL -> {
            require(phase == 2)
            DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
              require(input.readLong() >= 0L)
              val hash = input.readInt()
              // The digest must be exactly 32 bytes, which is Long.SIZE_BYTES times 4.
              require(hash == Long.SIZE_BYTES * 4)
              val digest = ByteArray(hash)
              input.readFully(digest)
              require(input.available() == 0)
            }
            phase = 3
          }
          TakeJournalRecordType.TOMBSTONE -> {
            require(phase in 1..3)
            phase = 4
          }
          TakeJournalRecordType.DURABILITY_FAILURE -> {
            error("journal records a durability failure")
          }
        }
      }
      require(phase != 0)
    }.isSuccess
}
