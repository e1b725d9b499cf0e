package com.telrivio.core

/**
 * One literal usage example: the text before, the matched span and the text after.
 */
data class InsightExample(
    val before: String,
    val span: String? = null,
    val after: String? = null,
) {
    /**
     * Examples with equal [before] text share an id, even if their spans differ.
     */
    val id: String get() = before
}
