package com.telrivio.core

/**
 * Each route carries a camelCase wire string that differs from its constant name.
 */
enum class ASRRoute(val wire: String) {
    GROQ_BATCH("groqBatch"),
    SONIOX_REALTIME("sonioxRealtime"),
}
