/*
 * Records what happened while one take engaged its microphone: the topology, when the primary and
 * Bluetooth lines opened, when Bluetooth first delivered real audio and the take cut over, the
 * first refusal and the terminal marks that the capture and the orchestrator report. snapshot()
 * derives the facts the engage education reads, and emitSummary() writes the take as one line
 * through log, at most once. Capture threads and the orchestrator call in concurrently, so every
 * member is synchronized on the instance.
 */
package ai.sysalia.windows.platform

import com.telrivio.core.DropoutVerdict
import com.telrivio.core.EngageEducation

/**
 * startNanos is System.nanoTime() when the take began, the origin of every reported latency.
 * deviceKeyHasher turns the raw Bluetooth device key into the opaque key that leaves this class.
 */
class WindowsEngageTakeTelemetry(
    private val startNanos: Long,
    private val deviceKeyHasher: (String) -> String,
    private val log: (String) -> Unit,
) {
    enum class Topology { SINGLE_SOURCE, BRIDGE }

    enum class Refusal {
        MIC_OPEN_FAILED,
        CAPTURE_TERMINAL_FAILED,
        TAKE_ENDED,
        BT_LINE_UNAVAILABLE,
        BT_OPEN_FAILED,
        DURABILITY_REJECTED,
        BT_SILENT,
        BT_READ_FAILED,
    }

    /**
     * slowEngage: the headset's first real audio came more than SLOW_ENGAGE_MILLIS after the
     * start. terminalSuccess: the take ended on headset audio without a producer failure.
     * opaqueDeviceKey is "none" when no Bluetooth device was recorded.
     */
    class Snapshot(
        val topology: Topology?,
        val engageMillis: Long?,
        val slowEngage: Boolean,
        val terminalSuccess: Boolean,
        val opaqueDeviceKey: String,
        val noticeShown: Boolean,
        val refusal: Refusal?,
    )

    private var topology: Topology? = null
    // Zero means not marked.
    private var primaryOpenNanos = 0L
    private var btOpenNanos = 0L
    private var btValidatedNanos = 0L
    private var cutoverNanos = 0L
    private var rawDeviceKey: String? = null
    // The first refusal is the cause; later ones only follow from it.
    private var refusal: Refusal? = null
    private var abandoned = false
    private var bridgeFallbackToSingle = false
    private var producerFailed = false
    private var regionSwitched = false
    private var headsetSuccess = false
    private var dropoutVerdict: DropoutVerdict.Verdict? = null
    private var noticeShown = false
    private var summaryEmitted = false

    @Synchronized fun recordTopology(value: Topology) { topology = value }

    @Synchronized fun recordRawDeviceKey(raw: String) { rawDeviceKey = raw }

    @Synchronized fun recordRefusal(reason: Refusal) { if (refusal == null) refusal = reason }

    @Synchronized fun recordDropoutVerdict(verdict: DropoutVerdict.Verdict?) { dropoutVerdict = verdict }

    @Synchronized fun markPrimaryOpen(atNanos: Long) { primaryOpenNanos = atNanos }

    @Synchronized fun markBtOpen(atNanos: Long) { btOpenNanos = atNanos }

    @Synchronized fun markBtValidated(atNanos: Long) { btValidatedNanos = atNanos }

    @Synchronized fun markCutover(atNanos: Long) { cutoverNanos = atNanos }

    @Synchronized fun markAbandoned() { abandoned = true }

    @Synchronized fun markBridgeFallbackToSingle() { bridgeFallbackToSingle = true }

    @Synchronized fun markProducerFailed() { producerFailed = true }

    @Synchronized fun markRegionSwitched() { regionSwitched = true }

    @Synchronized fun markHeadsetSuccess() { headsetSuccess = true }

    @Synchronized fun markNoticeShown() { noticeShown = true }

    @Synchronized
    fun snapshot(): Snapshot {
        val engageMillis = millisSinceStart(btValidatedNanos)
        return Snapshot(
            topology = topology,
            engageMillis = engageMillis,
            slowEngage = engageMillis != null && engageMillis > SLOW_ENGAGE_MILLIS,
            terminalSuccess = headsetSuccess && !producerFailed,
            opaqueDeviceKey = rawDeviceKey?.let(deviceKeyHasher) ?: "none",
            noticeShown = noticeShown,
            refusal = refusal,
        )
    }

    /** Logs the take's summary line; later calls do nothing. */
    @Synchronized
    fun emitSummary() {
        if (summaryEmitted) return
        summaryEmitted = true
        val snap = snapshot()
        log(
            "engage_summary topology=${topology?.name?.lowercase() ?: "none"} " +
                "primary_open_ms=${ms(primaryOpenNanos)} bt_open_ms=${ms(btOpenNanos)} " +
                "bt_validated_ms=${ms(btValidatedNanos)} cutover_ms=${ms(cutoverNanos)} " +
                "slow=${snap.slowEngage} success=${snap.terminalSuccess} " +
                "refusal=${refusal?.name?.lowercase() ?: "none"} abandoned=$abandoned " +
                "fallback_single=$bridgeFallbackToSingle producer_failed=$producerFailed " +
                "region_switch=$regionSwitched dropout=${dropoutVerdict?.name?.lowercase() ?: "none"} " +
                "notice=$noticeShown device=${snap.opaqueDeviceKey}",
        )
    }

    private fun millisSinceStart(atNanos: Long): Long? =
        if (atNanos == 0L) null else (atNanos - startNanos) / 1_000_000L

    private fun ms(atNanos: Long): String = millisSinceStart(atNanos)?.toString() ?: "none"

    companion object {
        /** The slow-start threshold the engage education is tuned for. */
        const val SLOW_ENGAGE_MILLIS = EngageEducation.ANDROID_SLOW_MILLIS
    }
}
