package com.telrivio.core

data class DurableChunkPlanEntry(
    val sequence: Int,
    val startSample: Long,
    val endSampleExclusive: Long,
    val sampleRate: Int,
    val forced: Boolean,
    val overlapCarrySamples: Int,
    val resolution: String? = null
) {
    init {
        require(sequence >= 0 && startSample >= 0 && endSampleExclusive > startSample && sampleRate > 0)
        val length = endSampleExclusive - startSample
        // Carried overlap may span the whole chunk: start 100, end 400 allows 0..300 samples.
        require(overlapCarrySamples.toLong() in 0..length)
    }
}
