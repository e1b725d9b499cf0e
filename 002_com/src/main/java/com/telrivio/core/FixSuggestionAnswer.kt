package com.telrivio.core

/**
 * The answers offered on one row of the unified fix-suggestions
 * flow.
 */
enum class FixSuggestionAnswer { FIX, KEEP, DELETE }
