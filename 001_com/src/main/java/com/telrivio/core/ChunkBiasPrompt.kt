package com.telrivio.core

/** Bias terms together with their prompt text. */
data class ChunkBiasPrompt(val terms: List<String>, val prompt: String)
