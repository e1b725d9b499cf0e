package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Locale
import java.util.zip.CRC32

internal object DeletionIntentCodec {
    private const val MAGIC = 0x4454444C // DTDL
    fun encode(takeId: String, owner: DurableTakeOwner, reason: String, storagePaths: Set<String>): ByteArray {
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(2)
            out.writeUTF(takeId)
            out.writeUTF(owner.userId)
            out.writeLong(owner.sessionGeneration)
            out.writeUTF(reason)
            // Sorting makes the bytes deterministic, so equal path sets always encode identically
            // whatever the set's iteration order.
            val sorted = storagePaths.sorted()
            out.writeInt(sorted.size)
            sorted.forEach { out.writeUTF(it) }
        }
        val bytes = payload.toByteArray()
        val crc = CRC32().apply { update(bytes) }
        val crcValue = crc.value.toInt()
        // Payload is followed by its big-endian CRC32.
        return bytes + byteArrayOf(
            (crcValue ushr 24).toByte(), (crcValue ushr 16).toByte(),
            (crcValue ushr 8).toByte(), crcValue.toByte(),
        )
    }

    fun decode(bytes: ByteArray): DeletionIntent {
        // Twelve bytes covers magic, version and CRC, and keeps the body length non-negative.
        require(bytes.size >= 12)
        val body = bytes.copyOf(bytes.size - 4)
        val crc = CRC32().apply { update(body) }
        require(crc.value.toInt() == ByteBufferInt.read(bytes, bytes.size - 4))
        DataInputStream(ByteArrayInputStream(body)).use { input ->
            require(input.readInt() == MAGIC)
            val version = input.readInt()
            // Version 1 records carry no path list and decode with an empty set.
            require(version in 1..2)
            val takeId = input.readUTF()
            val owner = DurableTakeOwner(input.readUTF(), input.readLong())
            val reason = input.readUTF()
            val paths = if (version >= 2) {
                val count = input.readInt()
                require(count in 0..1000)
                // Locale.ROOT keeps lowercasing independent of the device locale.
                List(count) { input.readUTF().lowercase(Locale.ROOT) }.toSet()
            } else emptySet()
            // A single path not owned by this user and take rejects the whole record.
            require(paths.all { DurableClipStoragePath.isOwnedPath(it, owner.userId, takeId) })
            // Trailing bytes after the last field are rejected, as is a blank take id.
            return DeletionIntent(takeId, owner, reason, paths).also { require(it.takeId.isNotBlank() && input.available() == 0) }
        }
    }
}
