package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.CRC32

/**
 * Frame: payload (magic, version, fields) followed by a 4-byte big-endian CRC32 of that payload.
 */
object ClipStorageReceiptCodec {
    private const val MAGIC = 0x44544352

    fun encode(value: ClipStorageReceipt): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { out ->
            out.writeInt(MAGIC)
            // Always writes version 3. Decode also accepts 1 and 2.
            out.writeInt(3)
            out.writeUTF(value.takeId)
            out.writeUTF(value.owner.userId)
            out.writeLong(value.owner.sessionGeneration)
            out.writeUTF(value.storagePath)
            out.writeBoolean(value.drainable)
            out.writeLong(value.cleanupAfterEpochMs)
            out.writeLong(value.retainUntilEpochMs)
            out.writeLong(value.nextReplayEpochMs)
        }
        val payload = buffer.toByteArray()
        val checksum = CRC32().apply { update(payload) }.value.toInt()
        // CRC32 of the payload appended as a big-endian int
        return payload + byteArrayOf(
            (checksum ushr 24).toByte(),
            (checksum ushr 16).toByte(),
            (checksum ushr 8).toByte(),
            checksum.toByte(),
        )
    }

    fun decode(bytes: ByteArray): ClipStorageReceipt {
        // 12 bytes is the floor: magic (4) + version (4) + CRC (4).
        require(bytes.size >= 12)
        val payload = bytes.copyOf(bytes.size - 4)
        val expected = CRC32().apply { update(payload) }.value.toInt()
        val actual = ByteBufferInt.read(bytes, bytes.size - 4)
        // The checksum is checked before any field is parsed, so corrupt bytes fail here.
        require(expected == actual)
        DataInputStream(ByteArrayInputStream(payload)).use { input ->
            require(input.readInt() == MAGIC)
            val version = input.readInt()
            require(version in 1..3)
            // Ids and path are lowercased on decode only, so a mixed-case receipt changes when
            // read back.
            val takeId = input.readUTF().lowercase()
            val owner = DurableTakeOwner(input.readUTF(), input.readLong())
            val storagePath = input.readUTF().lowercase()
            val drainable = input.readBoolean()
            val timedDeadline = input.readLong()
            // Arguments are evaluated in order, so retainUntil is read before nextReplay, matching
            // encode. Before v3, retainUntil is cleanup + 172,800,000 ms (48 h), saturating.
            // Before v2, nextReplay is 0.
            val receipt = ClipStorageReceipt(
                takeId = takeId,
                owner = owner,
                storagePath = storagePath,
                drainable = drainable,
                cleanupAfterEpochMs = timedDeadline,
                retainUntilEpochMs = if (version >= 3) input.readLong() else timedDeadline.saturatingAdd(172_800_000L),
                nextReplayEpochMs = if (version >= 2) input.readLong() else 0L
            )
            require(DurableClipStoragePath.isOwnedPath(receipt.storagePath, receipt.owner.userId, receipt.takeId))
            require(
                receipt.cleanupAfterEpochMs >= 0L &&
                    receipt.retainUntilEpochMs >= receipt.cleanupAfterEpochMs &&
                    receipt.nextReplayEpochMs >= 0L
            )
            // Trailing bytes after the last field are rejected.
            require(input.available() == 0)
            return receipt
        }
    }
}
