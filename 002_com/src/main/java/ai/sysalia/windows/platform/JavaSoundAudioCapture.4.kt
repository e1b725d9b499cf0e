/*
 * Heals a stalled bridged primary microphone line in the middle of a take. The stalled line is
 * retired by bumping the primary generation under `lock`, then closed. A fresh line is opened on
 * the recorded mixer and discarded if its rate differs from `captureRate`. Under `repairLane`,
 * `primaryPublicationLock` and `lock`, always taken in that order, the gap is filled with silence,
 * the generation is bumped and the line is swapped. The silence is then journaled and passed to
 * the Soniox candidate. A new producer thread starts only if the take, generation and line are
 * still unchanged.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

// This file holds one part of the JavaSoundAudioCapture class. It covers healing a stalled
// primary microphone line: it reopens the line, checks its sample rate, and commits the
// replacement only if the take is still live. The members used here, declared in other parts:
//   private fun bridgedPrimaryLoop(target: TargetDataLine, gen: Int, token: Int)
//   private fun journalCoalesced(sourceId: String, sampleRate: Int, owned: ByteArray): Boolean
class JavaSoundAudioCapture(
    private val lineAccess: JavaSoundLineAccess = JavaSoundLineAccess.Production,
) : AudioCapture {
    /**
     * Source id under which the heal's silence fill is journaled.
     */
    @Volatile private var bridgePrimarySourceId: String = ""
    /**
     * Guards `line`, `thread`, `chunks`, `totalBytes` and the generation bumps, and is the
     * innermost of the three locks the heal nests.
     */
    private val lock = Object()
    /**
     * Held across both the line swap and the journaling of its silence, so the two are published
     * together.
     */
    private val primaryPublicationLock = Object()
    private var line: TargetDataLine? = null
    private var thread: Thread? = null
    private val chunks = ArrayList<ByteArray>()
    /**
     * Running byte count of `chunks`, which the silence fill keeps in step when it appends.
     */
    private var totalBytes = 0

    @Volatile private var capturing = false

    /** Native rate of the live device [line] captures at. */
    @Volatile private var captureRate = 0

    /** Whether the active lane is the Bluetooth endpoint. Written under [lock]. */
    @Volatile private var activeIsBluetooth = false

    // Clock base of the primary lane; the heal sizes its silence fill from it.
    @Volatile private var primaryStartNanos = 0L

    /** Identity of the active take; a heal issued for another take is ignored. */
    @Volatile private var takeToken = 0

    /** Generation of the primary line; bumped on each reopen so stale producers stop. */
    @Volatile private var primaryGen = 0

    /** Mixer of the bridged primary line, reopened by the heal. */
    @Volatile private var bridgePrimaryInfo: Mixer.Info? = null

    /**
     * While this reports delivering, the heal leaves the javax line alone.
     */
    @Volatile private var ffPrimary: BridgePrimaryCapture? = null

    @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

    /** Serializes repair work on the take's lines. */
    private val repairLane = Any()

    /** Take admitted to the repair lane and its disposition. */
    private var laneToken = 0
    private var laneDisposition = TakeDisposition.DISCARDED
    /**
     * The commit goes ahead only while this matches the heal's token.
     */
    private var primaryPublicationToken = 0

    private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }

    private fun reopenStalledPrimary(token: Int) {
        // With no mixer recorded there is nothing to reopen.
        val info = bridgePrimaryInfo ?: return
        if (ffPrimary?.isDelivering() == true) {
            Log.i("audio", "bridge: primary deficit — ffprimary covering, no javax reopen")
            return
        }
        // Retire the stalled line: bump the generation under the lock, then stop and close
        // it outside the lock.
        val old = synchronized(lock) {
            // The `return` inside the inline `synchronized` block exits the whole method, so a
            // heal for another take, a stopped take or an active Bluetooth lane does nothing.
            if (token != takeToken || !capturing || activeIsBluetooth) return
            primaryGen++
            line
        }
        // Stop and close failures are ignored because the old line is dropped either way.
        runCatching { old?.stop() }
        runCatching { old?.close() }
        // `Log.w` returns `Unit`, so a null result both logs and exits.
        val (fresh, format) = lineAccess.openBestLine(info)
            ?: return Log.w(
                "audio",
                "bridge: primary heal — line unavailable (primary closed; drain pad + BT cover the take)",
            )
        try {
            fresh.open(format)
            fresh.start()
        } catch (t: Throwable) {
            runCatching { fresh.close() }
            return Log.w(
                "audio",
                "bridge: primary heal open/start failed: ${t.message} " +
                    "(primary closed; drain pad + BT cover the take)",
            )
        }
        // The silence fill covers the take up to the moment the fresh line started.
        val freshStart = System.nanoTime()
        // The rate is truncated to an integer, so 48000.0 becomes 48000 and a fractional rate
        // could never match.
        val freshRate = format.sampleRate.toInt()
        // A line at another rate than the take's cannot be spliced in; abandon it.
        if (freshRate != captureRate) {
            Log.w("audio", "bridge: primary heal rate mismatch ($freshRate vs $captureRate) — abandoned")
            runCatching { fresh.stop() }
            runCatching { fresh.close() }
            return
        }
        val freshLine = fresh
        // These are set inside the lock blocks and read later by the producer start and the final
        // log.
        var holeBytes = 0
        var hole: ByteArray? = null
        var gen = 0
        // The locks were released after the retire step, so the take's liveness is checked again
        // here.
        val committed = synchronized(repairLane) {
            // Fill, generation and line swap happen together under the publication lock,
            // and only while the take is still live.
            if (token == laneToken && laneDisposition == TakeDisposition.LIVE) {
                synchronized(primaryPublicationLock) {
                    val acceptedCommit = synchronized(lock) {
                        if (primaryPublicationToken != token || !capturing || activeIsBluetooth) {
                            return@synchronized false
                        }
                        // Bytes the take owes up to the reopen that the lanes did not
                        // deliver; they are filled with silence.
                        holeBytes = (
                            MicBridgeSplice.expectedBytes(freshStart - primaryStartNanos, captureRate) -
                                totalBytes
                            ).coerceAtLeast(0)
                        if (holeBytes > 0) {
                            val zeros = ByteArray(holeBytes)
                            hole = zeros
                            // Appended last, so the silence sits right after the audio already
                            // held.
                            chunks.add(zeros)
                            totalBytes += holeBytes
                        }

                        // The retire step's bump stopped the old producer. This bump gives the
                        // fresh line a generation of its own, which its producer is started with.
                        primaryGen += 1
                        gen = primaryGen
                        line = freshLine
                        true
                    }
                    if (acceptedCommit) {
                        // The silence is journaled as a copy; the Soniox candidate gets the
                        // same span as silent samples, or is rejected if the journal refused it.
                        hole?.let {
                            // Copied so the journal receives an array separate from the one in
                            // `chunks`.
                            val owned = it.copyOf()
                            val accepted = journalCoalesced(bridgePrimarySourceId, captureRate, owned)
                            bridgeSonioxCandidate?.let { candidate ->
                                if (accepted) {
                                    // Half the byte count gives one zero float for each two-byte
                                    // sample.
                                    try { candidate.primary(FloatArray(owned.size / 2)) }
                                    catch (t: Throwable) {
                                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                                        runCatching { candidate.reject("candidate_threw") }
                                    }
                                } else {
                                    try { candidate.reject("durability_rejected_primary") }
                                    catch (t: Throwable) {
                                        Log.w("audio", "bridge: Soniox candidate threw (${t::class.simpleName ?: "unknown"})")
                                        runCatching { candidate.reject("candidate_threw") }
                                    }
                                }
                            }
                        }
                    }
                    acceptedCommit
                }
            } else {
                false
            }
        }
        // If the take was settled, discarded or taken over, no silence was added and the fresh
        // line is closed.
        if (!committed) {
            runCatching { fresh.stop() }
            runCatching { fresh.close() }
            return
        }
        // The locks were released again, so the take's liveness, its generation and the line's
        // identity are all re-checked before a producer is started.
        val producerStarted = synchronized(repairLane) {
            if (token == laneToken && laneDisposition == TakeDisposition.LIVE) synchronized(lock) {
                if (!capturing || activeIsBluetooth || gen != primaryGen || line !== freshLine) {
                    return@synchronized false
                }
                // Replaces `thread`. As a daemon thread it does not keep the JVM alive.
                Thread({ bridgedPrimaryLoop(freshLine, gen, token) }, "sysalia-audio-capture").apply {
                    isDaemon = true
                    start()
                }.also { thread = it }
                true
            } else false
        }
        if (!producerStarted) {
            // The take was settled or its line replaced before the producer could start.
            runCatching { freshLine.stop() }
            runCatching { freshLine.close() }
            return
        }
        // `capturing` may have cleared after the producer started, in which case the line is
        // closed here.
        if (!capturing) {
            runCatching { freshLine.stop() }
            runCatching { freshLine.close() }
        }
        // `holeBytes` is 0 when no silence was needed.
        Log.i("audio", "bridge: primary deficit healed — reopened '${info.name}' (+${holeBytes}B silence)")
    }

}
