package ai.sysalia.windows.platform

import ai.sysalia.windows.audio.FfmpegLocator
import ai.sysalia.windows.util.Log
import java.io.File

/**
 * Long-lived ffmpeg dshow capture used as the PRIMARY path when the bridge
 * is active. It spawns an ffmpeg subprocess reading from the matched dshow
 * mic and emitting s16le/16kHz/mono on stdout.
 *
 * Lifecycle: [start] spawns ffmpeg; [stopAndDrain] kills ffmpeg and returns
 * the captured PCM + first-audio nanotime.
 */
class FfmpegDshowCapture private constructor(
    private val process: Process,
    private val maxBytes: Int,
    private val onFrame: ((sequence: Long, bytes: ByteArray, anchorNanos: Long) -> Unit)?,
) : BridgePrimaryCapture {

    private val lock = Any()
    private val chunks = ArrayList<ByteArray>()
    private var totalBytes: Int = 0
    private val deliveryState = FfmpegDeliveryState()
    override val firstAudioNanos: Long get() = deliveryState.firstAudioNanos
    override val isDelivering: Boolean get() = deliveryState.isDelivering
    private var frameSequence: Long = 0

    private val pump = Thread({
        // 3200 bytes is 100 ms of s16le 16 kHz mono audio (16000 × 2 × 0.1).
        val buf = ByteArray(3200)
        val stream = process.inputStream
        try {
            while (true) {
                val n = stream.read(buf)
                // read() returns -1 once ffmpeg's stdout closes, which ends the pump.
                if (n <= 0) break
                val anchorNanos = deliveryState.anchor(System.nanoTime())
                // Copied because buf is reused on the next read. The same copy is stored in chunks
                // and passed to onFrame, so onFrame must not modify it.
                val frameBytes = buf.copyOf(n)
                val sequence = synchronized(lock) {
                    // The cap is checked before appending, so totalBytes can pass maxBytes by less
                    // than one read. After that, frames are dropped and onFrame is not called, but
                    // reading continues so ffmpeg never blocks.
                    if (totalBytes < maxBytes) {
                        chunks += frameBytes
                        totalBytes += n
                        // Sequences start at 0 and count only stored frames.
                        frameSequence++.also { return@synchronized it }
                    }
                    -1L
                }
                if (sequence >= 0L) {
                    try {
                        onFrame?.invoke(sequence, frameBytes, anchorNanos)
                    } finally {
                        // Runs even when onFrame is null or throws.
                        deliveryState.completeCallback()
                    }
                }
            }
        } catch (_: Throwable) {
            // pipe closed — normal exit path
        }
    }, "sysalia-audio-ffprimary").apply { isDaemon = true }

    /**
     * Keeps reading stderr so ffmpeg cannot stall on a full error pipe.
     */
    private val stderrDrain = Thread({
        runCatching { process.errorStream.readBytes() }
    }, "sysalia-audio-ffprimary-err").apply { isDaemon = true }

    /**
     * Stop ffmpeg, wait up to ~800ms for the reader to drain everything
     * stdout has buffered, return the captured PCM and the first-audio
     * nanotime.
     */
    override fun stopAndDrain(): Pair<ByteArray, Long> {
        // Cleared only if this is the current process, so a newer capture stays covered by the
        // shutdown hook.
        if (liveProcess === process) liveProcess = null
        runCatching { process.destroy() }
        // Ask ffmpeg to exit first, and force-kill only if the pump is still reading after 500 ms.
        runCatching { pump.join(500) }
        if (pump.isAlive) runCatching { process.destroyForcibly() }
        // The pump's read() will see the pipe close and exit. Give it
        // another beat to drain anything that arrived after destroy().
        runCatching { pump.join(300) }
        val bytes = synchronized(lock) {
            val out = ByteArray(totalBytes)
            var off = 0
            for (c in chunks) {
                c.copyInto(out, off)
                off += c.size
            }
            // A second call returns an empty array.
            chunks.clear()
            totalBytes = 0
            out
        }
        return bytes to firstAudioNanos
    }

    companion object {
        // Cache the dshow device list across captures so a start does not
        // re-probe `ffmpeg -list_devices` when the cached list still matches.
        @Volatile private var cachedDevices: List<String>? = null

        // Currently-running ffmpeg child, destroyed on JVM shutdown by the
        // hook registered below.
        @Volatile private var liveProcess: Process? = null

        init {
            Runtime.getRuntime().addShutdownHook(Thread({
                runCatching { liveProcess?.destroyForcibly() }
            }, "sysalia-ffprimary-shutdown"))
        }

        /**
         * Try to spawn ffmpeg for the given javax.sound mixer name.
         * Returns null if not on Windows, ffmpeg is not available, no
         * matching dshow device was found, or the spawn failed.
         */
        fun start(
            javaxMixerName: String,
            maxCaptureSeconds: Int,
            onFrame: ((sequence: Long, bytes: ByteArray, anchorNanos: Long) -> Unit)? = null,
        ): FfmpegDshowCapture? {
            return try {
                val isWindows = (System.getProperty("os.name") ?: "")
                    .lowercase().contains("win")
                if (!isWindows) return null
                val ffmpeg = FfmpegLocator.resolve() ?: run {
                    Log.w("audio", "bridge: ffprimary — no ffmpeg binary")
                    return null
                }
                // A stale cache is re-probed only when it has no match, so newly attached devices
                // are still found.
                val deviceName = matchWithCache(ffmpeg, javaxMixerName) ?: run {
                    Log.w("audio", "bridge: ffprimary — no dshow match for '$javaxMixerName'")
                    return null
                }
                val cmd = listOf(
                    ffmpeg.absolutePath,
                    "-hide_banner",
                    "-loglevel", "error",
                    // Low-latency knobs: minimal input probing and no
                    // input buffering.
                    "-probesize", "32",
                    "-analyzeduration", "0",
                    "-fflags", "nobuffer",
                    "-f", "dshow",
                    "-audio_buffer_size", "30",
                    "-i", "audio=$deviceName",
                    "-flush_packets", "1",
                    "-f", "s16le",
                    "-ar", "16000",
                    "-ac", "1",
                    "pipe:1",
                )
                val proc = ProcessBuilder(cmd).start()
                // Only the latest process is tracked, and a later start replaces it.
                liveProcess = proc
                val cap = FfmpegDshowCapture(
                    process = proc,
                    maxBytes = 16_000 * 2 * maxCaptureSeconds,
                    onFrame = onFrame,
                )
                cap.stderrDrain.start()
                cap.pump.start()
                Log.i("audio", "bridge: ffprimary spawned for '$deviceName'")
                cap
            } catch (e: Throwable) {
                Log.w("audio", "bridge: ffprimary spawn failed: ${e.message}")
                null
            }
        }

        private fun matchWithCache(ffmpeg: File, javaxMixerName: String): String? {
            cachedDevices?.let { cached ->
                DshowAudio.matchDevice(javaxMixerName, cached)?.let { return it }
            }
            val fresh = enumerate(ffmpeg)
            // Replaced even when empty, so the next start probes again.
            cachedDevices = fresh
            return DshowAudio.matchDevice(javaxMixerName, fresh)
        }

        private fun enumerate(ffmpeg: File): List<String> {
            return try {
                val p = ProcessBuilder(
                    listOf(ffmpeg.absolutePath, "-hide_banner",
                        "-list_devices", "true", "-f", "dshow", "-i", "dummy"),
                )
                    .redirectErrorStream(true)
                    .start()
                // Output is read on another thread so the child cannot block on a full pipe, and a
                // child that hangs is killed after 60 s. The exit code is ignored.
                val out = java.util.concurrent.CompletableFuture.supplyAsync {
                    p.inputStream.readBytes().toString(Charsets.UTF_8)
                }
                if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) { p.destroyForcibly(); return emptyList() }
                DshowAudio.parseAudioDevices(out.get())
            } catch (_: Throwable) {
                emptyList()
            }
        }
    }
}
