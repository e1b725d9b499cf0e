package com.telrivio.core

/**
 * Recognizes store-review accounts.
 */
object ReviewerAccess {
    /** Store-review identities, normalized to lowercase. */
    val reviewerEmails: Set<String> = setOf(
        "apple-reviewer@store.example",
        "play-reviewer@store.example",
    )

    /** Whether [email] is a recognized store-review identity (case-insensitive). */
    fun isReviewer(email: String): Boolean =
        email.trim().lowercase() in reviewerEmails
}
