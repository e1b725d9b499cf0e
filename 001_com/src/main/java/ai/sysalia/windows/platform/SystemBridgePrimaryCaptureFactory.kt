package ai.sysalia.windows.platform

/**
 * Every start is passed to [FfmpegDshowCapture.start] with the same arguments.
 */
object SystemBridgePrimaryCaptureFactory : BridgePrimaryCaptureFactory {
    override fun start(javaxMixerName: String, maxCaptureSeconds: Int, onFrame: (Long, ByteArray, Long) -> Unit): BridgePrimaryCapture? =
        FfmpegDshowCapture.start(javaxMixerName, maxCaptureSeconds, onFrame)
}
