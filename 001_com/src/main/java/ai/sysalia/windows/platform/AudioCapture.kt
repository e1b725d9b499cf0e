package ai.sysalia.windows.platform

interface AudioCapture {
    fun start()
    fun stopAndDrain(): FloatArray
    /** Stops and drops the current buffer without draining; no result is expected. */
    fun cancel()
    var onBuffer: ((normalised: Boolean, normalized: Int) -> Unit)?

    /** Called when the microphone is confirmed to be producing real audio buffers. */
    var onFirstFrame: (() -> Unit)?
        get() = null
        set(value) {}

    /**
     * Unlike the other callback properties, this one has no default accessor, so every
     * implementation must declare it.
     */
    var onDeviceFallback: (() -> Unit)?

    var canonicalSink: CanonicalCaptureSink?
        get() = null
        set(value) {}

    var durabilitySink: CaptureDurabilitySink?
        get() = null
        set(value) {}

    /**
     * Implementations that don't override this hand out UNKNOWN, with token 0.
     */
    fun prepareTake(): CaptureStartPlan = CaptureStartPlan.UNKNOWN

    /** Starts a take prepared by [prepareTake]; by default the plan is ignored. */
    fun start(plan: CaptureStartPlan) {
        start()
    }

    fun canonicalDrain(): List<FloatArray>? = null
}
