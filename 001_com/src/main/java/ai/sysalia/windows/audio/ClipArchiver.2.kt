package ai.sysalia.windows.audio

import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.util.Log
import com.telrivio.core.DictationClipRecord
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.WavEncoder
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID

class ClipArchiver(
    private val storage: ClipBlobStorage,
    private val clipStore: ClipStore,
    private val historyStore: HistoryStore,
    /** Resolves ffmpeg. Null → archiving skipped. */
    private val ffmpeg: () -> File?,
    /** Called after a clip has been recorded. */
    private val onClipRecorded: () -> Unit,
    /** Scratch dir for the m4a. */
    private val cacheDir: () -> Path,
) {
    /**
     * Archive [wavFile] for [historyId]: encode → upload → record → link. Returns the clipId, or null
     * on any failure (the WAV is left untouched either way). Never deletes the source WAV.
     */
    suspend fun archive(
        wavFile: Path,
        historyId: String,
        userId: String,
    ): String? {
        val bin =
            ffmpeg()
                ?: run {
                    Log.w("clip", "archive skipped: no ffmpeg for $historyId")
                    return null
                }
        val clipId = UUID.randomUUID().toString().lowercase()
        val m4a = cacheDir().resolve("$clipId.m4a").toFile()
        return try {
            val encoded =
                ClipEncoder.encodeToM4a(wavFile.toFile(), m4a, bin)
                    ?: run {
                        Log.w("clip", "encode failed for $historyId")
                        return null
                    }
            val duration = wavDuration(wavFile.toFile())
            val path = ClipStorage.objectPath(userId, clipId)
            val uploaded = storage.upload(path, encoded.file)
            // The scratch file is dropped before the success check, so a failed upload also leaves
            // no m4a behind.
            runCatching { m4a.delete() } // upload finished; drop the scratch file
            if (!uploaded) {
                Log.w("clip", "upload failed for $historyId")
                return null
            }
            // The clip row is written only after a successful upload, and the history link only
            // after the row.
            clipStore.add(clipId, historyId, path, encoded.bytes.toInt(), duration)
            historyStore.attachClip(historyId, clipId)
            onClipRecorded()
            Log.i("clip", "archived $clipId (${encoded.bytes}B) for $historyId")
            clipId
        } catch (e: Throwable) {
            Log.w("clip", "archive failed for $historyId: ${e.message}")
            // The scratch m4a is removed on any thrown failure; the source WAV is untouched.
            runCatching { m4a.delete() }
            null
        }
    }

    private fun wavDuration(wav: File): Double =
        runCatching {
            // Assumes a 44-byte header and 2-byte samples: a 32,044-byte file gives 16,000 samples
            // at the 16000 rate passed below. Files shorter than the header clamp to 0, and any
            // failure yields 0.0.
            val samples = ((wav.length() - 44L).coerceAtLeast(0L) / 2L).toInt()
            WavEncoder.duration(samples, 16000)
        }.getOrDefault(0.0)

    // ── Durability helpers ───────────────────────────────────────────────────

    private fun retry(old: DurableClipCheckpoint, error: String, now: Long): DurableClipCheckpoint {
        val attempts = old.attempts + 1
        val exp = (attempts - 1).coerceAtMost(16)
        // The delay starts at 10 s and doubles per attempt (attempt 3 → 40 s). It is capped at
        // 21,600,000 ms (6 h), which is reached from attempt 13. Capping the exponent at 16 keeps
        // the shift far from Long overflow.
        val delay = (10_000L shl exp).coerceAtMost(21_600_000L)
        return old.copy(attempts = attempts, nextAttemptAt = now + delay, lastError = error.take(512))
    }

    /** Deterministic hex SHA-256 of a domain-tagged take id. */
    private fun operationId(kind: String, takeId: String): String {
        // The NUL separates the kind tag from the take id, so the same kind and take id always
        // hash to the same id.
        val raw = "sysalia-$kind-v1\u0000$takeId".toByteArray(Charsets.UTF_8)
        return sha256(raw)
    }

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Masking with 0xff keeps negative bytes to two hex digits instead of a sign-extended
        // "ffffff..".
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** Build a DictationClipRecord using exact byte/duration properties. */
    private fun exactRecord(
        createdAtEpochMs: Long,
        clipId: String, historyId: String, path: String,
        encodedFile: File, wavFile: Path,
        remoteBytes: Int? = null,
    ): DictationClipRecord {
        val sec = createdAtEpochMs / 1000.0
        return DictationClipRecord(
            id = clipId, historyId = historyId.lowercase(), storagePath = path,
            codec = "aac", bitrate = 32000,
            sizeBytes = (remoteBytes ?: encodedFile.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
            durationSec = wavDuration(wavFile.toFile()).toFloat(),
            createdAt = sec, updatedAt = sec,
        )
    }
}
