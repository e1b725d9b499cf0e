package com.telrivio.core

import java.io.File

/**
 * Two slots are chosen by generation parity, so an interrupted write can only damage the slot
 * being replaced.
 */
internal object ManifestFiles {
    private const val SLOT_A = "manifest.a"
    private const val SLOT_B = "manifest.b"

    /**
     * Missing or corrupt slots are skipped. Returns null when neither decodes, otherwise the
     * higher generation.
     */
    fun readLatest(dir: File): DurableTakeManifest? = listOf(
        File(dir, SLOT_A), File(dir, SLOT_B)
    ).mapNotNull { file -> runCatching { ManifestCodec.decode(file.readBytes()) }.getOrNull() }
        .maxByOrNull { it.generation }

    fun writeNext(dir: File, value: DurableTakeManifest): DurableTakeManifest {
        val next = value.copy(generation = value.generation + 1)
        // For example, generation 4 becomes 5 and goes to manifest.b, leaving generation 4 in
        // manifest.a.
        val stable = File(dir, if (next.generation % 2L == 0L) SLOT_A else SLOT_B)
        val temporary = File(dir, "${stable.name}.tmp")
        // Data is synced before the rename, so the stable name never holds a partial write.
        temporary.outputStream().use { output ->
            output.write(ManifestCodec.encode(next))
            output.flush()
            output.channel.force(true)
        }
        DurableTakeJournalStore.atomicReplace(temporary, stable)
        // Makes the rename itself durable.
        DurableTakeJournalStore.forceDirectory(dir)
        return next
    }
}
