package com.telrivio.core

/**
 * ByteArray uses identity equality, so generated equals compares payload by reference.
 */
data class TakeJournalRecord(
    val type: TakeJournalRecordType,
    val sequence: Long,
    val monotonicNanos: Long,
    val payload: ByteArray,
)
