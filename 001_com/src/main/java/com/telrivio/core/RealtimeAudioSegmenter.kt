package com.telrivio.core

/**
 * Resuming continues sequence numbers and sample timing from resumeSequence and resumeStartSample.
 * The first preScannedSamples of the buffer count as already scanned and never reach the detector.
 */
class RealtimeAudioSegmenter(
    private val parameters: ChunkedTranscriptionParameters = ChunkedTranscriptionParameters.DEFAULT,
    resumeSequence: Int = 0,
    resumeStartSample: Int = 0,
    preScannedSamples: Int = 0,
    private val algorithmVersion: Int = 2
) {
    private val detector = EnergySpeechDetector(
        sampleRate = parameters.sampleRate,
        silenceThreshold = parameters.silenceThreshold,
        frameMilliseconds = parameters.frameMilliseconds
    )

    private var currentSamples = FloatArray(0)
    private var currentSize = 0
    private var nextFrameStart = preScannedSamples
    private var silentRunSamples = 0
    private var sawSpeechInChunk = false
    private var emittedChunks = resumeSequence
    private var totalSamples = resumeStartSample
    private var chunkStartSample = resumeStartSample
    private var processedSamples = resumeStartSample + preScannedSamples

    init {
        require(algorithmVersion in DurableChunkingRecipe.SUPPORTED_VERSIONS) {
            "unsupported segmenter algorithm version $algorithmVersion"
        }
    }

    val totalDuration: Double
        get() = totalSamples.toDouble() / parameters.sampleRate
    val totalSampleCount: Long
        get() = totalSamples.toLong()

    val hasEmittedChunks: Boolean
        get() = emittedChunks > 0

    private val processedDuration: Double
        get() = processedSamples.toDouble() / parameters.sampleRate

    private val scannedChunkDuration: Double
        get() = nextFrameStart.toDouble() / parameters.sampleRate

    private val bufferedChunkDuration: Double
        get() = currentSize.toDouble() / parameters.sampleRate

    // Version 1 measures appended/buffered audio; later versions measure only scanned frames.
    private val gateDuration: Double
        get() = if (algorithmVersion == 1) totalDuration else processedDuration

    private val prospectiveChunkDuration: Double
        get() = if (algorithmVersion == 1) bufferedChunkDuration else scannedChunkDuration

    private val canEmitChunk: Boolean
        get() = gateDuration > parameters.shortDictationGateSeconds &&
            prospectiveChunkDuration >= parameters.minChunkSeconds

    private val shouldCutOnSilence: Boolean
        get() = canEmitChunk &&
            silentRunSamples.toDouble() / parameters.sampleRate >= parameters.silenceGapSeconds

    private val shouldForceCut: Boolean
        get() = gateDuration > parameters.shortDictationGateSeconds && prospectiveChunkDuration >= parameters.maxChunkSeconds

    fun append(samples: FloatArray): List<AudioChunk> {
        if (samples.isEmpty()) return emptyList()
        appendToCurrent(samples)
        totalSamples += samples.size

        val emitted = mutableListOf<AudioChunk>()
        // Only whole frames are scanned. A partial tail stays buffered until later appends
        // complete it, or until finish().
        while (nextFrameStart + detector.frameSize <= currentSize) {
            val frameEnd = nextFrameStart + detector.frameSize
            if (detector.isSpeech(currentSamples, nextFrameStart, frameEnd)) {
                sawSpeechInChunk = true
                silentRunSamples = 0
            } else if (sawSpeechInChunk) {
                silentRunSamples += detector.frameSize
            }
            nextFrameStart = frameEnd
            processedSamples += detector.frameSize

            // A silence cut wins over a forced cut when both apply in the same frame.
            when {
                shouldCutOnSilence -> emitted.add(emitChunk(requestedCutIndex = frameEnd, forced = false))
                shouldForceCut -> emitted.add(emitChunk(requestedCutIndex = frameEnd, forced = true))
            }
        }
        return emitted
    }

    fun finish(): List<AudioChunk>? {
        // null means the recording stayed within the short-dictation gate and nothing was emitted.
        // An empty list means chunks were emitted and nothing is left.
        if (totalDuration <= parameters.shortDictationGateSeconds && !hasEmittedChunks) return null
        if (currentSize == 0) return emptyList()
        return listOf(emitChunk(currentSize, forced = false))
    }

    private fun appendToCurrent(samples: FloatArray) {
        ensureCapacity(currentSize + samples.size)
        samples.copyInto(currentSamples, destinationOffset = currentSize)
        currentSize += samples.size
    }

    private fun ensureCapacity(required: Int) {
        if (required <= currentSamples.size) return
        // Starting from at least 1 keeps doubling from looping forever on an empty array.
        var next = maxOf(1, currentSamples.size)
        while (next < required) next *= 2
        currentSamples = currentSamples.copyOf(next)
    }

    private fun emitChunk(requestedCutIndex: Int, forced: Boolean): AudioChunk {
        val cutIndex = requestedCutIndex.coerceIn(0, currentSize)
        val chunkSamples = currentSamples.copyOfRange(0, cutIndex)
        val chunk = AudioChunk(
            sequence = emittedChunks,
            samples = chunkSamples,
            startTime = chunkStartSample.toDouble() / parameters.sampleRate,
            duration = chunkSamples.size.toDouble() / parameters.sampleRate,
            forced = forced
        )
        emittedChunks += 1

        // Example: at 16000 Hz with 0.5 s overlap, this is 8000 samples, capped at cutIndex.
        val overlapSamples = minOf((parameters.overlapSeconds * parameters.sampleRate).toInt(), cutIndex)
        val overlapStart = maxOf(0, cutIndex - overlapSamples)
        val remainderCount = currentSize - cutIndex

        // The overlap must move before the remainder does. The remainder's destination can cover
        // the overlap's source range.
        if (overlapSamples > 0) {
            currentSamples.copyInto(
                currentSamples,
                destinationOffset = 0,
                startIndex = overlapStart,
                endIndex = overlapStart + overlapSamples
            )
        }
        if (remainderCount > 0) {
            currentSamples.copyInto(
                currentSamples,
                destinationOffset = overlapSamples,
                startIndex = cutIndex,
                endIndex = cutIndex + remainderCount
            )
        }

        // Example: cutIndex 100000, currentSize 103200, overlap 8000 gives a new size of 11200.
        // chunkStartSample advances by 92000.
        currentSize = overlapSamples + remainderCount
        chunkStartSample += cutIndex - overlapSamples
        // Overlap samples were already scanned, so detection resumes right after them.
        nextFrameStart = minOf(overlapSamples, currentSize)
        silentRunSamples = 0
        sawSpeechInChunk = false
        return chunk
    }
}
