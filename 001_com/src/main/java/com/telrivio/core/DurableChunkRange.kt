package com.telrivio.core

data class DurableChunkRange(
    val sequence: Int,
    val startSample: Long,
    val endSampleExclusive: Long,
    val sampleRate: Int
) {
    init {
        // Chunks are non-empty half-open sample ranges, so an end equal to start is rejected.
        require(sequence >= 0 && startSample >= 0 && endSampleExclusive > startSample && sampleRate > 0)
    }
}
