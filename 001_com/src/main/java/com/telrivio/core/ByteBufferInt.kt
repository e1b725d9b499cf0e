package com.telrivio.core

import java.nio.ByteBuffer

/**
 * Reads the 4-byte big-endian int the codecs append as their CRC32 trailer (as written by
 * DataOutputStream.writeInt).
 */
internal object ByteBufferInt {
    fun read(bytes: ByteArray, offset: Int): Int = ByteBuffer.wrap(bytes, offset, 4).int
}
