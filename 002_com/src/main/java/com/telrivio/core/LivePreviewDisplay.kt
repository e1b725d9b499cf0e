package com.telrivio.core

/**
 * One live-preview display state: cleaned text followed by the raw tail the cleanup has not yet
 * covered.
 */
data class LivePreviewDisplay(val cleaned: String, val rawTail: String)
