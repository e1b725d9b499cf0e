package com.telrivio.core

/**
 * Data class equality and hashing use id, before and after together.
 */
data class TightenItem(
    val id: String,
    val before: String,
    val after: String,
)
