package com.telrivio.core

/**
 * Credential-free delivery substrate: produces the durable chunk plan WITHOUT
 * any Soniox call. Chunk ownership, overlap skip counts, and the seal totals
 * are derived from the `RealtimeAudioSegmenter`. The overlap skip counts
 * saturate at the emitted chunk's length.
 */
class SonioxPlanOnlyRecorder(
    private val parameters: ChunkedTranscriptionParameters = ChunkedTranscriptionParameters.DEFAULT,
    private val algorithmVersion: Int = 2,
) {
    /**
     * Every recordResolution call returns exactly one of these outcomes; none of them throws.
     */
    enum class ResolutionOutcome { APPLIED, IDEMPOTENT, CONFLICT, UNKNOWN_SEQUENCE, INVALID_RESOLUTION }

    private val segmenter =
        RealtimeAudioSegmenter(parameters, algorithmVersion = algorithmVersion)
    /**
     * Truncated toward zero. For example, 0.5 s of overlap at 16000 Hz gives 8000 samples.
     */
    private val overlapSamples = (parameters.overlapSeconds * parameters.sampleRate).toInt()
    private val entries = mutableListOf<DurableChunkPlanEntry>()
    private var totalAppendedSamples = 0L
    private var sealedTotalSamples: Long? = null
    var isSealed = false
        private set

    val totalDuration get() = segmenter.totalDuration
    val chunkPlan: DurableChunkPlan
        get() = DurableChunkPlan(
            algorithmVersion = algorithmVersion,
            chunks = entries.toList(),
            totalSamples = sealedTotalSamples,
        )

    fun append(samples: FloatArray) {
        // Audio appended after seal is dropped, so the sealed total cannot change afterwards.
        if (isSealed) return
        // Counted from the raw input rather than the emitted chunks, so the sealed total includes
        // every sample accepted before sealing.
        totalAppendedSamples += samples.size
        for (chunk in segmenter.append(samples)) record(chunk)
    }

    fun seal() {
        if (isSealed) return
        // Chunks flushed by finish are recorded before the total is fixed, so the plan is complete
        // once isSealed turns true.
        segmenter.finish()?.forEach { record(it) }
        sealedTotalSamples = totalAppendedSamples
        isSealed = true
    }

    fun recordResolution(sequence: Int, resolution: String): ResolutionOutcome {
        if (resolution !in RESOLUTIONS) return ResolutionOutcome.INVALID_RESOLUTION
        val index = entries.indexOfFirst { it.sequence == sequence }
        if (index < 0) return ResolutionOutcome.UNKNOWN_SEQUENCE
        val current = entries[index]
        // A resolution is written once. Repeating the same value is IDEMPOTENT and a different
        // value is CONFLICT.
        current.resolution?.let {
            return if (it == resolution) ResolutionOutcome.IDEMPOTENT else ResolutionOutcome.CONFLICT
        }
        entries[index] = current.copy(resolution = resolution)
        return ResolutionOutcome.APPLIED
    }

    private fun record(chunk: AudioChunk) {
        val sampleRate = parameters.sampleRate
        // Truncated to a whole sample. For example, 1.25 s at 16000 Hz starts at sample 20000.
        val startSample = (chunk.startTime * sampleRate).toLong()
        val chunkLength = chunk.samples.size
        // With 8000 overlap samples, a 3000-sample chunk gets an overlapSkipCount of 3000.
        entries += DurableChunkPlanEntry(
            sequence = chunk.sequence,
            startSample = startSample,
            endSampleExclusive = startSample + chunkLength,
            sampleRate = sampleRate,
            forced = chunk.forced,
            overlapSkipCount = minOf(overlapSamples, chunkLength),
        )
    }

    companion object {
        val RESOLUTIONS = setOf("completed", "gateNoSpeech", "filteredNoSpeech")
    }
}
