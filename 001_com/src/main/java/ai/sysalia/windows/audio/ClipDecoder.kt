package ai.sysalia.windows.audio

import ai.sysalia.windows.util.Log
import java.io.File

/**
 * AAC clip → cached 16‑kHz mono WAV via ffmpeg. Runs the process through [ClipEncoder.runFfmpeg]
 * by default. Decode‑only (AAC → WAV).
 */
object ClipDecoder {

    private const val TIMEOUT_SEC = 60L

    /** The decoded‑WAV cache path beside [m4a] (e.g. `<id>.m4a` → `<id>.m4a.wav`). */
    fun decodedWavPath(m4a: File): File = File(m4a.parentFile, "${m4a.name}.wav")

    /**
     * Ensures a 16‑kHz mono WAV for [m4a] exists, decoding via [ffmpeg] if missing or stale (the
     * source is newer than the WAV). Writes to a temp file and renames into place so an interrupted
     * decode never leaves a truncated cache that looks valid. Returns the WAV, or null on failure
     * (missing source, no ffmpeg, decode error).
     *
     * @param m4a Source AAC clip (cached download).
     * @param ffmpeg Binary to run, or null when unavailable.
     * @param runProcess Runs the ffmpeg command; defaults to [ClipEncoder.runFfmpeg].
     */
    fun ensureWav(
        m4a: File,
        ffmpeg: File?,
        runProcess: (List<String>) -> ClipEncoder.ProcessOutcome = ClipEncoder::runFfmpeg,
    ): File? {
        if (!m4a.isFile) return null
        val wav = decodedWavPath(m4a)
        // Reuse the WAV only if it is non-empty and not older than the source; a re-downloaded m4a
        // gets a newer modification time and forces a fresh decode.
        if (wav.isFile && wav.length() > 0 && wav.lastModified() >= m4a.lastModified()) return wav
        if (ffmpeg == null) {
            Log.w("clip", "decode skipped: no ffmpeg")
            return null
        }
        wav.parentFile?.mkdirs()
        val tmp = File(wav.parentFile, "${wav.name}.tmp")
        // -f wav is required because the .tmp extension gives ffmpeg no output format; -y
        // overwrites a tmp left by an earlier run; -nostdin keeps ffmpeg from reading console
        // input.
        val args = listOf(
            ffmpeg.absolutePath,
            "-nostdin", "-y", "-hide_banner", "-loglevel", "error",
            "-i", m4a.absolutePath,
            "-ac", "1", "-ar", "16000",
            "-f", "wav", tmp.absolutePath,
        )
        // An exception from runProcess is handled like a failed decode, and any partial output is
        // removed.
        val outcome = runCatching { runProcess(args) }
            .onFailure { Log.w("clip", "decode threw: ${it.message}") }
            .getOrElse {
                runCatching { tmp.delete() }
                return null
            }
        // A clean exit alone isn't trusted: an empty output file is also a failure.
        if (!outcome.ok || !tmp.isFile || tmp.length() <= 0) {
            Log.w("clip", "decode failed (exit=${outcome.exit}, timedOut=${outcome.timedOut}): ${outcome.stderr.take(300)}")
            runCatching { tmp.delete() }
            return null
        }
        if (!tmp.renameTo(wav)) {
            // If the rename fails, fall back to copy + delete so the cache still lands.
            runCatching { tmp.copyTo(wav, overwrite = true) }
            runCatching { tmp.delete() }
        }
        return wav.takeIf { it.isFile && it.length() > 0 }
    }
}
