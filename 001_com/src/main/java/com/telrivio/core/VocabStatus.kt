package com.telrivio.core

/**
 * Where a committed vocabulary word stands: still being built into the
 * user's speech, or already adopted.
 */
enum class VocabStatus {
    committed,
    adopted;

    companion object {
        /** The status for a `user_vocabulary.status` value; null for any other value. */
        fun fromWire(raw: String): VocabStatus? = entries.firstOrNull { it.name == raw }
    }
}
