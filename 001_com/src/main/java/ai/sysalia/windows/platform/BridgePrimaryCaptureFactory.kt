package ai.sysalia.windows.platform

/**
 * As a fun interface, a single lambda can supply the implementation.
 */
fun interface BridgePrimaryCaptureFactory {
    fun start(
        javaxMixerName: String,
        maxCaptureSeconds: Int,
        onFrame: (generation: Long, bytes: ByteArray, nanos: Long) -> Unit,
    ): BridgePrimaryCapture?
}
