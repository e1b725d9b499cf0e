/*
 * Defines what a capture backend provides: an optional prepareTake() classification, then start,
 * then either stopAndDrain() for the collected mono samples or cancel(). Optional sinks, hooks and
 * telemetry default to absent: their getters return null and their setters discard the value. A
 * backend opts in to any of them only by overriding it.
 */
package ai.sysalia.windows.platform

interface AudioCapture {
    /** Classify the take start; backends without their own classification report UNKNOWN. */
    fun prepareTake(): CaptureStartPlan = CaptureStartPlan.UNKNOWN

    /** Activate capture with one immutable take-start classification. */
    fun start(plan: CaptureStartPlan) {
        // The default ignores the plan and calls the plan-less start(), so backends that classify
        // nothing still serve start(plan) callers.
        start()
    }

    /** Activate capture without a take plan. */
    fun start()
    /** Stop capture and return all collected audio as mono float samples. */
    fun stopAndDrain(): FloatArray
    /** Cancel without returning audio. */
    fun cancel()
    /** Receives a buffer's peak level and its sample rate. */
    var onBuffer: ((peak: Float, sampleRate: Int) -> Unit)?
    /**
     * Optional diagnostic for an availability-only fallback. Buttons and domain
     * commands must not branch on its meaning.
     */
    var onDeviceFallback: (() -> Unit)?
    /** Durable capture sink for owned PCM; none by default. */
    var durabilitySink: CaptureDurabilitySink?
        get() = null
        set(value) {}
    /** Called when the backend observes its first frame; none by default. */
    var onFirstFrame: (() -> Unit)?
        get() = null
        set(value) {}
    /** Sink for canonical 16 kHz chunks; none by default. */
    var canonicalSink: CanonicalCaptureSink?
        get() = null
        set(value) {}
    /** ENGAGE telemetry for the take; none by default. */
    var engageTelemetry: WindowsEngageTakeTelemetry?
        get() = null
        set(value) {}
    /** Whether coalesced raw frames have been drained; true by default. */
    fun rawFrameCoalescingDrained(): Boolean = true

    /**
     * Canonical chunks accepted since the last drain.
     * Null means the backend provides none.
     */
    fun canonicalDrain(): List<FloatArray>? = null

}
