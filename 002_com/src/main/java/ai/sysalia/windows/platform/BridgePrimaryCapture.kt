package ai.sysalia.windows.platform

/** An active bridge primary capture. */
internal interface BridgePrimaryCapture {
    /** Monotonic nanos associated with the first audio. */
    val firstAudioNanos: Long
    /** Whether the capture is currently delivering audio. */
    val isDelivering: Boolean
    /** Stop capture and return the drained bytes paired with a Long value. */
    fun stopAndDrain(): Pair<ByteArray, Long>
}
