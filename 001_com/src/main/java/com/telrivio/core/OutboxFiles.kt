package com.telrivio.core

import java.io.File
import java.io.FileOutputStream

/** Stores the durable outbox manifest in two alternating slots; reads return the highest valid generation. */
internal object OutboxFiles {
  private const val SLOT_A_FILE_NAME = "outbox.a"
  private const val SLOT_B_FILE_NAME = "outbox.b"

  fun readLatest(dir: File): DurableTakeOutboxManifest? {
    val files = listOf(File(dir, SLOT_A_FILE_NAME), File(dir, SLOT_B_FILE_NAME))
    // Missing or undecodable slots are skipped, so this returns null only when neither slot
    // decodes.
    return files.mapNotNull { file ->
      runCatching { OutboxCodec.decode(file.readBytes()) }.getOrNull()
    }.maxByOrNull { it.generation }
  }

  fun writeNext(dir: File, value: DurableTakeOutboxManifest): DurableTakeOutboxManifest {
    val next = value.copy(generation = value.generation + 1L)
    // Consecutive generations alternate slots, so an interrupted write leaves the other slot's
    // previous generation readable. For example, 4 becomes 5 and goes to outbox.b.
    val file = File(dir, if (next.generation % 2L == 0L) SLOT_A_FILE_NAME else SLOT_B_FILE_NAME)
    val temp = File(dir, file.name + ".tmp")
    FileOutputStream(temp).use { stream ->
      stream.write(OutboxCodec.encode(next))
      stream.flush()
      // Forced to disk before the rename so the slot is never swapped for unflushed bytes.
      stream.channel.force(true)
    }
    DurableTakeJournalStore.atomicReplace(temp, file)
    DurableTakeJournalStore.forceDirectory(dir)
    return next
  }
}
