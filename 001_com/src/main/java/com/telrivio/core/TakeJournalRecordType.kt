package com.telrivio.core

enum class TakeJournalRecordType(val wire: Int) {
    START(1),
    AUDIO(2),
    TRUNCATE(3),
    RESET_OR_REPLACE_PREFIX(4),
    SPLICE(5),
    STOP_INTENT(6),
    SEAL(7),
    TOMBSTONE(8),
    DURABILITY_FAILURE(9),
    LOCAL_PARTIAL_UPDATE(10);
    /**
     * Unknown wire values throw instead of mapping to a default type.
     */
    companion object { fun fromWire(value: Int): TakeJournalRecordType = entries.firstOrNull { it.wire == value } ?: throw IllegalArgumentException("unknown journal record $value") }
}
