/*
 * Serializes journal records into a fixed binary layout with a trailing CRC32, and reads them back
 * from a file. encode builds the bytes for one record. scanAndRepair walks the file from offset
 * zero and collects records until the first malformed or incomplete one, then cuts the file at
 * that point. scanCommitted instead requires that a caller-supplied byte count be covered exactly
 * by valid records, and returns null otherwise. Both scanners read the header into its own buffer
 * so that the same bytes can feed the checksum.
 */
package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32

// Record format: header (magic, version, type, sequence, nanos, payload length),
// payload, then a CRC32 over header and payload.
object JournalCodec {
    private const val MAGIC = 0x44544A52
    private const val FORMAT_VERSION = 3
    /**
     * 4 magic + 4 version + 1 type + 8 sequence + 8 nanos + 4 length = 29.
     */
    private const val HEADER_BYTES = 29
    private const val MAX_PAYLOAD = 64 * 1024 * 1024

    /**
     * validBytes is the offset just past the last accepted record, which is also the file length
     * after a repair.
     */
    data class Scan(val records: List<TakeJournalRecord>, val validBytes: Long)

    fun encode(record: TakeJournalRecord): ByteArray {
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(FORMAT_VERSION)
            out.writeByte(record.type.wire)
            out.writeLong(record.sequence)
            out.writeLong(record.monotonicNanos)
            out.writeInt(record.payload.size)
            out.write(record.payload)
        }
        val bytes = body.toByteArray()
        /**
         * The checksum covers header and payload and is appended big-endian, so readInt in the
         * scanners returns the same Int.
         */
        val crc = CRC32().apply { update(bytes) }.value.toInt()
        return bytes + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    /** Scan and truncate the longest valid prefix. */
    fun scanAndRepair(file: File): Scan {
        if (!file.isFile) return Scan(emptyList(), 0L)
        val records = mutableListOf<TakeJournalRecord>()
        var valid = 0L
        RandomAccessFile(file, "rw").use { raf ->
            while (raf.length() - valid >= HEADER_BYTES + 4) {
                raf.seek(valid)
                val headerBytes = ByteArray(HEADER_BYTES)
                try { raf.readFully(headerBytes) } catch (e: EOFException) { break }
                val input = DataInputStream(ByteArrayInputStream(headerBytes))
                if (input.readInt() != MAGIC) break
                if (input.readInt() != FORMAT_VERSION) break
                // A type byte that fromWire rejects, by throwing or returning null, ends the scan
                // like any other corruption.
                val type = runCatching { TakeJournalRecordType.fromWire(input.readUnsignedByte()) }.getOrNull() ?: break
                val sequence = input.readLong()
                val nanos = input.readLong()
                val length = input.readInt()
                // Rejects negative or oversized lengths before allocating, and any record whose
                // payload and CRC would run past the file end; at valid 0 with length 100 the file
                // needs 133 bytes.
                if (length !in 0..MAX_PAYLOAD || raf.length() - valid < HEADER_BYTES + length + 4L) break
                val payload = ByteArray(length).also(raf::readFully)
                val expectedCrc = raf.readInt()
                val actualCrc = CRC32().apply { update(headerBytes); update(payload) }.value.toInt()
                if (actualCrc != expectedCrc) break
                records += TakeJournalRecord(type, sequence, nanos, payload)
                valid += HEADER_BYTES + length + 4L
            }
            // Everything after the first bad record is discarded, including any valid records that
            // follow it.
            if (raf.length() != valid) raf.setLength(valid)
        }
        return Scan(records, valid)
    }

    /**
     * Returns the records only if exactly the first [committedBytes] bytes hold valid records,
     * otherwise null. Optionally truncates anything after the committed bytes.
     */
    fun scanCommitted(file: File, committedBytes: Long, truncateUncommittedTail: Boolean): Scan? {
        // Zero committed bytes counts as no commit, so it yields null rather than an empty Scan.
        if (!file.isFile || committedBytes <= 0L || file.length() < committedBytes) return null
        val records = mutableListOf<TakeJournalRecord>()
        var valid = 0L
        RandomAccessFile(file, "rw").use { raf ->
            while (valid < committedBytes) {
                // If fewer than 33 committed bytes remain, the commit point falls inside a record.
                if (committedBytes - valid < HEADER_BYTES + 4) return null
                raf.seek(valid)
                val headerBytes = ByteArray(HEADER_BYTES)
                try { raf.readFully(headerBytes) } catch (e: EOFException) { return null }
                val input = DataInputStream(ByteArrayInputStream(headerBytes))
                if (input.readInt() != MAGIC || input.readInt() != FORMAT_VERSION) return null
                val type = runCatching { TakeJournalRecordType.fromWire(input.readUnsignedByte()) }.getOrNull() ?: return null
                val sequence = input.readLong()
                val nanos = input.readLong()
                val length = input.readInt()
                if (length !in 0..MAX_PAYLOAD) return null
                val recordEnd = valid + HEADER_BYTES + length + 4L
                // A record that straddles committedBytes means the commit point is not on a record
                // boundary.
                if (recordEnd > committedBytes) return null
                val payload = ByteArray(length).also {
                    try {
                        raf.readFully(it)
                    } catch (e: EOFException) {
                        return null
                    }
                }
                val expectedCrc = try {
                    raf.readInt()
                } catch (e: EOFException) {
                    return null
                }
                val actualCrc = CRC32().apply { update(headerBytes); update(payload) }.value.toInt()
                if (actualCrc != expectedCrc) return null
                records += TakeJournalRecord(type, sequence, nanos, payload)
                valid = recordEnd
            }
            if (valid != committedBytes) return null
            // Only bytes past the committed region are removed, and force(true) flushes the new
            // length and metadata to storage before returning.
            if (truncateUncommittedTail && raf.length() > committedBytes) {
                raf.setLength(committedBytes)
                raf.channel.force(true)
            }
        }
        return Scan(records, committedBytes)
    }
}
