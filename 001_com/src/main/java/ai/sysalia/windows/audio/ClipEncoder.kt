package ai.sysalia.windows.audio

import ai.sysalia.windows.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Transcodes a captured WAV clip to AAC `.m4a` (mono, 16 kHz) with an external
 * `ffmpeg` binary, located by [FfmpegLocator].
 *
 * The process is spawned, timeout-guarded and its stderr captured. Transcoding
 * failures never throw: [encodeToM4a] returns null after logging a warning.
 */
object ClipEncoder {
    /** Wall-clock budget for one transcode; a hang becomes a clean failure. */
    private const val TIMEOUT_SEC = 60L

    /** AAC bitrate. */
    const val BITRATE: Int = 32_000

    /** Output sample rate of the single-channel clip. */
    const val SAMPLE_RATE: Int = 16_000

    /** Codec argument for `-c:a`. */
    const val CODEC_NAME: String = "aac"

    /** Successful transcode: the output [file] and its size in [bytes]. */
    data class Encoded(val file: File, val bytes: Long)

    /**
     * Transcode [wavFile] → [outFile], AAC mono 16 kHz.
     *
     * Never throws: any failure (no ffmpeg, missing input, non-zero exit,
     * timeout, IO error) returns null after a warning, and the partial output
     * is deleted. On success the output file exists with size>0.
     *
     * [runProcess] runs the command line; it defaults to [runFfmpeg].
     */
    fun encodeToM4a(
        wavFile: File,
        outFile: File,
        ffmpeg: File?,
        runProcess: (List<String>) -> ProcessOutcome = ::runFfmpeg,
    ): Encoded? {
        if (ffmpeg == null) {
            Log.w("clip", "encode skipped: no ffmpeg")
            return null
        }
        if (!wavFile.isFile) {
            Log.w("clip", "encode skipped: missing wav ${wavFile.name}")
            return null
        }
        outFile.parentFile?.mkdirs()
        val args = listOf(
            ffmpeg.absolutePath,
            // Never let ffmpeg wait on stdin.
            "-nostdin", "-y", "-hide_banner", "-loglevel", "error",
            "-i", wavFile.absolutePath,
            "-c:a", CODEC_NAME,
            "-b:a", BITRATE.toString(),
            "-ac", "1",
            "-ar", SAMPLE_RATE.toString(),
            outFile.absolutePath,
        )
        /**
         * Exceptions from the process call, such as a binary that cannot start, are logged here.
         * Any partial output is removed so no half-written .m4a is left behind.
         */
        return runCatching { runProcess(args) }.onFailure {
            Log.w("clip", "encode threw: ${it.message}")
            runCatching { outFile.delete() }
        }.getOrNull()?.let { r ->
            if (r.ok && outFile.isFile && outFile.length() > 0L) {
                Encoded(outFile, outFile.length())
            } else {
                // Only the first 300 characters of stderr are logged, to keep one failed clip from
                // flooding the log.
                Log.w(
                    "clip",
                    "encode failed (exit=${r.exit}, timedOut=${r.timedOut}): ${r.stderr.take(300)}",
                )
                runCatching { outFile.delete() }
                null
            }
        }
    }

    /** Raw process outcome. `exit = -1` on timeout. */
    data class ProcessOutcome(val exit: Int, val timedOut: Boolean, val stderr: String) {
        /**
         * A timed-out run is a failure even if the exit value were 0.
         */
        val ok: Boolean get() = exit == 0 && !timedOut
    }

    internal fun runFfmpeg(args: List<String>): ProcessOutcome {
        // stderr and stdout are each drained on their own thread. If either pipe were
        // left unread, ffmpeg could block on a full buffer and only end at the timeout.
        val proc = ProcessBuilder(args).redirectErrorStream(false).start()
        val err = StringBuilder()
        val t = Thread {
            runCatching {
                proc.errorStream.bufferedReader().forEachLine { err.appendLine(it) }
            }
        }.apply { isDaemon = true; start() }
        // Drain stdout to EOF (we don't need its contents, just to unblock exit).
        Thread {
            runCatching { proc.inputStream.use { it.readBytes() } }
        }.apply { isDaemon = true; start() }
        val ok = proc.waitFor(TIMEOUT_SEC, TimeUnit.SECONDS)
        if (!ok) {
            // All waits after the kill are bounded, so a stuck process never holds the caller past
            // the timeout plus a few seconds.
            proc.destroyForcibly(); runCatching { proc.waitFor(2, TimeUnit.SECONDS) }; runCatching { t.join(500) }
            return ProcessOutcome(exit = -1, timedOut = true, stderr = err.toString())
        }
        // The reader may still be flushing its last lines. The join is capped, so stderr can be
        // incomplete.
        runCatching { t.join(500) }
        return ProcessOutcome(exit = proc.exitValue(), timedOut = false, stderr = err.toString())
    }
}
