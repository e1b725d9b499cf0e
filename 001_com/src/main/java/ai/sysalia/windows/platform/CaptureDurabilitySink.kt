package ai.sysalia.windows.platform

interface CaptureDurabilitySink {
    fun audio(sourceId: String, sourceSequence: Long, sampleRate: Int, ownedPcm16Le: ByteArray): Boolean
    /**
     * Truncation is measured in PCM bytes, while the prefix and splice offsets count samples at 16
     * kHz.
     */
    fun truncate(sourceId: String, pcmBytes: Long): Boolean
    fun resetOrReplacePrefix(targetSourceId: String, replacementSourceId: String?, replacementPrefixSamplesAt16k: Long): Boolean
    fun splice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean
    fun trySplice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean
}
