package com.telrivio.core

import java.io.ByteArrayOutputStream

/**
 * A minimal FLAC encoder for mono 16-bit PCM audio.
 *
 * The stream is a single STREAMINFO block followed by fixed-size frames of
 * [frameSize] samples (the final frame may be shorter). Each frame's subframe
 * is CONSTANT (every sample identical), FIXED (order 0-4 polynomial
 * prediction with Rice-coded residuals in a single partition) or VERBATIM,
 * whichever is smallest in bits. Each frame header carries a CRC-8
 * (poly 0x07) and each frame ends with a CRC-16 (poly 0x8005) over the
 * whole frame.
 */
object FlacEncoder {
  /**
   * Block size is written as size - 1 in 16 bits, so any value up to 65536 fits. Only the final
   * frame may be shorter.
   */
  const val frameSize = 4096
  const val maxRiceParam = 14 // 4-bit Rice parameters 0-14 (15 = escape)

  /** 16-bit samples and sample rate read from a PCM WAV. */
  data class ParsedWav(val samples: ShortArray, val sampleRate: Int)

  /**
   * Encodes a 16-bit mono PCM [wav] as FLAC. Returns null when the WAV can't
   * be parsed or its sample rate can't be encoded.
   */
  fun encodeWAV(wav: ByteArray): ByteArray? {
    val parsed = parseCanonicalWAV(wav) ?: return null
    if (!canEncode(parsed.sampleRate)) return null
    return encode(parsed.samples, parsed.sampleRate)
  }

  /**
   * Parses [wav], scanning its chunks and returning null on anything that
   * isn't 16-bit mono PCM with an `fmt ` and a `data` chunk.
   */
  fun parseCanonicalWAV(wav: ByteArray): ParsedWav? {
    if (wav.size < 44) return null
    val b = wav
    if (!matches(b, 0, "RIFF") || !matches(b, 8, "WAVE")) return null

    var sampleRate = 0
    var sawPCM16Mono = false
    var dataStart = -1
    var dataEnd = -1
    var offset = 12
    while (offset + 8 <= b.size) {
      // Unsigned 32-bit chunk size, kept in a Long.
      val size: Long = readU16(b, offset + 4).toLong() or (readU16(b, offset + 6).toLong() shl 16)
      // Reject chunks that run past the end of the buffer.
      if (size > (b.size - (offset + 8)).toLong()) return null
      // The check above keeps size within the bytes left in the buffer, so this conversion can't
      // overflow.
      val chunkSize = size.toInt()
      val bodyStart = offset + 8
      val bodyEnd = bodyStart + chunkSize
      if (matches(b, offset, "fmt ")) {
        if (chunkSize < 16) return null
        val audioFormat = readU16(b, bodyStart)
        val channels = readU16(b, bodyStart + 2)
        val bitsPerSample = readU16(b, bodyStart + 14)
        if (audioFormat != 1 || channels != 1 || bitsPerSample != 16) return null
        sampleRate = readU32(b, bodyStart + 4)
      } else if (matches(b, offset, "data")) {
        dataStart = bodyStart
        dataEnd = bodyEnd
      }
      // Only a fmt chunk that passed the format checks sets sampleRate, so a positive rate means a
      // valid fmt chunk was seen.
      if (sampleRate > 0) sawPCM16Mono = true
      // Chunks are word-aligned: odd-length chunks are padded by one byte.
      offset = bodyEnd + (chunkSize and 1)
    }
    // A rate that reads as zero or negative (top bit set by readU32) is rejected here.
    if (!sawPCM16Mono || sampleRate <= 0 || dataStart < 0) return null

    // Example: a 7-byte data chunk gives 6 bytes, which is 3 samples.
    val pcmBytes = (dataEnd - dataStart) and 1.inv() // drop a trailing odd byte if any
    val samples = ShortArray(pcmBytes / 2)
    for (i in samples.indices) {
      // Example: bytes FF FF read as 0xFFFF, which becomes -1.
      samples[i] = readU16(b, dataStart + i * 2).toShort() // low 16 bits = signed value
    }
    return ParsedWav(samples, sampleRate)
  }

  private fun matches(b: ByteArray, offset: Int, ascii: String): Boolean {
    if (ascii.length > b.size - offset) return false
    for (i in ascii.indices) {
      if ((b[offset + i].toInt() and 0xFF) != ascii[i].code) return false
    }
    return true
  }

  /**
   * Encodes [samples] (assumed mono) at [sampleRate] into a FLAC bitstream.
   */
  fun encode(samples: ShortArray, sampleRate: Int): ByteArray {
    val out = ByteArrayOutputStream(44 + samples.size)
    out.write(byteArrayOf(0x66, 0x4C, 0x61, 0x43)) // "fLaC"
    out.write(streamInfo(samples.size, sampleRate))
    var frameIndex = 0
    var start = 0
    // Empty input writes no frames, only the marker and STREAMINFO with a total of 0.
    while (start < samples.size) {
      val end = minOf(start + frameSize, samples.size)
      out.write(encodeFrame(samples.copyOfRange(start, end), frameIndex, sampleRate))
      frameIndex++
      start = end
    }
    return out.toByteArray()
  }

  /**
   * FLAC's frame-header sample-rate code. Rates without a dedicated code use
   * code 13, with the rate written as an explicit 16-bit value after the
   * header.
   */
  fun sampleRateCode(rate: Int): RateCode =
    when (rate) {
      88200 -> RateCode(0x1, false)
      176400 -> RateCode(0x2, false)
      192000 -> RateCode(0x3, false)
      8000 -> RateCode(0x4, false)
      16000 -> RateCode(0x5, false)
      22050 -> RateCode(0x6, false)
      24000 -> RateCode(0x7, false)
      32000 -> RateCode(0x8, false)
      44100 -> RateCode(0x9, false)
      48000 -> RateCode(0xA, false)
      96000 -> RateCode(0xB, false)
      else -> RateCode(0xD, true)
    }

  data class RateCode(val code: Int, val explicit16: Boolean)

  /** Bit-level writer with a 64-bit accumulator that emits whole bytes. */
  private class BitWriter {
    private var buf = ByteArray(64)
    private var count = 0
    private var acc = 0L
    private var nbits = 0

    private fun emit(value: Int) {
      if (count == buf.size) buf = buf.copyOf(buf.size * 2)
      buf[count++] = value.toByte()
    }

    fun write(value: Int, bits: Int) {
      if (bits <= 0) return
      // An Int value carries at most 32 bits.
      val mask = if (bits >= 32) 0xFFFFFFFFL else ((1L shl bits) - 1L)
      // Fewer than 8 bits stay pending after each call, so shifting in up to 32 more fits in 64
      // bits. Higher bits are already emitted and are dropped.
      acc = (acc shl bits) or (value.toLong() and mask)
      nbits += bits
      while (nbits >= 8) {
        nbits -= 8
        emit(((acc ushr nbits) and 0xFFL).toInt())
      }
    }

    /**
     * FLAC unary code for a non-negative quotient: [q] zero bits then a
     * terminating one bit, with the zeros written in 32-bit chunks.
     */
    fun writeUnary(q: Int) {
      var zeros = q
      while (zeros >= 32) {
        write(0, 32)
        zeros -= 32
      }
      // zeros is below 32 here. Example: q = 3 writes the value 1 in 4 bits, which is 0001.
      write(1, zeros + 1) // the `zeros` zero bits and the one-terminator
    }

    fun alignToByte() {
      if (nbits > 0) write(0, 8 - nbits)
    }

    fun toByteArray(): ByteArray = buf.copyOf(count)
  }

  private fun streamInfo(totalSamples: Int, sampleRate: Int): ByteArray {
    val bw = BitWriter()
    bw.write(1, 1) // last metadata block
    bw.write(0, 7) // block type: STREAMINFO
    bw.write(34, 24) // block length
    bw.write(frameSize, 16) // min block size
    bw.write(frameSize, 16) // max block size
    bw.write(0, 24) // min frame size: unknown
    bw.write(0, 24) // max frame size: unknown
    bw.write(sampleRate, 20)
    bw.write(0, 3) // channel count - 1 (mono)
    bw.write(15, 5) // bits per sample - 1 = 15 (16-bit PCM)
    // The count comes from an Int array size, so these 4 bits are always zero.
    bw.write(((totalSamples.toLong() ushr 32) and 0xF).toInt(), 4) // total samples, high bits
    bw.write((totalSamples.toLong() and 0xFFFFFFFFL).toInt(), 32) // total samples, low 32 bits
    repeat(16) { bw.write(0, 8) } // MD5 of unencoded audio: left unknown
    bw.alignToByte()
    return bw.toByteArray()
  }

  private fun encodeFrame(samples: ShortArray, frameIndex: Int, sampleRate: Int): ByteArray {
    val bs = samples.size
    val rate = sampleRateCode(sampleRate)

    // Frame header: sync code and blocking strategy, block size code 0111
    // (16-bit block size - 1 follows) with the sample-rate code, channel
    // assignment and sample size, the frame number as a UTF-8 coded number,
    // then the block size and, for code 13, the explicit sample rate.
    val header = ByteArrayOutputStream()
    header.write(0xFF) // sync code, high 8 bits (all 1s)
    header.write(0xF8) // sync code low 6 bits + reserved bit (0) + blocking strategy bit (0: fixed)
    // Example: 16000 Hz gives 0x70 or 0x5, which is 0x75.
    header.write(0x70 or rate.code) // block size code (0111) + sample-rate code
    header.write(0b1000) // channel assignment (0000: mono) + sample size code (100: 16-bit) + reserved (0)
    header.write(utf8CodedNumber(frameIndex))
    // The most this holds is 4095, so the high byte stays at or below 0x0F.
    val blockSizeCode8 = bs - 1
    header.write((blockSizeCode8 shr 8) and 0xFF) // block size - 1, high byte
    header.write(blockSizeCode8 and 0xFF) // low byte
    if (rate.explicit16) {
      header.write((sampleRate shr 8) and 0xFF)
      // Code 13 means the rate in Hz. canEncode keeps it at or below 0xFFFF.
      header.write(sampleRate and 0xFF)
    }
    val headerBytes = header.toByteArray()
    val crc8Value = crc8(headerBytes) // covers everything up to but not including the CRC-8 byte itself

    val bw = BitWriter()
    // The header is replayed through bw so the CRC-16 covers the header, the CRC-8 and the
    // subframe.
    for (b in headerBytes) bw.write(b.toInt() and 0xFF, 8)
    bw.write(crc8Value, 8)

    writeSubframe(samples, bw)

    bw.alignToByte() // zero padding bits so the footer starts byte-aligned
    val bytesSoFar = bw.toByteArray()
    // This runs on the aligned bytes before the footer is written, so the CRC never covers itself.
    val crc = crc16(bytesSoFar)
    bw.write((crc ushr 8) and 0xFF, 8)
    bw.write(crc and 0xFF, 8)
    return bw.toByteArray()
  }

  private fun writeSubframe(samples: ShortArray, bw: BitWriter) {
    val bs = samples.size

    // CONSTANT: a frame that's entirely one repeated value costs a single sample.
    if (bs > 0 && samples.all { it == samples[0] }) {
      bw.write(0, 1) // subframe header: zero padding bit
      bw.write(0, 6) // subframe type: CONSTANT
      bw.write(0, 1) // no wasted bits per sample
      bw.write(samples[0].toInt() and 0xFFFF, 16) // 16-bit sample value
      return
    }

    // FIXED predictors orders 0-4: cost in bits (warmup samples +
    // Rice-coded residuals) per order, take the minimum.
    var bestOrder = 0
    var bestParam = 0
    var bestCost = Long.MAX_VALUE
    // Capped at bs - 1 so every order leaves at least one residual.
    val maxOrder = minOf(4, bs - 1)
    for (order in 0..maxOrder) {
      val residuals = fixedResiduals(samples, order)
      val (param, ricCost) = bestRice(residuals)
      val totalCost = order * 16L + ricCost // order warmup samples, 16 bits each
      if (totalCost < bestCost) {
        bestCost = totalCost
        bestOrder = order
        bestParam = param
      }
    }

    // Fall back to VERBATIM when it is no larger than the best prediction.
    val verbatimBits = bs * 16L
    // On a tie, VERBATIM wins.
    if (verbatimBits <= bestCost) {
      bw.write(0, 1) // subframe header: zero padding bit
      bw.write(1, 6) // subframe type: VERBATIM
      bw.write(0, 1) // no wasted bits per sample
      for (s in samples) bw.write(s.toInt() and 0xFFFF, 16)
      return
    }

    bw.write(0, 1) // subframe header: zero padding bit
    // FIXED uses type codes 001xxx. Example: order 2 writes 0b001010.
    bw.write(8 or bestOrder, 6) // subframe type: FIXED + order
    bw.write(0, 1) // no wasted bits per sample
    for (i in 0 until bestOrder) bw.write(samples[i].toInt() and 0xFFFF, 16) // warmup samples
    bw.write(0, 2) // residual coding method: partitioned Rice with 4-bit parameters (00)
    bw.write(0, 4) // partition order 0: a single partition
    bw.write(bestParam, 4) // Rice parameter (0-14, bounded by maxRiceParam)
    // The residuals are recomputed for the chosen order, because only its cost was kept.
    val residuals = fixedResiduals(samples, bestOrder)
    for (r in residuals) writeRice(r, bestParam, bw)
  }

  private fun fixedResiduals(s: ShortArray, order: Int): IntArray {
    val n = s.size
    // Example: order 4 on 4096 samples gives 4092 residuals.
    val r = IntArray(n - order)
    when (order) {
      0 -> for (i in 0 until n) r[i] = s[i].toInt()
      // Short minus Short yields Int, so differences don't wrap. For order 4 the magnitude stays
      // under 16 × 32768.
      1 -> for (i in 1 until n) r[i - 1] = s[i] - s[i - 1]
      2 -> for (i in 2 until n) r[i - 2] = s[i] - 2 * s[i - 1] + s[i - 2]
      3 -> for (i in 3 until n) r[i - 3] = s[i] - 3 * s[i - 1] + 3 * s[i - 2] - s[i - 3]
      else -> for (i in 4 until n) r[i - 4] = s[i] - 4 * s[i - 1] + 6 * s[i - 2] - 4 * s[i - 3] + s[i - 4]
    }
    return r
  }

  private fun bestRice(residuals: IntArray): Pair<Int, Long> {
    var bestParam = 0
    var bestBits = Long.MAX_VALUE
    for (k in 0..maxRiceParam) {
      // Each residual costs k low bits plus the unary terminator. The quotients are added below.
      var bits = residuals.size.toLong() * (k + 1) // terminating bit + k low bits per sample
      for (r in residuals) {
        bits += (zigzag(r) shr k).toLong() // unary-coded high part
        // After this break, bits is at least bestBits, so k is not chosen below.
        if (bits >= bestBits) break // can't beat the best found so far
      }
      if (bits < bestBits) {
        bestBits = bits
        bestParam = k
      }
    }
    return bestParam to bestBits
  }

  /**
   * Maps 0, -1, 1, -2 to 0, 1, 2, 3.
   */
  private fun zigzag(r: Int): Int = if (r >= 0) r shl 1 else (((-r) shl 1) - 1)

  private fun writeRice(r: Int, param: Int, bw: BitWriter) {
    val u = zigzag(r)
    bw.writeUnary(u shr param)
    // With param 0 the value is entirely unary.
    if (param > 0) bw.write(u and ((1 shl param) - 1), param)
  }

  /**
   * FLAC's variable-length "coded number" UTF-8-style encoding (used for the
   * frame number in fixed-blocksize streams). Values up to 127 are a single
   * byte; larger values follow the standard UTF-8 prefix scheme.
   */
  fun utf8CodedNumber(value: Int): ByteArray {
    val v = value.toLong()
    if (v < 0x80) return byteArrayOf(v.toByte())
    // Smallest byte count whose payload bits can hold the value.
    var byteCount = 2
    while (byteCount < 7) {
      // Payload bits for n bytes are (7 - n) + 6(n - 1). Example: 2 bytes gives 11 bits, so values
      // below 2048.
      val totalBits = 7 - byteCount + 6 * (byteCount - 1)
      if (v < (1L shl totalBits)) break
      byteCount++
    }
    val leadBits = 7 - byteCount
    val contBits = 6 * (byteCount - 1)
    val out = ByteArrayOutputStream()
    // Leading byte: a run of `byteCount` ones, a zero, then the value's
    // remaining high bits.
    val lead = (0xFF shl (leadBits + 1)) and 0xFF
    // With 7 bytes there are no lead payload bits, and the lead byte is 0xFE.
    val leadPayload = if (leadBits > 0) ((v ushr contBits) and ((1L shl leadBits) - 1L)).toInt() else 0
    // Example: 200 encodes as 0xC3 then 0x88.
    out.write(lead or leadPayload)
    // Continuation bytes, most-significant first.
    var shift = contBits
    while (shift > 0) {
      shift -= 6
      out.write(0x80 or ((v ushr shift) and 0x3F).toInt())
    }
    return out.toByteArray()
  }

  /** CRC-8 (poly 0x07, init 0), per the FLAC frame header spec. */
  fun crc8(bytes: ByteArray): Int {
    var crc = 0
    for (b0 in bytes) {
      // MSB-first with no reflection, and the result is masked to 8 bits at every step.
      crc = crc xor (b0.toInt() and 0xFF)
      for (i in 0 until 8) {
        crc =
          if (crc and 0x80 != 0) {
            ((crc shl 1) xor 0x07) and 0xFF
          } else {
            (crc shl 1) and 0xFF
          }
      }
    }
    return crc and 0xFF
  }

  /** CRC-16 (poly 0x8005, init 0), per the FLAC frame footer spec. */
  fun crc16(bytes: ByteArray): Int {
    var crc = 0
    for (b0 in bytes) {
      // Each byte is folded into the high half of the 16-bit register before shifting.
      crc = crc xor ((b0.toInt() and 0xFF) shl 8)
      for (i in 0 until 8) {
        crc =
          if (crc and 0x8000 != 0) {
            ((crc shl 1) xor 0x8005) and 0xFFFF
          } else {
            (crc shl 1) and 0xFFFF
          }
      }
    }
    return crc and 0xFFFF
  }

  /**
   * Little-endian, as WAV fields are stored.
   */
  private fun readU16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

  private fun readU32(b: ByteArray, i: Int): Int =
    readU16(b, i) or (readU16(b, i + 2) shl 16)

  /**
   * Whether [sampleRate] can be written in a frame header: rates without a
   * dedicated FLAC code are written as an explicit 16-bit value, so they
   * must fit in 16 bits.
   */
  fun canEncode(sampleRate: Int): Boolean {
    if (sampleRate <= 0) return false
    // Named rates are always encodable. Example: 11025 uses code 13 and passes, while 100000
    // fails.
    return sampleRateCode(sampleRate).explicit16.not() || sampleRate <= 0xFFFF
  }
}
