package com.telrivio.core

/**
 * Data-class equality compares resultBytes by array reference, not contents.
 */
data class ParsedDurableAsrResult(val identity: AsrRequestIdentity, val resultBytes: ByteArray)
