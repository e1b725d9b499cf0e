package com.telrivio.core

/** User-supplied context: a display name and free-form profile text. */
data class UserProfile(val displayName: String, val profile: String)
