/*
 * Merges three audio feeds into 16 kHz recovery audio and, once a cut is resolved, a live stream
 * for Soniox: a primary capture at its native rate, a 16-bit little-endian PCM stream tied to one
 * anchor time, and a Bluetooth stream. Before recovery starts, primary audio is resampled straight
 * into the recovery output, and native primary and ffmpeg audio are also held. Once the held
 * primary reaches the ffmpeg anchor, the two are composed and primed into recovery. cutover then
 * supplies the switch time, and Bluetooth is held until the composed primary and Bluetooth both
 * cover it; the splice then replaces recovery and may arm Soniox, after which Bluetooth flows
 * straight through. The instance monitor guards all mutable state, and any failure invalidates
 * Soniox once and drops the held buffers.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Primary and Bluetooth stay candidate-local until their exact cutover boundary
 * is resolved.
 */
class WindowsBluetoothSonioxCandidate(
    private val primaryRate: Int,
    private val primaryStartNanos: Long,
    private val output: Output,
) {
    /**
     * Receiver for everything the candidate produces; every sample array passed to it is at 16
     * kHz. A false or non-COMMITTED result is treated as a failure, and invalidate is reached at
     * most once per candidate.
     */
    interface Output {
        fun recoveryStart(samples16k: FloatArray): Boolean
        fun recoveryAppend(samples16k: FloatArray): Boolean
        fun recoveryPrime(samples16k: FloatArray): RecoveryMutation
        fun recoveryReplace(samples16k: FloatArray): RecoveryMutation
        fun ready(): Boolean
        fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean
        fun invalidate(reason: String)
    }

    /**
     * COMMITTED keeps recovery going; SOURCE_REJECTED goes through recoveryFailedLocked, while
     * SPLICE_REJECTED only disables composition and invalidates, leaving recoveryFailed unset.
     */
    enum class RecoveryMutation { COMMITTED, SOURCE_REJECTED, SPLICE_REJECTED }

    /**
     * Cached result of buildCutPlanLocked. The splice waits until Bluetooth holds
     * requiredBluetoothPrefix + fadeNeed frames.
     */
    private class CutPlan(
        val aligned: FloatArray,
        val requiredBluetoothPrefix: Int,
        val fadeNeed: Int,
    )

    /**
     * Held native-rate primary chunks, kept only until recovery starts or composition is dropped;
     * primaryNativeFrames tracks their total length.
     */
    private val primaryNative = mutableListOf<FloatArray>()
    private val ffmpeg = mutableListOf<FloatArray>()
    private val bluetooth = mutableListOf<FloatArray>()
    private val primaryRecoveryResampler = StreamingLinearResampler(primaryRate, TARGET_RATE)
    private var primaryNativeFrames = 0
    private var ffmpegFrames = 0
    /**
     * Carries a trailing byte between ffmpeg calls so that 16-bit samples split across chunks are
     * rebuilt in order.
     */
    private var ffmpegOddByte: Byte? = null
    private var bluetoothFrames = 0
    /**
     * Zero means unset for these three timestamps, so a real timestamp of exactly zero would read
     * as missing.
     */
    private var ffmpegAnchorNanos = 0L
    private var bluetoothStartNanos = 0L
    private var cutoverNanos = 0L
    /**
     * Set after the first accepted recoveryStart or after a committed prime or replace; it decides
     * whether appendRecovery starts or appends.
     */
    private var recoveryInitialized = false
    private var recoveryStarted = false
    private var recoveryFailed = false
    private var recoveryCompositionAvailable = true
    private var cutCompositionAvailable = true
    private var cutResolved = false
    private var abandoned = false
    /**
     * Latched by invalidateLocked and never cleared, so Soniox is invalidated at most once.
     */
    private var sonioxInvalid = false
    private var finished = false
    private var sonioxArmed = false
    /**
     * Frames already sent to Soniox; emit uses it to timestamp each block relative to
     * primaryStartNanos.
     */
    private var emittedFrames = 0
    private var bluetoothRate = 0
    private var bluetoothResampler: StreamingLinearResampler? = null
    /**
     * Atomic so that closeAdmission can set it without taking the monitor.
     */
    private val admissionClosed = AtomicBoolean(false)
    private var cutPlan: CutPlan? = null

    /** Number of cut plans built so far. */
    internal var cutPlanBuilds = 0
        private set

    /**
     * Before recovery starts, each chunk also streams through the resampler into recovery output.
     * Native chunks are held only while no recovery has started, the candidate is not abandoned
     * and cut composition is on. A hold longer than seven seconds (for example 48000 × 7 = 336000
     * frames at 48 kHz) drops composition entirely.
     */
    @Synchronized
    fun primary(samples: FloatArray) {
        if (finished || cutResolved || samples.isEmpty()) return
        if (!recoveryStarted && !recoveryFailed) {
            val recovery = try {
                primaryRecoveryResampler.append(samples)
            } catch (_: Throwable) {
                recoveryFailedLocked("primary_recovery_resampler_invariant")
                FloatArray(0)
            }
            appendRecovery(recovery, "recovery_rejected_primary")
        }
        if (recoveryStarted || abandoned || !cutCompositionAvailable) return
        if (primaryNativeFrames + samples.size > primaryRate * MAX_PRIMARY_HOLD_SECONDS) {
            recoveryCompositionAvailable = false
            cutCompositionAvailable = false
            clearPrimaryCompositionLocked()
            invalidateLocked("primary_hold_overflow")
            return
        }
        primaryNative += samples.copyOf()
        primaryNativeFrames += samples.size
        // Priming needs held ffmpeg audio and enough primary to reach its anchor. Whichever of
        // primary or ffmpeg arrives last triggers the start.
        if (!recoveryStarted && ffmpegFrames > 0 && headCoversAnchor()) {
            startRecoveryLocked()
            resolveCutIfCovered()
        }
    }

    /**
     * The first non-zero anchor is fixed; a different anchor later stops cut composition. Once
     * recovery has started, each decoded chunk is appended to recovery before any holding.
     */
    @Synchronized
    fun ffmpeg(pcm16Le: ByteArray, anchorNanos: Long) {
        if (finished || cutResolved || pcm16Le.isEmpty()) return
        if (ffmpegAnchorNanos == 0L) {
            ffmpegAnchorNanos = anchorNanos
        } else if (anchorNanos != ffmpegAnchorNanos) {
            cutCompositionAvailable = false
            invalidateLocked("ffmpeg_anchor_changed")
            return
        }
        val all = ffmpegOddByte?.let { odd ->
            ByteArray(pcm16Le.size + 1).also {
                it[0] = odd
                pcm16Le.copyInto(it, 1)
            }
        } ?: pcm16Le
        // Clearing the low bit gives the largest even length. For example, 7 bytes give 6, and the
        // seventh byte is held for the next call.
        val even = all.size and 1.inv()
        ffmpegOddByte = if (even < all.size) all.last() else null
        if (even == 0) return
        val samples = AudioConversions.pcm16LeToFloat(
            if (even == all.size) all else all.copyOf(even)
        )
        if (recoveryStarted) appendRecovery(samples, "recovery_rejected_ffmpeg")
        // Degraded path: the cut is no longer possible, so ffmpeg audio is held only to prime
        // recovery after Soniox is already invalid. The held buffers are dropped once priming
        // succeeds.
        if (abandoned || !cutCompositionAvailable) {
            if (recoveryStarted || !sonioxInvalid || !recoveryCompositionAvailable) return
            if (ffmpegFrames + samples.size > TARGET_RATE * MAX_PRIMARY_HOLD_SECONDS) {
                recoveryCompositionAvailable = false
                clearFfmpegCompositionLocked()
                return
            }
            ffmpeg += samples.copyOf()
            ffmpegFrames += samples.size
            if (startRecoveryLocked()) {
                clearPrimaryCompositionLocked()
                clearFfmpegCompositionLocked()
            }
            return
        }
        // On overflow, recovery is still primed once, with the head check skipped, before all
        // ffmpeg and Bluetooth composition is dropped.
        if (ffmpegFrames + samples.size > TARGET_RATE * MAX_PRIMARY_HOLD_SECONDS) {
            invalidateLocked("ffmpeg_hold_overflow")
            if (!recoveryStarted && !recoveryFailed && recoveryCompositionAvailable) {
                // The held head ends before this chunk, so the chunk follows it into recovery.
                if (startRecoveryLocked(allowSyntheticHead = true)) appendRecovery(samples, "recovery_rejected_ffmpeg")
            }
            recoveryCompositionAvailable = false
            cutCompositionAvailable = false
            clearFfmpegCompositionLocked()
            clearBluetoothCompositionLocked()
            return
        }
        ffmpeg += samples.copyOf()
        ffmpegFrames += samples.size
        // If Soniox was already invalidated, recovery is primed immediately without waiting for
        // cutover.
        if (!recoveryStarted && sonioxInvalid) startRecoveryLocked()
        resolveCutIfCovered()
    }

    /** Primes recovery from the held audio; true only while Soniox is still valid. */
    @Synchronized
    fun startRecovery(): Boolean {
        // A prime needs held ffmpeg audio with a known anchor.
        if (finished || recoveryStarted || ffmpegAnchorNanos == 0L || ffmpegFrames == 0) {
            return false
        }
        if (!startRecoveryLocked()) return false
        return !sonioxInvalid
    }

    /**
     * Primes recovery from resampled held primary and held ffmpeg audio via
     * MicBridgeSplice.composePrimary. It refuses to run until the primary head reaches the anchor,
     * unless allowSyntheticHead is set. It returns true only when the prime is COMMITTED.
     */
    private fun startRecoveryLocked(allowSyntheticHead: Boolean = false): Boolean {
        if (recoveryStarted || recoveryFailed || !recoveryCompositionAvailable ||
            ffmpegAnchorNanos == 0L || ffmpegFrames == 0 || ffmpeg.isEmpty()
        ) {
            return false
        }
        if (!allowSyntheticHead && !headCoversAnchor()) return false
        val composed = MicBridgeSplice.composePrimary(
            AudioConversions.resampleLinear(flatten(primaryNative), primaryRate, TARGET_RATE),
            primaryStartNanos,
            flatten(ffmpeg),
            ffmpegAnchorNanos,
            TARGET_RATE,
        )
        if (composed.isEmpty()) {
            recoveryFailedLocked("recovery_prime_empty")
            return false
        }
        when (output.recoveryPrime(composed)) {
            RecoveryMutation.COMMITTED -> {
                recoveryInitialized = true
                recoveryStarted = true
                return true
            }
            RecoveryMutation.SOURCE_REJECTED -> {
                recoveryFailedLocked("recovery_prime_source_rejected")
                return false
            }
            RecoveryMutation.SPLICE_REJECTED -> {
                spliceRejectedLocked("recovery_prime_splice_rejected")
                return false
            }
        }
    }

    /**
     * Invalidates Soniox if recovery has not started by the time this is called.
     */
    @Synchronized
    fun deadline() {
        if (!finished && !recoveryStarted) invalidateLocked("bridge_primary_unavailable")
    }

    /**
     * The first startNanos and sourceRate fix the Bluetooth source; a change to either stops cut
     * composition and invalidates. Converted audio is held, up to eight seconds, before the cut
     * and published directly after it.
     */
    @Synchronized
    fun bluetooth(samples: FloatArray, sourceRate: Int, startNanos: Long) {
        if (finished || abandoned || samples.isEmpty()) return
        if (bluetoothStartNanos == 0L) {
            bluetoothStartNanos = startNanos
        } else if (startNanos != bluetoothStartNanos) {
            cutCompositionAvailable = false
            invalidateLocked("bluetooth_source_changed")
            return
        }
        if (bluetoothRate != 0 && bluetoothRate != sourceRate) {
            cutCompositionAvailable = false
            invalidateLocked("bluetooth_source_changed")
            return
        }
        if (bluetoothResampler == null) {
            bluetoothRate = sourceRate
            bluetoothResampler = StreamingLinearResampler(sourceRate, TARGET_RATE)
        }
        val resampler = try {
            bluetoothResampler!!
        } catch (_: Throwable) {
            cutCompositionAvailable = false
            invalidateLocked("bluetooth_resampler_invariant")
            return
        }
        val converted = try {
            resampler.append(samples)
        } catch (_: Throwable) {
            cutCompositionAvailable = false
            invalidateLocked("bluetooth_resampler_invariant")
            return
        }
        if (converted.isEmpty()) return
        if (cutResolved) publishPostCut(converted) else {
            if (!cutCompositionAvailable) return
            if (bluetoothFrames + converted.size > MAX_BLUETOOTH_HOLD_FRAMES) {
                cutCompositionAvailable = false
                clearBluetoothCompositionLocked()
                invalidateLocked("bluetooth_hold_overflow")
                return
            }
            bluetooth += converted
            bluetoothFrames += converted.size
            resolveCutIfCovered()
        }
    }

    /**
     * Records the switch time. A cutover more than six seconds after primary start invalidates
     * Soniox, but composition stays on, so recovery can still be spliced.
     */
    @Synchronized
    fun cutover(atNanos: Long) {
        if (finished || abandoned || cutResolved || !cutCompositionAvailable) return
            cutoverNanos = atNanos
            if (atNanos - primaryStartNanos > MAX_PRE_ADMISSION_NANOS) {
            invalidateLocked("bridge_pre_admission_age")
        }
        if (recoveryStarted) resolveCutIfCovered()
    }

    /**
     * Drops Bluetooth for good. Primary and ffmpeg holds are kept only while recovery is unstarted
     * and still composable, so the ffmpeg degraded path can still prime recovery.
     */
    @Synchronized
    fun abandon() {
        if (finished || cutResolved || abandoned) return
        abandoned = true
        cutCompositionAvailable = false
        clearBluetoothCompositionLocked()
        if (recoveryStarted || !recoveryCompositionAvailable) {
            clearPrimaryCompositionLocked()
            clearFfmpegCompositionLocked()
        }
        invalidateLocked("bluetooth_unavailable")
    }

    /** Keeps later cut resolutions from arming Soniox. */
    fun closeAdmission() {
        admissionClosed.set(true)
    }

    /**
     * Flushes resampler tails, then optionally forces a cut. A forced resolution never arms
     * Soniox, so the result is true only when an earlier unforced cut armed it and Soniox is still
     * valid. Every other path invalidates Soniox unless that already happened.
     */
    @Synchronized
    fun finish(legacyCutover: Boolean): Boolean {
        if (finished) return false
        if (!recoveryStarted && !recoveryFailed) {
            appendRecovery(primaryRecoveryResampler.finish(), "recovery_rejected_primary_finish")
        }
        bluetoothResampler?.finish()?.takeIf { it.isNotEmpty() }?.let { tail ->
            if (cutResolved) publishPostCut(tail) else if (cutCompositionAvailable) {
                bluetooth += tail
                bluetoothFrames += tail.size
            }
        }
        if (legacyCutover && !cutResolved && cutCompositionAvailable) resolveCut(force = true)
        finished = true
        if (legacyCutover && cutResolved && !sonioxInvalid && sonioxArmed) return true
        if (!sonioxInvalid) invalidateLocked("bridge_stopped_before_admission")
        return false
    }

    /**
     * Unlike finish, this flushes nothing and marks the candidate finished before invalidating.
     */
    @Synchronized
    fun cancel() {
        finished = true
        invalidateLocked("capture_cancelled")
    }

    @Synchronized
    fun reject(reason: String) = invalidateLocked(reason)

    /**
     * Without a cached plan, waits until the ffmpeg audio, offset by its anchor, reaches the cut
     * plus the search and frame margins. For example, a cutover 2 s after primary start needs
     * 32000 + 1920 + 160 = 34080 frames, plus some Bluetooth. With a plan, it waits for the
     * planned Bluetooth prefix and fade.
     */
    private fun resolveCutIfCovered() {
        if (cutoverNanos == 0L || cutResolved || recoveryFailed || !recoveryStarted ||
            !cutCompositionAvailable) {
            return
        }
        val plan = cutPlan
        if (plan == null) {
            val required = nanosToFrames(cutoverNanos - primaryStartNanos) +
                CUT_SEARCH_FRAMES + CUT_FRAME_FRAMES
            if (nanosToFrames(ffmpegAnchorNanos - primaryStartNanos) + ffmpegFrames >= required &&
                bluetoothFrames > 0) {
                resolveCut(force = false)
            }
            return
        }
        if (bluetoothFrames < plan.requiredBluetoothPrefix + plan.fadeNeed) return
        resolveCut(force = false)
    }

    /**
     * Logs the elapsed milliseconds only for forced attempts or ones that newly resolved the cut,
     * so repeated waiting calls stay silent.
     */
    private fun resolveCut(force: Boolean) {
        val started = System.nanoTime()
        val wasResolved = cutResolved
        try {
            resolveCutUnmeasured(force)
        } finally {
            if (force || (!wasResolved && cutResolved)) {
                Log.i("audio", "bridge: candidate cut resolution ${(System.nanoTime() - started) / 1_000_000}ms force=$force")
            }
        }
    }

    /**
     * Splices the aligned primary with held Bluetooth via MicBridgeSplice.spliceAt16kSeamed and
     * replaces recovery with the result. On commit, all holds are dropped. Soniox is armed only
     * for an unforced cut while admission is open and output.ready() agrees; the spliced audio is
     * then emitted from the start.
     */
    private fun resolveCutUnmeasured(force: Boolean) {
        if (cutResolved || recoveryFailed || !cutCompositionAvailable ||
            cutoverNanos == 0L || bluetoothStartNanos == 0L
        ) return
        val bt = flatten(bluetooth)
        if (bt.isEmpty()) {
            invalidateLocked("bluetooth_prefix_missing")
            return
        }
        val plan = cutPlan ?: buildCutPlanLocked(force) ?: return
        val aligned = plan.aligned
        if (!force && bt.size < plan.requiredBluetoothPrefix + plan.fadeNeed) return
        val resolved = MicBridgeSplice.spliceAt16kSeamed(
            aligned, bt, primaryStartNanos, bluetoothStartNanos, cutoverNanos, TARGET_RATE
        )
        if (resolved.isEmpty()) {
            recoveryFailedLocked("recovery_replace_empty")
            return
        }
        when (output.recoveryReplace(resolved)) {
            RecoveryMutation.COMMITTED -> {
                recoveryInitialized = true
                cutResolved = true
                clearBluetoothCompositionLocked()
                clearPrimaryCompositionLocked()
                clearFfmpegCompositionLocked()
                if (!force && !sonioxInvalid && !admissionClosed.get()) {
                    sonioxArmed = output.ready()
                    if (sonioxArmed) emit(resolved)
                }
            }
            RecoveryMutation.SOURCE_REJECTED -> recoveryFailedLocked("recovery_replace_source_rejected")
            RecoveryMutation.SPLICE_REJECTED -> spliceRejectedLocked("recovery_replace_splice_rejected")
        }
    }

    /**
     * The plan is cached only once the aligned audio reaches the required length. A forced build
     * from shorter audio is used for that call alone, and the count grows on every build,
     * including uncached ones.
     */
    private fun buildCutPlanLocked(force: Boolean): CutPlan? {
        cutPlanBuilds++
        val composed = MicBridgeSplice.composePrimary(
            AudioConversions.resampleLinear(flatten(primaryNative), primaryRate, TARGET_RATE),
            primaryStartNanos,
            flatten(ffmpeg),
            ffmpegAnchorNanos,
            TARGET_RATE,
        )
        val aligned = MicBridgeSplice.padToWindow(
            composed, cutoverNanos - primaryStartNanos, TARGET_RATE
        )
        val required = nanosToFrames(cutoverNanos - primaryStartNanos) +
            CUT_SEARCH_FRAMES + CUT_FRAME_FRAMES
        if (!force && aligned.size < required) return null
        val chosenCut = MicBridgeSplice.chooseCut(aligned, primaryStartNanos, cutoverNanos)
        val requiredBluetoothPrefix = MicBridgeSplice.bluetoothStartIndex(
            chosenCut,
            primaryStartNanos,
            bluetoothStartNanos,
            TARGET_RATE,
            Int.MAX_VALUE,
        )
        val fadeNeed = MicBridgeSplice.seamFadeSamples(
            aligned.size,
            chosenCut,
            Int.MAX_VALUE,
            requiredBluetoothPrefix,
        )
        val plan = CutPlan(aligned, requiredBluetoothPrefix, fadeNeed)
        if (aligned.size >= required) cutPlan = plan
        return plan
    }

    /**
     * After the cut, Bluetooth audio always extends recovery, and reaches Soniox only while it is
     * armed and valid.
     */
    private fun publishPostCut(samples: FloatArray) {
        if (samples.isEmpty() || recoveryFailed) return
        appendRecovery(samples, "recovery_rejected_bluetooth")
        if (sonioxArmed && !sonioxInvalid) emit(samples)
    }

    /**
     * The first accepted chunk uses recoveryStart and later ones use recoveryAppend. A failed
     * recoveryStart leaves recovery uninitialized, but recoveryFailedLocked then blocks further
     * calls.
     */
    private fun appendRecovery(samples: FloatArray, rejection: String) {
        if (samples.isEmpty() || recoveryFailed) return
        val accepted = if (recoveryInitialized) {
            output.recoveryAppend(samples)
        } else {
            output.recoveryStart(samples).also { if (it) recoveryInitialized = true }
        }
        if (!accepted) recoveryFailedLocked(rejection)
    }

    /**
     * Splits audio into blocks of at most 3200 frames (200 ms at 16 kHz) and stops at the first
     * rejection or invalidation.
     */
    private fun emit(samples: FloatArray) {
        var offset = 0
        while (offset < samples.size && !sonioxInvalid) {
            val end = minOf(offset + MAX_OUTPUT_BLOCK_FRAMES, samples.size)
            val block = samples.copyOfRange(offset, end)
            // For example, after 3200 emitted frames the next block starts 3200 × 10^9 / 16000 =
            // 200 ms after primaryStartNanos.
            val start = primaryStartNanos + emittedFrames * 1_000_000_000L / TARGET_RATE
            if (!output.audio(block, start)) {
                invalidateLocked("canonical_sink_rejected")
                return
            }
            emittedFrames += block.size
            offset = end
        }
    }

    /**
     * Terminal failure: runs only once, stops all composition and recovery appends, and
     * invalidates Soniox with the first reason.
     */
    private fun recoveryFailedLocked(reason: String) {
        if (recoveryFailed) return
        recoveryFailed = true
        recoveryCompositionAvailable = false
        cutCompositionAvailable = false
        clearBluetoothCompositionLocked()
        clearPrimaryCompositionLocked()
        clearFfmpegCompositionLocked()
        invalidateLocked(reason)
    }

    private fun spliceRejectedLocked(reason: String) {
        recoveryCompositionAvailable = false
        cutCompositionAvailable = false
        clearBluetoothCompositionLocked()
        clearPrimaryCompositionLocked()
        clearFfmpegCompositionLocked()
        invalidateLocked(reason)
    }

    /**
     * Converts held native primary frames to 16 kHz and compares them with the anchor offset. For
     * example, 4800 frames at 48 kHz give 1600 frames, which cover an anchor 100 ms after start
     * (1600 frames). An anchor at or before primary start is always covered.
     */
    private fun headCoversAnchor(): Boolean {
        if (ffmpegAnchorNanos <= primaryStartNanos) return true
        val availableAt16k = if (primaryRate == TARGET_RATE || primaryNativeFrames < 2) {
            primaryNativeFrames.toLong()
        } else {
            primaryNativeFrames.toLong() * TARGET_RATE / primaryRate.toLong()
        }
        return availableAt16k >= nanosToFrames(ffmpegAnchorNanos - primaryStartNanos)
    }

    private fun clearPrimaryCompositionLocked() {
        primaryNative.clear()
        primaryNativeFrames = 0
        cutPlan = null
    }

    private fun clearFfmpegCompositionLocked() {
        ffmpeg.clear()
        ffmpegFrames = 0
    }

    private fun clearBluetoothCompositionLocked() {
        bluetooth.clear()
        bluetoothFrames = 0
    }

    private fun invalidateLocked(reason: String) {
        if (sonioxInvalid) return
        sonioxInvalid = true
        output.invalidate(reason)
    }

    /**
     * Rounds to the nearest 16 kHz frame and clamps to 0..Int.MAX_VALUE, so negative offsets
     * become 0. For example, 62500 ns gives 1 frame.
     */
    private fun nanosToFrames(nanos: Long): Int {
        val frames = nanos.toDouble() * TARGET_RATE / 1_000_000_000.0
        return Math.round(frames).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    private fun flatten(chunks: List<FloatArray>): FloatArray {
        val out = FloatArray(chunks.sumOf { it.size })
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(out, offset)
            offset += chunk.size
        }
        return out
    }

    companion object {
        /**
         * These values are at 16 kHz: 1920 frames is 120 ms, 160 frames is 10 ms, and the
         * Bluetooth hold is 128000 frames (8 s). The primary hold is measured in seconds at the
         * native rate.
         */
        const val MAX_OUTPUT_BLOCK_FRAMES = 3_200
        private const val TARGET_RATE = 16_000
        private const val CUT_SEARCH_FRAMES = 1_920
        private const val CUT_FRAME_FRAMES = 160
        private const val MAX_PRIMARY_HOLD_SECONDS = 7
        private const val MAX_BLUETOOTH_HOLD_FRAMES = TARGET_RATE * 8
        private const val MAX_PRE_ADMISSION_NANOS = 6_000_000_000L
    }
}
