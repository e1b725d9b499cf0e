/*
 * Captures audio from Java Sound lines into an in-memory byte buffer, and can bridge a Bluetooth
 * line alongside a primary capture with a dropout-repair path. The fields hold per-session state:
 * the primary line and its thread, a Bluetooth line and thread used only while `bridging` is set,
 * and byte chunks guarded by `lock`. teardown stops the lines, joins the threads, closes the
 * lines, joins again, and then drains the chunks under the lock. Each ffmpeg drain is written to
 * the journal before the Soniox candidate sees it, and then it feeds the backstop. Verified clock
 * anchors are kept in one carry shared across the whole process.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.settings.MicBridgePlan
import ai.sysalia.windows.settings.MicDevices
import ai.sysalia.windows.util.Log
import javax.sound.sampled.TargetDataLine

/**
 * The constructor is private, and forTest is the only builder shown, so every dependency comes in
 * through its parameters.
 */
class JavaSoundAudioCapture private constructor(
    private val targetRate: Int,
    private val deviceKey: () -> String,
    private val lineAccess: JavaSoundLineAccess,
    private val bridgePlanForKey: (String) -> MicBridgePlan?,
    private val bridgePrimaryFactory: BridgePrimaryCaptureFactory,
    private val bridgeBtTimeoutMs: Long,
) : AudioCapture {

    companion object {
        // Process-wide carry of verified repair anchors.
        private val PROCESS_ANCHOR_CARRY = WindowsAnchorCarry()

        /** Publishes the repair's verified anchor through [publish] when it has clock
         *  provenance. No anchor, or an anchor of any other provenance, is a no-op. */
        internal fun publishVerifiedAnchor(
            repair: WindowsBridgeDropoutRepair,
            publish: (offsetSamples: Int, verifiedAtNanos: Long) -> Unit,
        ) {
            val anchor = repair.verifiedAnchorSnapshot() ?: return
            if (anchor.provenance != WindowsBridgeDropoutRepair.AnchorProvenance.CLOCK) return
            publish(anchor.offsetSamples, anchor.verifiedAtNanos)
        }

        /** Builds a capture with injected seams for tests. */
        internal fun forTest(
            targetRate: Int = 16000,
            deviceKey: () -> String,
            lineAccess: JavaSoundLineAccess,
            bridgePlanForKey: (String) -> MicBridgePlan? = {
                MicDevices.bluetoothBridgePlan(it)
            },
            bridgePrimaryFactory: BridgePrimaryCaptureFactory = SystemBridgePrimaryCaptureFactory,
            bridgeBtTimeoutMs: Long = 4000L,
        ): JavaSoundAudioCapture = JavaSoundAudioCapture(
            targetRate = targetRate,
            deviceKey = deviceKey,
            lineAccess = lineAccess,
            bridgePlanForKey = bridgePlanForKey,
            bridgePrimaryFactory = bridgePrimaryFactory,
            bridgeBtTimeoutMs = bridgeBtTimeoutMs,
        )

        /**
         * matches is true only when every expected sample was matched and no extra sample was
         * emitted.
         */
        private data class PcmIdentity(
            val matches: Boolean,
            val emitted: Int,
            val expected: Int,
            val firstDiff: Int,
        )

        /** Compares the emitted chunks with [expected] at 16-bit PCM resolution;
         *  firstDiff is -1 when every sample matches. */
        private fun capturePcm16Identity(chunks: List<FloatArray>, expected: FloatArray): PcmIdentity {
            val emitted = chunks.sumOf { it.size }
            var expectedIndex = 0
            for (chunk in chunks) {
                for (sample in chunk) {
                    // Extra output stops the check at expected.size. For example, 5 emitted
                    // samples against 4 expected, with the first 4 equal, return firstDiff 4.
                    if (expectedIndex >= expected.size || pcm16(sample) != pcm16(expected[expectedIndex])) {
                        return PcmIdentity(false, emitted, expected.size, expectedIndex)
                    }
                    expectedIndex++
                }
            }
            // Short output leaves the index at the count that matched. For example, 3 matching
            // samples against 4 expected give firstDiff 3 and matches false.
            val firstDiff = if (expectedIndex == expected.size) -1 else expectedIndex
            return PcmIdentity(firstDiff == -1, emitted, expected.size, firstDiff)
        }

        /**
         * Clamps, scales and then truncates toward zero. For example, 0.5f gives 16384, and 1.0f
         * gives 32768, which is clamped to 32767.
         */
        private fun pcm16(value: Float): Int =
            (value.coerceIn(-1f, 1f) * 32768f).toInt().coerceIn(-32768, 32767)
    }

    private data class Prepared(
        val `public`: CaptureStartPlan,
        val key: String,
        val bridge: MicBridgePlan?,
    )

    private var prepared: Prepared? = null

    /**
     * Volatile, so a false written by teardown is seen by other threads without taking the lock.
     */
    @Volatile
    private var capturing = false
    private var line: TargetDataLine? = null
    private var thread: Thread? = null
    private val lock = Any()
    /**
     * Read and cleared only under `lock`. totalBytes is reset together with it.
     */
    private val chunks = ArrayList<ByteArray>()
    private var totalBytes = 0

    @Volatile
    private var bridging = false

    private var btThread: Thread? = null
    private var btLine: TargetDataLine? = null

    @Volatile
    private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    private fun teardown(): ByteArray {
        capturing = false
        val primary = line
        runCatching { primary?.stop() }
        if (bridging) runCatching { btLine?.stop() }
        // Each join waits at most 500 ms and returns even if the thread is still alive.
        thread?.join(500)
        if (bridging) btThread?.join(500)
        // Re-read `line`, falling back to the one captured above if it was cleared meanwhile.
        runCatching { (line ?: primary)?.close() }
        if (bridging) runCatching { btLine?.close() }
        // Join again: close() releases threads still blocked in read().
        thread?.join(500)
        if (bridging) btThread?.join(500)
        // Clearing the references lets a later session start with fresh lines and threads.
        line = null
        thread = null
        if (bridging) { btLine = null; btThread = null }
        // Concatenating and clearing under the same lock means bytes that arrive later go into the
        // next session and are never lost between the two steps.
        return synchronized(lock) {
            val out = AudioConversions.concatenate(chunks)
            chunks.clear()
            totalBytes = 0
            out
        }
    }

    /**
     * Returns the largest absolute sample, or 0 for an empty array. For example, [0.2, -0.7, 0.5]
     * gives 0.7.
     */
    private fun peakOf(samples: FloatArray): Float {
        var peak = 0f
        for (s in samples) {
            val a = if (s < 0f) -s else s
            if (a > peak) peak = a
        }
        return peak
    }

    private fun onFfmpegBytes(
        ffToken: Int,
        generation: Long,
        bytes: ByteArray,
        anchorNanos: Long,
    ) {
        // Taken before journaling, so the backstop gets the arrival time and not a time that
        // includes journal work.
        val arrivalNanos = System.nanoTime()
        if (takeIsLive(ffToken)) {
            // The journal receives the caller's array, while the candidate and the backstop share
            // this separate copy.
            val ownedView = bytes.copyOf()
            // Durability goes first, before the candidate sees any byte of this drain.
            val accepted = journalCoalesced("ffmpeg", targetRate, bytes)
            if (accepted) {
                bridgeSonioxCandidate?.let { candidate ->
                    try {
                        candidate.ffmpeg(ownedView, anchorNanos)
                    } catch (t: Throwable) {
                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                        // The rejection is itself wrapped in runCatching, so a second throw cannot
                        // escape the callback.
                        runCatching { candidate.reject("candidate_threw") }
                    }
                }
            } else {
                // The journal refused the drain, so the candidate is rejected; the
                // backstop below still receives the bytes.
                bridgeSonioxCandidate?.let { candidate ->
                    try { candidate.reject("durability_rejected_ffmpeg") }
                    catch (t: Throwable) {
                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                        runCatching { candidate.reject("candidate_threw") }
                    }
                }
            }
            // Runs whether or not the journal accepted the drain, but only for a live take.
            feedBackstop(ffToken, ownedView, arrivalNanos)
        }
    }

    private fun onBackstopFrames(
        repair: WindowsBridgeDropoutRepair,
        samples: FloatArray,
        startNanos: Long,
        epoch: Int,
    ) {
        // Frames are tagged with their epoch and start time, so the repair can line them up.
        repair.noteBackstopFrames(samples, startNanos, epoch)
    }

    private fun onRepairBlock(
        btRate: Int,
        btMaxBytes: Int,
        block: FloatArray,
        repairStartNanos: Long,
    ) {
        // Forwards the repaired block together with the Bluetooth rate and byte limit.
        publishRepairedBluetooth(block, btRate, btMaxBytes)
    }

    private fun logBridgeLine(line: String) {
        Log.i("audio", "bridge: $line")
    }

    private fun publishAnchor(key: String, offsetSamples: Int, verifiedAtNanos: Long) {
        // Entries are keyed by device key, so anchors for different devices stay apart.
        PROCESS_ANCHOR_CARRY.publishIfNewer(key, offsetSamples, verifiedAtNanos)
    }

    private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }
}
