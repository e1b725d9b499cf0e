/*
 * Pairs each routing outcome with its lowercase wire string.
 */
package com.telrivio.core

/**
 * Result of the pre-LLM routing decision. Only [NONE] means the LLM was invoked.
 */
enum class CleanupSkip(val wire: String) {
    NONE("none"),
    SHORT3("short3"),
    OTHER("other");

    val llmInvoked: Boolean get() = this == NONE
}
