package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.CRC32

/** Durable record of owners whose purge must still be completed. */
internal class DurableOwnerPurgeLedger(
    private val root: File,
) {
    @Synchronized
    fun force(userId: String) {
        require(userId.isNotBlank() && userId.length <= 1024)
        if (!root.exists() && !root.mkdirs()) throw IOException("cannot create durable owner purge ledger")
        val target = intentFile(userId)
        target.takeIf { it.isFile }?.let { existing ->
            runCatching { decode(existing.readBytes()) }.getOrNull()?.let {
                // The file name keeps only 40 hex characters of the digest, so a different id
                // decoding from this file is rejected instead of overwritten.
                require(it == userId) { "owner purge digest collision" }
                return
            }
        }
        // Write and fsync a temp file, then atomically replace and sync the directory, so a crash
        // leaves either the old intent or the complete new one.
        val temporary = File(root, target.name + ".tmp")
        FileOutputStream(temporary).use {
            it.write(encode(userId))
            it.flush()
            it.channel.force(true)
        }
        DurableTakeJournalStore.atomicReplace(temporary, target)
        DurableTakeJournalStore.forceDirectory(root)
    }

    @Synchronized
    fun pendingUserIds(): Set<String> {
        if (!root.isDirectory) return emptySet()
        // The ".tmp" files fail the suffix filter. Any corrupt intent makes decode throw, which
        // fails the whole listing.
        return root.listFiles { file -> file.isFile && file.name.endsWith(SUFFIX) }
            ?.mapTo(linkedSetOf()) { decode(it.readBytes()) }
            .orEmpty()
    }

    @Synchronized
    fun clear(userId: String) {
        val target = intentFile(userId)
        if (!target.exists()) return
        val current = decode(target.readBytes())
        // Refuse to delete an intent that belongs to a different id sharing this digest name.
        require(current == userId) { "owner purge intent mismatch" }
        if (!target.delete()) throw IOException("failed to clear durable owner purge intent")
        DurableTakeJournalStore.forceDirectory(root)
    }

    private fun intentFile(userId: String): File =
        File(root, userId.toByteArray(Charsets.UTF_8).sha256().take(40) + SUFFIX)

    private fun encode(userId: String): ByteArray {
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).use {
            it.writeInt(VERSION)
            it.writeUTF(userId)
        }
        val bytes = payload.toByteArray()
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use {
            it.writeInt(bytes.size)
            it.write(bytes)
            it.writeInt(CRC32().apply { update(bytes) }.value.toInt())
        }
        return output.toByteArray()
    }

    private fun decode(bytes: ByteArray): String {
        val framed = DataInputStream(ByteArrayInputStream(bytes))
        val length = framed.readInt()
        // Frame: 4-byte length, payload, 4-byte CRC. An exact size match rejects truncated input
        // and trailing bytes.
        require(length in 1..MAX_PAYLOAD_BYTES && framed.available() == length + 4)
        val payload = ByteArray(length).also(framed::readFully)
        val crc = framed.readInt()
        require(crc == CRC32().apply { update(payload) }.value.toInt())
        require(framed.available() == 0)
        val payloadInput = DataInputStream(ByteArrayInputStream(payload))
        require(payloadInput.readInt() == VERSION)
        val userId = payloadInput.readUTF()
        require(userId.isNotBlank() && userId.length <= 1024 && payloadInput.available() == 0)
        return userId
    }

    private fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString("") { "%02x".format(it) }

    private companion object {
        const val VERSION = 1
        // Version int, modified UTF-8 length prefix, and up to 3 bytes for each of 1024 chars.
        const val MAX_PAYLOAD_BYTES = 4 + 2 + 1024 * 3
        const val SUFFIX = ".owner-purge"
    }
}
