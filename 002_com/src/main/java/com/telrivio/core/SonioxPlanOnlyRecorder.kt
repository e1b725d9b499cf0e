/*
 * Turns streamed audio into a durable chunk plan without transcribing it. Samples pass through
 * append into a RealtimeAudioSegmenter, and each chunk it emits becomes a sample-indexed entry;
 * seal flushes the segmenter and fixes the total length. After sealing, appends are ignored. Each
 * entry can take one resolution via recordResolution, and chunkPlan returns a fresh snapshot on
 * every read.
 */
package com.telrivio.core

class SonioxPlanOnlyRecorder(
    private val parameters: ChunkedTranscriptionParameters = ChunkedTranscriptionParameters.DEFAULT,
    private val algorithmVersion: Int = 2
) {
    private val segmenter = RealtimeAudioSegmenter(
        parameters = parameters,
        algorithmVersion = algorithmVersion
    )
    /**
     * Overlap is truncated to whole samples; for example, 0.5 s at 16000 Hz gives 8000.
     */
    private val overlapSamples = (parameters.overlapSeconds * parameters.sampleRate).toInt()
    private val entries = mutableListOf<DurableChunkPlanEntry>()
    /**
     * Counts every sample passed to append, however the segmenter splits them, and becomes the
     * sealed total.
     */
    private var totalAppendedSamples = 0L
    /**
     * Stays null until seal, so an unsealed plan reports no final length.
     */
    private var sealedTotalSamples: Long? = null

    var isSealed = false
        private set

    val totalDuration: Double get() = segmenter.totalDuration

    val chunkPlan: DurableChunkPlan
        get() = DurableChunkPlan(algorithmVersion, entries.toList(), sealedTotalSamples)

    fun append(samples: FloatArray) {
        if (isSealed) return
        totalAppendedSamples += samples.size
        segmenter.append(samples).forEach(::record)
    }

    fun seal() {
        if (isSealed) return
        segmenter.finish()?.forEach(::record)
        // Captured after the flush, so any chunk from finish is recorded before the plan reports a
        // length.
        sealedTotalSamples = totalAppendedSamples
        isSealed = true
    }

    /**
     * Resolutions are write-once per sequence. Repeating the same value gives IDEMPOTENT, a
     * different value gives CONFLICT, and neither changes the entry.
     */
    fun recordResolution(sequence: Int, resolution: String): ResolutionOutcome {
        if (resolution !in RESOLUTIONS) return ResolutionOutcome.INVALID_RESOLUTION
        val index = entries.indexOfFirst { it.sequence == sequence }
        if (index < 0) return ResolutionOutcome.UNKNOWN_SEQUENCE
        val current = entries[index]
        current.resolution?.let {
            return if (it == resolution) ResolutionOutcome.IDEMPOTENT else ResolutionOutcome.CONFLICT
        }
        entries[index] = current.copy(resolution = resolution)
        return ResolutionOutcome.APPLIED
    }

    private fun record(chunk: AudioChunk) {
        // Truncates start time to a sample index; for example, 2.5 s at 16000 Hz is sample 40000,
        // and the end is that plus the chunk's actual sample count.
        val startSample = (chunk.startTime * parameters.sampleRate).toLong()
        // Overlap is capped at the chunk length, so a short chunk never claims more overlap than
        // it has samples.
        entries += DurableChunkPlanEntry(
            sequence = chunk.sequence,
            startSample = startSample,
            endSampleExclusive = startSample + chunk.samples.size,
            sampleRate = parameters.sampleRate,
            forced = chunk.forced,
            overlapCarrySamples = minOf(overlapSamples, chunk.samples.size)
        )
    }

    enum class ResolutionOutcome {
        APPLIED,
        IDEMPOTENT,
        CONFLICT,
        UNKNOWN_SEQUENCE,
        INVALID_RESOLUTION
    }

    companion object {
        /**
         * Any other string is rejected as INVALID_RESOLUTION before the sequence lookup.
         */
        val RESOLUTIONS = setOf("completed", "gateNoSpeech", "filteredNoSpeech")
    }
}
