package com.telrivio.core

object DurableChunkingRecipe {
    const val CURRENT_VERSION = 2

    val SUPPORTED_VERSIONS = setOf(1, 2)

    /**
     * Both supported versions yield the same default parameters; any other version throws.
     */
    fun parameters(version: Int): ChunkedTranscriptionParameters = when (version) {
        1, 2 -> ChunkedTranscriptionParameters.DEFAULT
        else -> throw IllegalArgumentException("unsupported durable chunking recipe $version")
    }
}
