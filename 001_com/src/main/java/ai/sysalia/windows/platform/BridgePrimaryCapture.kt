package ai.sysalia.windows.platform

interface BridgePrimaryCapture {
    val isDelivering: Boolean
    val firstAudioNanos: Long
    fun stopAndDrain(): Pair<ByteArray, Long>
}
