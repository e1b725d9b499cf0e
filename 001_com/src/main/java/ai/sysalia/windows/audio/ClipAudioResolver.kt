package ai.sysalia.windows.audio

import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.util.Log
import java.io.File
import java.nio.file.Path

/**
 * Resolves a playable WAV for a dictation's audio clip: the local capture when present, otherwise
 * the server‑synced AAC clip (`codec='aac'`), downloaded into a cache and decoded to WAV.
 *
 * @param clipStore Source of the clip record (codec, bytes, storage path).
 * @param storage Storage client the AAC file is downloaded from.
 * @param clipCacheDir Where the downloaded AAC + decoded WAV are cached (file names are lowercased
 *   clip ids).
 * @param ffmpeg Looks up the ffmpeg binary. A lambda so the binary is re‑checked per call, not
 *   captured once. Only called for a decodable (AAC) clip; null → skip.
 * @param userId Current user id, used to build the storage path; null → skip.
 */
class ClipAudioResolver(
    private val clipStore: ClipStore,
    private val storage: ClipStorage,
    private val clipCacheDir: Path,
    private val ffmpeg: () -> File?,
    private val userId: () -> String?,
) {
    /**
     * MAX_CLIP_BYTES is 25 MiB, i.e. 26,214,400 bytes. The range starts at 0, so a negative byte
     * count in the record is rejected too.
     */
    companion object {
        /** Largest clip, in bytes, that is accepted for decoding. */
        const val MAX_CLIP_BYTES = 25L * 1024 * 1024

        /**
         * Whether a clip can be decoded to a WAV: it's AAC and within [MAX_CLIP_BYTES]. Any other
         * codec or an oversized clip is unplayable.
         */
        fun isDecodableClip(codec: String, bytes: Int): Boolean =
            codec.equals("aac", ignoreCase = true) && bytes in 0..MAX_CLIP_BYTES
    }

    /**
     * Lowercasing makes ids that differ only in case share one cache file.
     */
    private fun m4aPath(clipId: String): File = clipCacheDir.resolve("${clipId.lowercase()}.m4a").toFile()

    /**
     * A WAV that can be handed to the transcriber / played for this dictation, or null. Returns
     * the live [localWav] when it already exists; otherwise resolves [audioClipId] — decodes a
     * cached AAC, or downloads + decodes it first (needs ffmpeg). Null if there's no clip id, no
     * clip record, the clip isn't decodable (not AAC, or past [MAX_CLIP_BYTES]), or the download
     * or decode fails.
     *
     * @param historyId Only used to label log messages.
     */
    suspend fun playableWav(historyId: String, audioClipId: String, localWav: File?): File? {
        // The local capture takes precedence.
        if (localWav != null && localWav.isFile) return localWav
        val clipId = audioClipId.lowercase()
        // Lowercased before this check; an empty id has no clip record to look up.
        if (clipId.isEmpty()) return null
        val clip = clipStore.clip(clipId) ?: return null
        // Checked before looking up ffmpeg, so an unplayable clip is rejected without probing for
        // the binary.
        if (!isDecodableClip(clip.codec, clip.bytes)) {
            Log.w("clip", "play skipped: undecodable clip $clipId (codec='${clip.codec}', bytes=${clip.bytes})")
            return null
        }

        val bin = ffmpeg() ?: run {
            Log.w("clip", "play skipped: no ffmpeg")
            return null
        }
        val uid = userId() ?: return null
        val m4a = m4aPath(clipId)
        // Download only when not already cached.
        if (!(m4a.isFile && m4a.length() > 0)) {
            val path = ClipStorage.playbackPath(uid, clipId, clip.storagePath) ?: return null
            if (!storage.download(path, m4a)) {
                Log.w("clip", "download failed for $historyId/$clipId")
                return null
            }
        }
        // Bound the download before handing it to the decoder; drop an oversized file.
        if (m4a.length() > MAX_CLIP_BYTES) {
            Log.w("clip", "play skipped: downloaded clip $clipId is ${m4a.length()} bytes (> $MAX_CLIP_BYTES)")
            runCatching { m4a.delete() }
            return null
        }
        return ClipDecoder.ensureWav(m4a, bin)
    }
}
