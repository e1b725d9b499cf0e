/*
 * Captures 16-bit little-endian PCM from Java Sound lines, publishes a normalized level per
 * buffer, keeps captured chunks up to a byte cap and hands each kept buffer to a durability sink.
 * captureLoop serves the single-source path and may switch once to the system default input after
 * a run of quiet buffers. bridgedPrimaryLoop serves the bridge-primary path, gated by a generation
 * number and a publication token. Both loops share chunks and totalBytes under lock, and share
 * firstFrameDelivered so that onFirstFrame fires only once across them.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import com.telrivio.core.WaveformLevelNormalizer
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.sqrt

/**
 * targetRate only rescales sample counts so that level normalization sees counts at one fixed rate
 * whatever rate the line runs at.
 */
class JavaSoundAudioCapture(
    private val targetRate: Int,
    private val lineAccess: JavaSoundLineAccess,
    private val levelNormalizer: WaveformLevelNormalizer,
) : AudioCapture {

    /**
     * Replaced by attemptFallbackToDefaultDevice; captureLoop re-reads it after a successful swap.
     */
    private var line: TargetDataLine? = null
    private val lock = Any()
    // Captured PCM chunks; the capture loops stop adding once totalBytes reaches their cap.
    private val chunks = ArrayList<ByteArray>()
    /**
     * Sum of the byte lengths in chunks; read and written only under lock.
     */
    private var totalBytes = 0
    @Volatile
    private var capturing = false
    /**
     * Rate in Hz of the current line; each loop reads it at start to size its buffer and cap.
     */
    @Volatile
    private var captureRate = 0
    /**
     * Serializes the level and watchdog emission in bridgedPrimaryLoop against other feeders.
     */
    private val feedLock = Any()

    /**
     * While true, bridge-primary frames are read and dropped.
     */
    @Volatile
    private var activeIsBluetooth = false
    @Volatile
    private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    /** Generation of the bridge-primary stream; a primary loop started for another generation stops. */
    @Volatile
    private var primaryGen = 0
    // Durable source id under which bridge-primary frames are journalled.
    @Volatile
    private var bridgePrimarySourceId: String = ""
    private val primaryPublicationLock = Any()
    // A bridge-primary loop whose token no longer matches this value stops.
    private var primaryPublicationToken = 0

    /**
     * Tag and per-buffer counter passed to the durability sink; the fallback resets both for the
     * new stream.
     */
    private var singleSourceId: String = ""
    private var singleSourceSequence: Long = 0L

    @Volatile
    private var canonicalValid = false
    /**
     * compareAndSet lets exactly one first buffer, from either loop, trigger onFirstFrame.
     */
    private val firstFrameDelivered = AtomicBoolean(false)

    private val _level = MutableStateFlow(0f)

    @Volatile
    var durabilitySink: CaptureDurabilitySink? = null
    @Volatile
    var onFirstFrame: (() -> Unit)? = null
    @Volatile
    var onBuffer: ((Float, Int) -> Unit)? = null
    @Volatile
    var onDeviceFallback: (() -> Unit)? = null
    /**
     * hasTriedFallback is set before the attempt, so a failed fallback is never retried.
     */
    @Volatile
    private var onDefaultDevice = false
    @Volatile
    private var hasTriedFallback = false

    /**
     * Reads the line while capturing: publishes the level, counts silent buffers to
     * trigger a one-shot fallback to the system default device, keeps the captured
     * chunks and hands each buffer to the durability sink.
     */
    private fun captureLoop(target: TargetDataLine) {
        // A fallback swap re-binds `current` to the new line.
        var current = target
        var dur = captureRate
        // 100 ms of 16-bit mono: at 16000 Hz, 16000 / 10 * 2 = 3200 bytes.
        var buf = ByteArray(dur / 10 * 2)
        // Cap for the kept chunks: 1500 seconds of 16-bit mono audio at the capture rate.
        val budgetSeconds = 1500
        // At 16000 Hz this is 16000 * 2 * 1500 = 48,000,000 bytes.
        var maxBytes = dur * 2 * budgetSeconds
        // 40 consecutive buffers below the noise floor trigger the fallback.
        var consecutiveQuietBuffers = 0
        while (capturing) {
            val n = current.read(buf, 0, buf.size)
            // Empty or failed reads are skipped, so the loop keeps polling until capturing turns
            // false.
            if (n <= 0) continue
            if (firstFrameDelivered.compareAndSet(false, true)) onFirstFrame?.invoke()
            // buf is reused by the next read, so the kept chunk and the sink need their own copy.
            val owned = buf.copyOf(n)
            // Id, sequence and rate are taken before a possible fallback, so this buffer stays
            // tagged with the stream it came from.
            val sourceIdForBuffer = singleSourceId
            val sequenceForBuffer = singleSourceSequence++
            val captureRateForBuffer = dur
            val f = AudioConversions.pcm16LeToFloat(buf, n)
            if (f.isNotEmpty()) {
                var sum = 0f
                for (s in f) {
                    sum += s * s
                }
                // Sample count the buffer would have at the target rate.
                val equivCount = (f.size.toLong() * targetRate / dur).toInt().coerceAtLeast(1)
                val rms = sqrt(sum / f.size)
                _level.value = levelNormalizer.normalize(rms, equivCount)
                onBuffer?.invoke(rms, equivCount)
                // With 100 ms buffers, 40 quiet buffers in a row is about 4 s below an RMS of
                // 0.01.
                if (rms < 0.01f) {
                    consecutiveQuietBuffers++
                } else {
                    consecutiveQuietBuffers = 0
                }
                if (!hasTriedFallback && !onDefaultDevice && consecutiveQuietBuffers >= 40) {
                    hasTriedFallback = true
                    if (attemptFallbackToDefaultDevice()) {
                        // The new line may run at another rate.
                        dur = captureRate
                        // If line is null, reading continues from the old line.
                        current = line ?: current
                        buf = ByteArray(dur / 10 * 2)
                        maxBytes = dur * 2 * budgetSeconds
                        consecutiveQuietBuffers = 0
                        // The new stream gets its own source id and restarts its sequence.
                        singleSourceId = "fallback"
                        singleSourceSequence = 0L
                        onDeviceFallback?.invoke()
                    }
                }
            }
            synchronized(lock) {
                // The cap is checked before adding, so totalBytes can pass maxBytes by less than
                // one buffer, then stops growing.
                if (totalBytes < maxBytes) {
                    chunks.add(owned)
                    totalBytes += n
                }
            }
            val d = durabilitySink
            // A missing sink yields null, which counts as a rejection below.
            val consumerVerdict = d?.audio(
                sourceIdForBuffer, sequenceForBuffer, captureRateForBuffer, owned,
            )
            // Canonical output follows only an explicit true; any other verdict invalidates a
            // valid canonical stream once.
            if (consumerVerdict == true) {
                emitCanonical(f, captureRateForBuffer)
            } else if (canonicalValid) {
                invalidateCanonical("durability_rejected")
            }
        }
    }

    /**
     * Opens and starts the system default input, then publishes it as the capture
     * line and stops and closes the old one. Returns false when no line is found or
     * opening fails.
     */
    private fun attemptFallbackToDefaultDevice(): Boolean = try {
        val old = line
        // The new line is opened and started before it replaces line, so the old line is released
        // only once the new one runs.
        val swapped = lineAccess.openBestLine(null)
        if (swapped == null) {
            false
        } else {
            val (l, fmt) = swapped
            l.open(fmt)
            l.start()
            // Canonical output is invalidated before the new rate is published, so no canonical
            // frame mixes the two sources.
            invalidateCanonical("capture_source_replaced")
            captureRate = fmt.sampleRate.toInt()
            line = l
            onDefaultDevice = true
            // Failures while releasing the old line are ignored.
            runCatching { old?.stop() }
            runCatching { old?.close() }
            Log.i("audio", "fallback: switched to system default (captureRate=${captureRate}Hz)")
            true
        }
    } catch (t: Throwable) {
        Log.w("audio", "fallback to default failed: ${t.message}")
        false
    }

    /**
     * Reads the bridge-primary line while capturing and [gen] is the current primary
     * generation. Frames are skipped while Bluetooth is active; the loop stops once
     * [genToken] no longer matches the publication token. Kept frames are journalled
     * and then handed to the Soniox candidate, or the candidate is rejected when the
     * journal refuses them.
     */
    private fun bridgedPrimaryLoop(target: TargetDataLine, gen: Int, genToken: Int) {
        // The rate is fixed for the loop's lifetime; a rate change needs a new loop and
        // generation.
        val dur = captureRate
        val buf = ByteArray(dur / 10 * 2)
        val maxBytes = dur * 2 * 1500
        while (capturing && gen == primaryGen) {
            val n = target.read(buf, 0, buf.size)
            if (n <= 0) continue
            // The read still drains the line while Bluetooth is active; the frame is just
            // discarded.
            if (activeIsBluetooth) continue
            val f = AudioConversions.pcm16LeToFloat(buf, n)
            if (f.isEmpty()) continue
            val rms = rmsOf(f)
            val owned = buf.copyOf(n)
            // Holding primaryPublicationLock makes the token check, staging and journalling one
            // step against a token change.
            val alive = synchronized(primaryPublicationLock) {
                if (primaryPublicationToken != genToken) {
                    false
                } else {
                    if (firstFrameDelivered.compareAndSet(false, true)) {
                        onFirstFrame?.invoke()
                    }
                    synchronized(feedLock) {
                        // Bluetooth state and generation are checked again here because they may
                        // have changed since the top of the loop.
                        if (!activeIsBluetooth && gen == primaryGen) {
                            emitLevelAndWatchdog(rms, f.size, dur)
                        }
                    }
                    val staged = synchronized(lock) {
                        // A null result means the frame was not kept, so it is neither journalled
                        // nor given to the candidate.
                        if (!activeIsBluetooth && gen == primaryGen && totalBytes < maxBytes) {
                            chunks.add(owned)
                            totalBytes += n
                            owned
                        } else null
                    }
                    if (staged != null) {
                        val verdict = journalCoalesced(bridgePrimarySourceId, dur, staged)
                        val candidate = bridgeSonioxCandidate
                        if (candidate != null) {
                            try {
                                if (verdict) {
                                    candidate.primary(f)
                                } else {
                                    candidate.reject("durability_rejected_primary")
                                }
                            } catch (ce: Throwable) {
                                Log.w("audio", "bridge: Soniox candidate threw (${ce::class.simpleName ?: "unknown"})")
                                runCatching { candidate.reject("candidate_threw") }
                            }
                        }
                    }
                    true
                }
            }
            // A stale token ends the loop at once, even while capturing is still true.
            if (!alive) break
        }
    }
}
