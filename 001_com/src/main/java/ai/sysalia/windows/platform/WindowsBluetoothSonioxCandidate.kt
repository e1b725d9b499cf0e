package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToLong

class WindowsBluetoothSonioxCandidate(
    private val primaryRate: Int,
    private val primaryStartNanos: Long,
    private val output: Output,
) {
    enum class RecoveryMutation {
        COMMITTED,
        SOURCE_REJECTED,
        SPLICE_REJECTED,
    }

    interface Output {
        fun recoveryStart(samples16k: FloatArray): Boolean

        fun recoveryPrime(samples16k: FloatArray): RecoveryMutation

        fun recoveryReplace(samples16k: FloatArray): RecoveryMutation

        fun recoveryAppend(samples16k: FloatArray): Boolean

        fun ready(): Boolean

        fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean

        fun invalidate(reason: String)
    }

    private val primaryNative = ArrayList<FloatArray>()
    private val ffmpeg = ArrayList<FloatArray>()
    private val bluetooth = ArrayList<FloatArray>()
    private val primaryRecoveryResampler = StreamingLinearResampler(
        sourceRate = primaryRate,
        targetRate = TARGET_RATE,
    )
    private var primaryNativeFrames = 0
    private var ffmpegFrames = 0
    private var ffmpegOddByte: Byte? = null
    private var bluetoothFrames = 0
    private var ffmpegAnchorNanos = 0L
    private var bluetoothStartNanos = 0L
    private var cutoverNanos = 0L
    private var recoveryInitialized = false
    private var recoveryStarted = false
    private var recoveryFailed = false
    private var recoveryCompositionAvailable = true
    private var cutCompositionAvailable = true
    private var cutResolved = false
    private var abandoned = false
    private var sonioxInvalid = false
    private var finished = false
    private var sonioxArmed = false
    private var emittedFrames = 0
    private var bluetoothRate = 0
    private var bluetoothResampler: StreamingLinearResampler? = null
    /**
     * This flag is atomic so that closeAdmission can set it without taking the candidate lock.
     */
    private val admissionClosed = AtomicBoolean(false)

    @Synchronized
    fun primary(samples: FloatArray) {
        // Retained samples are copied; the caller keeps ownership of its array.
        if (finished || cutResolved || samples.isEmpty()) return
        // Provisional recovery capture runs independently of the composition buffers;
        // streaming resampling keeps this path incremental.
        if (!recoveryStarted && !recoveryFailed) {
            // If the resampler throws, recovery fails and an empty array is passed on, which
            // appendRecovery ignores.
            val converted = runCatching {
                primaryRecoveryResampler.append(samples)
            }.getOrElse {
                recoveryFailedLocked("primary_recovery_resampler_invariant")
                floatArrayOf()
            }
            appendRecovery(converted, rejection = "recovery_rejected_primary")
        }
        if (recoveryStarted || abandoned || !cutCompositionAvailable) return
        // The native hold is capped at 7 s of primary audio, for example 336000 frames at 48 kHz.
        // Overflow drops both compositions because the head can no longer be rebuilt.
        if (primaryNativeFrames + samples.size > primaryRate * 7) {
            recoveryCompositionAvailable = false
            cutCompositionAvailable = false
            clearPrimaryCompositionLocked()
            invalidateLocked("primary_hold_overflow")
            return
        }
        primaryNative += samples.copyOf()
        primaryNativeFrames += samples.size
        if (!recoveryStarted && ffmpegFrames > 0 && headCoversAnchor()) {
            startRecoveryLocked()
            resolveCutIfCovered()
        }
    }

    @Synchronized
    fun ffmpeg(pcm16Le: ByteArray, anchorNanos: Long) {
        if (finished || cutResolved || pcm16Le.isEmpty()) return
        // A value of 0 means no anchor has been recorded yet, so an anchor of exactly 0 is never
        // kept.
        if (ffmpegAnchorNanos == 0L) {
            ffmpegAnchorNanos = anchorNanos
        } else if (anchorNanos != ffmpegAnchorNanos) {
            // A changing anchor cannot be trusted for cross-source alignment.
            cutCompositionAvailable = false
            invalidateLocked("ffmpeg_anchor_changed")
            return
        }
        // A byte held back from the previous call is placed in front of this chunk, so a sample
        // split across two calls is rebuilt in order.
        val pending = ffmpegOddByte?.let { byte -> ByteArray(pcm16Le.size + 1).also {
            it[0] = byte
            pcm16Le.copyInto(it, destinationOffset = 1)
        } } ?: pcm16Le
        // Masking with -2 clears the low bit, rounding the byte count down to whole 16-bit
        // samples. For example, 5 pending bytes give 4 bytes (2 samples), and the fifth byte is
        // carried into the next call.
        val evenSize = pending.size and -2
        ffmpegOddByte = if (evenSize < pending.size) pending.last() else null
        if (evenSize == 0) return
        val evenPending = if (evenSize == pending.size) pending else pending.copyOf(evenSize)
        val samples16k = AudioConversions.pcm16LeToFloat(evenPending)
        if (recoveryStarted) {
            appendRecovery(samples16k, rejection = "recovery_rejected_ffmpeg")
        }
        if (abandoned || !cutCompositionAvailable) {
            // In this path only recovery is still possible. FFmpeg audio keeps being held until
            // recovery can start from it or the hold overflows.
            if (!recoveryStarted && sonioxInvalid && recoveryCompositionAvailable) {
                // The cap is 7 s at 16 kHz, which is 112000 frames.
                if (ffmpegFrames + samples16k.size > MAX_PRIMARY_HOLD_SECONDS * TARGET_RATE) {
                    recoveryCompositionAvailable = false
                    clearFfmpegCompositionLocked()
                    return
                }
                ffmpeg += samples16k.copyOf()
                ffmpegFrames += samples16k.size
                // Once recovery is primed, the held buffers are needed only for the cut, which is
                // already unavailable here.
                if (startRecoveryLocked()) {
                    clearPrimaryCompositionLocked()
                    clearFfmpegCompositionLocked()
                }
            }
            return
        }
        if (ffmpegFrames + samples16k.size > MAX_PRIMARY_HOLD_SECONDS * TARGET_RATE) {
            // The cut composition is lost, but recovery may still start from the held head.
            invalidateLocked("ffmpeg_hold_overflow")
            if (!recoveryStarted && !recoveryFailed && recoveryCompositionAvailable) {
                // The hold has overflowed, so the head may no longer cover the anchor. Recovery is
                // still primed from whatever is held.
                if (startRecoveryLocked(allowSyntheticHead = true)) {
                    appendRecovery(samples16k, rejection = "recovery_rejected_ffmpeg")
                }
            }
            recoveryCompositionAvailable = false
            cutCompositionAvailable = false
            clearFfmpegCompositionLocked()
            clearBluetoothCompositionLocked()
            return
        }
        ffmpeg += samples16k.copyOf()
        ffmpegFrames += samples16k.size
        if (!recoveryStarted && sonioxInvalid) startRecoveryLocked()
        resolveCutIfCovered()
    }

    @Synchronized
    fun startRecovery(): Boolean {
        if (finished || recoveryStarted || ffmpegAnchorNanos == 0L || ffmpegFrames == 0) return false
        if (!startRecoveryLocked()) return false
        // This returns false even after a successful start when the output was already
        // invalidated.
        return !sonioxInvalid
    }

    private fun startRecoveryLocked(allowSyntheticHead: Boolean = false): Boolean {
        if (recoveryStarted || recoveryFailed || !recoveryCompositionAvailable) return false
        if (ffmpegAnchorNanos == 0L || ffmpegFrames == 0 || ffmpeg.isEmpty()) return false
        if (!allowSyntheticHead && !headCoversAnchor()) return false
        val primary16k = AudioConversions.resampleLinear(
            input = flatten(primaryNative),
            srcRate = primaryRate,
            dstRate = TARGET_RATE,
        )
        // Compose the held primary head with the FFmpeg stream to prime recovery.
        val head16k = MicBridgeSplice.composePrimary(
            javax = primary16k,
            javaxStartNanos = primaryStartNanos,
            ffmpeg = flatten(ffmpeg),
            ffAnchorNanos = ffmpegAnchorNanos,
            rate = TARGET_RATE,
        )
        if (head16k.isEmpty()) {
            recoveryFailedLocked("recovery_prime_empty")
            return false
        }
        when (output.recoveryPrime(head16k)) {
            RecoveryMutation.COMMITTED -> {
                recoveryInitialized = true
                recoveryStarted = true
            }
            // A source rejection marks recovery as failed for good, and every later append is
            // ignored.
            RecoveryMutation.SOURCE_REJECTED -> {
                recoveryFailedLocked("recovery_prime_source_rejected")
                return false
            }
            RecoveryMutation.SPLICE_REJECTED -> {
                // Unlike a source rejection, recoveryFailed stays false, so later primary or
                // Bluetooth audio can still be appended to recovery.
                spliceRejectedLocked("recovery_prime_splice_rejected")
                return false
            }
        }
        return true
    }

    @Synchronized
    fun deadline() {
        if (!finished && !recoveryStarted) invalidateLocked("bridge_primary_unavailable")
    }

    @Synchronized
    fun bluetooth(samples: FloatArray, sourceRate: Int, startNanos: Long) {
        if (finished || abandoned || samples.isEmpty()) return
        if (bluetoothStartNanos == 0L) bluetoothStartNanos = startNanos
        // This parses as startNanos change OR (rate already set AND rate differs). The first call
        // only records the rate.
        if (startNanos != bluetoothStartNanos || bluetoothRate != 0 && bluetoothRate != sourceRate) {
            cutCompositionAvailable = false
            invalidateLocked("bluetooth_source_changed")
            return
        }
        if (bluetoothResampler == null) {
            bluetoothRate = sourceRate
            bluetoothResampler = StreamingLinearResampler(sourceRate, TARGET_RATE)
        }
        val converted = runCatching {
            // The resampler is created just above when it was null.
            bluetoothResampler!!.append(samples)
        }.getOrElse {
            cutCompositionAvailable = false
            invalidateLocked("bluetooth_resampler_invariant")
            return
        }
        if (converted.isEmpty()) return
        if (cutResolved) {
            // After the cut, Bluetooth continues the recovery and live streams directly.
            publishPostCut(converted)
            return
        }
        if (!cutCompositionAvailable) return
        // The cap is 128000 frames, which is 8 s at 16 kHz.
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

    @Synchronized
    fun cutover(atNanos: Long) {
        if (finished || abandoned || cutResolved || !cutCompositionAvailable) return
        cutoverNanos = atNanos
        // A cutover more than 6 s after primary start invalidates the output, but the cut is still
        // resolved for recovery.
        if (atNanos - primaryStartNanos > MAX_PRE_ADMISSION_NANOS) {
            invalidateLocked("bridge_pre_admission_age")
        }
        if (recoveryStarted) resolveCutIfCovered()
    }

    @Synchronized
    fun abandon() {
        if (finished || cutResolved || abandoned) return
        abandoned = true
        cutCompositionAvailable = false
        clearBluetoothCompositionLocked()
        // While recovery has not started and its composition is still possible, the primary and
        // FFmpeg buffers are kept. ffmpeg() can still start recovery from them after abandonment.
        if (recoveryStarted || !recoveryCompositionAvailable) clearPrimaryCompositionLocked()
        if (recoveryStarted || !recoveryCompositionAvailable) clearFfmpegCompositionLocked()
        invalidateLocked("bluetooth_unavailable")
    }

    fun closeAdmission() {
        // Not synchronized: the atomic flag can be set while another thread holds the
        // candidate lock, and any later cut resolution will no longer arm the output.
        admissionClosed.set(true)
    }

    @Synchronized
    fun finish(legacyCutover: Boolean): Boolean {
        if (finished) return false
        // Flush the primary resampler tail into recovery before the composition is resolved.
        if (!recoveryStarted && !recoveryFailed) {
            val tail = primaryRecoveryResampler.finish()
            appendRecovery(tail, rejection = "recovery_rejected_primary_finish")
        }
        // The Bluetooth resampler tail goes to recovery and live output after the cut. Before the
        // cut, it goes into the held composition.
        bluetoothResampler?.finish()?.takeIf { it.isNotEmpty() }?.let { tail ->
            if (cutResolved) {
                publishPostCut(tail)
            } else if (cutCompositionAvailable) {
                bluetooth += tail
                bluetoothFrames += tail.size
            }
        }
        // A legacy stop forces a cut with whatever audio is held, skipping the coverage waits.
        if (legacyCutover && !cutResolved && cutCompositionAvailable) {
            resolveCut(force = true)
        }
        finished = true
        // A cut forced here never arms the output, because resolveCutUnmeasured arms only when not
        // forced. True is therefore returned only if an earlier, unforced cut already armed the
        // output.
        if (legacyCutover && cutResolved && !sonioxInvalid && sonioxArmed) return true
        if (!sonioxInvalid) invalidateLocked("bridge_stopped_before_admission")
        return false
    }

    @Synchronized
    fun cancel() {
        finished = true
        invalidateLocked("capture_cancelled")
    }

    @Synchronized
    fun reject(reason: String) {
        invalidateLocked(reason)
    }

    private fun resolveCutIfCovered() {
        if (cutoverNanos == 0L || cutResolved || recoveryFailed || !recoveryStarted || !cutCompositionAvailable) return
        // The cut needs audio up to the cutover offset plus the search window and one cut frame.
        // For example, a cutover 2 s after primary start needs 32000 + 1920 + 160 = 34080 frames.
        val requiredExclusive = nanosToFrames(cutoverNanos - primaryStartNanos) + CUT_SEARCH_FRAMES + CUT_FRAME_FRAMES
        // This is the end of the held FFmpeg audio, measured in 16 kHz frames from primary start.
        val ffmpegExclusive = nanosToFrames(ffmpegAnchorNanos - primaryStartNanos) + ffmpegFrames
        if (ffmpegExclusive < requiredExclusive || bluetoothFrames <= 0) return
        resolveCut(force = false)
    }

    private fun resolveCut(force: Boolean) {
        val startedAt = System.nanoTime()
        try {
            resolveCutUnmeasured(force)
        } finally {
            // The duration is logged even when resolution returns early or throws.
            Log.i("audio", "bridge: candidate cut resolution ${(System.nanoTime() - startedAt) / 1_000_000}ms force=$force")
        }
    }

    private fun resolveCutUnmeasured(force: Boolean) {
        // A Bluetooth start of 0 means no Bluetooth audio has arrived yet.
        if (cutResolved || recoveryFailed || !cutCompositionAvailable || cutoverNanos == 0L || bluetoothStartNanos == 0L) return
        val primary16k = AudioConversions.resampleLinear(
            input = flatten(primaryNative),
            srcRate = primaryRate,
            dstRate = TARGET_RATE,
        )
        val joinPrimary16k = MicBridgeSplice.composePrimary(
            javax = primary16k,
            javaxStartNanos = primaryStartNanos,
            ffmpeg = flatten(ffmpeg),
            ffAnchorNanos = ffmpegAnchorNanos,
            rate = TARGET_RATE,
        )
        val requiredPrimaryFrames = MicBridgeSplice.padToWindow(
            primary = joinPrimary16k,
            windowNanos = cutoverNanos - primaryStartNanos,
            rate = TARGET_RATE,
        )
        val bluetooth16k = flatten(bluetooth)
        if (bluetooth16k.isEmpty()) {
            invalidateLocked("bluetooth_prefix_missing")
            return
        }
        val requiredExclusive = nanosToFrames(cutoverNanos - primaryStartNanos) + CUT_SEARCH_FRAMES + CUT_FRAME_FRAMES
        // Unless forced, wait until the primary covers the whole cut search window.
        if (!force && requiredPrimaryFrames.size < requiredExclusive) return
        val cutExclusive = MicBridgeSplice.chooseCut(
            primary = requiredPrimaryFrames,
            primaryStartNanos = primaryStartNanos,
            cutoverNanos = cutoverNanos,
        )
        val requiredBluetoothFrames = MicBridgeSplice.bluetoothStartIndex(
            cut = cutExclusive,
            primaryStartNanos = primaryStartNanos,
            bluetoothStartNanos = bluetoothStartNanos,
            rate = TARGET_RATE,
            bluetoothSize = Int.MAX_VALUE,
        )
        // A forced cut also accepts a Bluetooth prefix shorter than the chosen cut needs.
        if (!force && bluetooth16k.size < requiredBluetoothFrames) return
        val spliced = MicBridgeSplice.spliceAt16k(
            primary = requiredPrimaryFrames,
            bluetooth = bluetooth16k,
            primaryStartNanos = primaryStartNanos,
            bluetoothStartNanos = bluetoothStartNanos,
            cutoverNanos = cutoverNanos,
            rate = TARGET_RATE,
        )
        if (spliced.isEmpty()) {
            recoveryFailedLocked("recovery_replace_empty")
            return
        }
        when (output.recoveryReplace(spliced)) {
            RecoveryMutation.COMMITTED -> {
                recoveryInitialized = true
                cutResolved = true
                // After the cut is committed, the held compositions are no longer read, because
                // Bluetooth then flows through publishPostCut.
                clearBluetoothCompositionLocked()
                clearPrimaryCompositionLocked()
                clearFfmpegCompositionLocked()
                // Arming needs an unforced cut, a valid output and open admission. Once
                // closeAdmission has run, a committed cut still replaces recovery audio but never
                // emits live audio.
                if (!force && !sonioxInvalid && !admissionClosed.get()) {
                    sonioxArmed = output.ready()
                    if (sonioxArmed) emit(spliced)
                }
            }
            RecoveryMutation.SOURCE_REJECTED -> recoveryFailedLocked("recovery_replace_source_rejected")
            RecoveryMutation.SPLICE_REJECTED -> spliceRejectedLocked("recovery_replace_splice_rejected")
        }
    }

    private fun publishPostCut(samples: FloatArray) {
        if (samples.isEmpty() || recoveryFailed) return
        appendRecovery(samples, rejection = "recovery_rejected_bluetooth")
        if (sonioxArmed && !sonioxInvalid) emit(samples)
    }

    private fun appendRecovery(samples: FloatArray, rejection: String) {
        if (samples.isEmpty() || recoveryFailed) return
        val accepted = if (recoveryInitialized) {
            output.recoveryAppend(samples)
        } else {
            // The first accepted chunk opens recovery with recoveryStart. Every later chunk uses
            // recoveryAppend.
            output.recoveryStart(samples).also { if (it) recoveryInitialized = true }
        }
        if (!accepted) recoveryFailedLocked(rejection)
    }

    private fun emit(samples: FloatArray) {
        var start = 0
        // Emission stops between blocks as soon as the output is invalidated, including when it is
        // invalidated by a rejected block.
        while (start < samples.size && !sonioxInvalid) {
            val end = minOf(start + MAX_OUTPUT_BLOCK_FRAMES, samples.size)
            val block = samples.copyOfRange(start, end)
            // The timestamp comes from frames already emitted, not from wall time. After 3200
            // frames it is primary start + 200 ms.
            val captureStart = primaryStartNanos + emittedFrames * 1_000_000_000L / TARGET_RATE
            if (!output.audio(block, captureStart)) {
                invalidateLocked("canonical_sink_rejected")
                return
            }
            emittedFrames += block.size
            start = end
        }
    }

    private fun recoveryFailedLocked(reason: String) {
        // The first failure wins. Later reasons are ignored.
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

    private fun headCoversAnchor(): Boolean {
        // An FFmpeg anchor at or before primary start needs no held primary audio to cover it.
        if (ffmpegAnchorNanos <= primaryStartNanos) return true
        // Native frames are converted to 16 kHz frames so they can be compared with the anchor
        // offset. For example, 48000 frames at 48 kHz count as 16000.
        val available = if (primaryRate == TARGET_RATE || primaryNativeFrames < 2) {
            primaryNativeFrames.toLong()
        } else {
            primaryNativeFrames.toLong() * TARGET_RATE / primaryRate
        }
        return available >= nanosToFrames(ffmpegAnchorNanos - primaryStartNanos)
    }

    private fun clearPrimaryCompositionLocked() {
        primaryNative.clear()
        primaryNativeFrames = 0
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
        // The output is invalidated at most once, and only with the first reason.
        if (sonioxInvalid) return
        sonioxInvalid = true
        output.invalidate(reason)
    }

    /**
     * The result is rounded and clamped to 0..Int.MAX_VALUE, so offsets before primary start
     * become 0. For example, 1.5 ms gives 24 frames.
     */
    private fun nanosToFrames(nanos: Long): Int =
        (nanos.toDouble() * TARGET_RATE / 1_000_000_000.0).roundToLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

    private fun flatten(chunks: List<FloatArray>): FloatArray {
        val output = FloatArray(chunks.sumOf { it.size })
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(output, destinationOffset = offset)
            offset += chunk.size
        }
        return output
    }

    companion object {
        private const val TARGET_RATE = 16_000
        // Largest block handed to Output.audio in one call.
        const val MAX_OUTPUT_BLOCK_FRAMES = 3_200
        private const val CUT_SEARCH_FRAMES = 1_920
        private const val CUT_FRAME_FRAMES = 160
        private const val MAX_PRIMARY_HOLD_SECONDS = 7
        private const val MAX_BLUETOOTH_HOLD_FRAMES = 128_000
        private const val MAX_PRE_ADMISSION_NANOS = 6_000_000_000L
    }
}
