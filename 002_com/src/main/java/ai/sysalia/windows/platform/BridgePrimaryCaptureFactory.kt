package ai.sysalia.windows.platform

/** Starts bridge primary captures. */
internal interface BridgePrimaryCaptureFactory {
    /**
     * Start a primary capture on [javaxMixerName], limited to
     * [maxCaptureSeconds]; null on failure.
     */
    fun start(
        javaxMixerName: String,
        maxCaptureSeconds: Int,
        /** Receives each captured chunk with its two Long values. */
        onFrame: (Long, ByteArray, Long) -> Unit,
    ): BridgePrimaryCapture?
}
