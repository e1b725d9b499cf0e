package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32

object JournalCodec {
  private const val MAGIC = 0x44544A52
  /**
   * Magic 4 + version 4 + type 1 + sequence 8 + nanos 8 + length 4 = 29 bytes. The 4-byte CRC
   * comes after the payload, so a 100-byte payload takes 133 bytes in all.
   */
  private const val HEADER_BYTES = 29
  private const val MAX_PAYLOAD = 64 * 1024 * 1024

  data class Scan(
    val records: List<TakeJournalRecord>,
    val validBytes: Long,
  )

  // Record layout: magic, version, type, sequence, nanos, payload length, payload, then a CRC32 of all of it.
  fun encode(record: TakeJournalRecord): ByteArray {
    val body = ByteArrayOutputStream()
    DataOutputStream(body).use { out ->
      out.writeInt(MAGIC)
      out.writeInt(3)
      out.writeByte(record.type.wire)
      out.writeLong(record.sequence)
      out.writeLong(record.monotonicNanos)
      out.writeInt(record.payload.size)
      out.write(record.payload)
    }
    val bytes = body.toByteArray()
    /**
     * The CRC covers header and payload and is appended big-endian, which matches readInt when
     * scanning.
     */
    val crc = CRC32().apply { update(bytes) }.value.toInt()
    return bytes + byteArrayOf(
      (crc ushr 24).toByte(),
      (crc ushr 16).toByte(),
      (crc ushr 8).toByte(),
      crc.toByte(),
    )
  }

  /**
   * Keeps the longest prefix of whole, CRC-checked records and cuts the file back to it. A missing
   * file gives no records and zero valid bytes.
   */
  fun scanAndRepair(file: File): Scan {
    if (!file.isFile) return Scan(emptyList(), 0)
    val out = ArrayList<TakeJournalRecord>()
    var valid = 0L
    RandomAccessFile(file, "rw").use { raf ->
      while (raf.length() - valid >= HEADER_BYTES + 4) {
        raf.seek(valid)
        val header = ByteArray(HEADER_BYTES)
        try {
          raf.readFully(header)
        } catch (_: EOFException) {
          break
        }
        val input = DataInputStream(ByteArrayInputStream(header))
        if (input.readInt() != MAGIC || input.readInt() != 3) break
        val type = runCatching { TakeJournalRecordType.fromWire(input.readUnsignedByte()) }.getOrNull() ?: break
        val sequence = input.readLong()
        val monotonicNanos = input.readLong()
        val length = input.readInt()
        // The length is bounded before allocating, so a corrupt length cannot ask for a huge
        // buffer or read past the end of the file.
        if (length < 0 || length > MAX_PAYLOAD || raf.length() - valid < HEADER_BYTES + length + 4) break
        val payload = ByteArray(length)
        raf.readFully(payload)
        val stored = raf.readInt()
        val crc = CRC32().apply {
          update(header)
          update(payload)
        }.value.toInt()
        if (crc != stored) break
        out += TakeJournalRecord(type, sequence, monotonicNanos, payload)
        valid += HEADER_BYTES + length + 4L
      }
      // Drop any torn or corrupt tail after the last valid record.
      if (raf.length() != valid) raf.setLength(valid)
    }
    return Scan(out, valid)
  }

  /**
   * Unlike scanAndRepair, any bad record inside the committed range fails the whole scan with
   * null. A zero commit or a file shorter than the commit also gives null.
   */
  fun scanCommitted(file: File, committedBytes: Long, truncateUncommittedTail: Boolean): Scan? {
    if (!file.isFile || committedBytes <= 0L || file.length() < committedBytes) return null
    val out = ArrayList<TakeJournalRecord>()
    var valid = 0L
    RandomAccessFile(file, "rw").use { raf ->
      while (valid < committedBytes) {
        if (committedBytes - valid < HEADER_BYTES + 4L) return null
        raf.seek(valid)
        val header = ByteArray(HEADER_BYTES)
        try {
          raf.readFully(header)
        } catch (_: EOFException) {
          return null
        }
        val input = DataInputStream(ByteArrayInputStream(header))
        if (input.readInt() != MAGIC || input.readInt() != 3) return null
        val type = runCatching { TakeJournalRecordType.fromWire(input.readUnsignedByte()) }
          .getOrNull() ?: return null
        val sequence = input.readLong()
        val monotonicNanos = input.readLong()
        val length = input.readInt()
        if (length < 0 || length > MAX_PAYLOAD) return null
        val recordSize = HEADER_BYTES + length + 4L
        // A record must end within committedBytes. Straddling that boundary means the count does
        // not fall on a record edge.
        if (valid + recordSize > committedBytes) return null
        val payload = ByteArray(length)
        try {
          raf.readFully(payload)
        } catch (_: EOFException) {
          return null
        }
        val stored = try {
          raf.readInt()
        } catch (_: EOFException) {
          return null
        }
        val crc = CRC32().apply {
          update(header)
          update(payload)
        }.value.toInt()
        if (crc != stored) return null
        out += TakeJournalRecord(type, sequence, monotonicNanos, payload)
        valid += recordSize
      }
      if (valid != committedBytes) return null
      // Bytes past the committed length are dropped only on request. force(true) makes the shorter
      // length durable before returning.
      if (truncateUncommittedTail && raf.length() > committedBytes) {
        raf.setLength(committedBytes)
        raf.channel.force(true)
      }
    }
    return Scan(out, committedBytes)
  }
}
