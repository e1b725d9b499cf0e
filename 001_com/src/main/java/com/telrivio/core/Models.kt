package com.telrivio.core

/**
 * const values are inlined into callers at compile time.
 */
object Models {
    const val transcription = "whisper-large-v3"
    const val enhancement = "openai/gpt-oss-120b"
    const val enhancementReasoningEffort = "low"
}
