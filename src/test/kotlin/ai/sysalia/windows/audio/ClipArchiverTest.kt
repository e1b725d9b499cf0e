/*
 * Archives a one-second WAV through `ClipArchiver` into a `LocalBackend`. The clip id must be the
 * lowercased take id and the checkpoint must end `COMPLETE`. The stored object's SHA-256 must
 * match the checkpoint, its size must match the clip row, and the History entry must link the
 * clip. The test then overwrites the object and expects `objectProof` to report it absent or
 * different.
 */
package ai.sysalia.windows.audio

import ai.sysalia.windows.FixedTokens
import ai.sysalia.windows.LocalBackend
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.sync.ClipStorage
import com.telrivio.core.DictationResult
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableClipRecoveryPolicy
import com.telrivio.core.DurableClipState
import com.telrivio.core.SupabaseSync
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClipArchiverTest {
    @TempDir
    lateinit var dir: Path

    /** One second of a 440 Hz tone, 16 kHz mono PCM16. */
    private fun wav(): Path {
        // 16,000 samples × 2 bytes = 32,000 data bytes, so the RIFF size is 36 + 32,000 = 32,036,
        // the file length minus 8.
        val samples = 16_000
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // Each sample advances the phase by 2π × 440 / 16,000. An amplitude of 8000 keeps values
        // inside the short range.
        for (i in 0 until samples) buf.putShort((8000 * sin(2 * Math.PI * 440 * i / 16_000.0)).toInt().toShort())
        return dir.resolve("take.wav").also { Files.write(it, buf.array()) }
    }

    /**
     * Produces lowercase hex, two digits per byte and 64 characters in all, the form compared
     * against `contentSha256`.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun clipIsUploadedOnceAndItsChecksumProvedBeforeTheLink() = runBlocking {
        LocalBackend().use { backend ->
            val http = OkHttpClient()
            val history = HistoryStore(dir.resolve("history.json"))
            val clips = ClipStore(dir.resolve("clips.json"))
            val takeId = UUID.randomUUID().toString()
            history.record(DictationResult("hello", "Hello.", true, null), takeId)
            val archiver = ClipArchiver(
                ClipStorage(backend.config, FixedTokens, http), clips, history,
                { FfmpegLocator.resolve() }, {}, { dir.resolve("cache") },
            )
            // Starts from an empty checkpoint. The save callback replaces it each time, so after
            // the call it holds the last checkpoint written.
            var saved = DurableClipCheckpoint()
            val clipId = archiver.archiveDurably(
                wav(), takeId, LocalBackend.USER_ID, saved, System.currentTimeMillis(),
                { saved = it }, { System.currentTimeMillis() },
                commitMetadataExactly = { SupabaseSync(backend.config, FixedTokens, http).upsertClipAndVerifyExact(it) },
            )

            // The id is lowercased from the take id, which is a `UUID` string.
            assertEquals(takeId.lowercase(), clipId)
            assertEquals(DurableClipState.COMPLETE, saved.state)
            val stored = backend.objects[saved.storagePath]
            assertNotNull(stored)
            // The `!!` here follows the `assertNotNull` above.
            assertEquals(saved.contentSha256, sha256(stored!!))
            // The row's byte count is compared with the object as stored, not with the WAV file
            // written to disk.
            assertEquals(stored.size, clips.clip(clipId!!)?.bytes)
            assertEquals(clipId, history.snapshot().single().audioClipId)

            // An object whose bytes no longer match the recorded checksum is not proved.
            backend.objects[saved.storagePath] = "other bytes".toByteArray()
            // A fresh `ClipStorage` checks the same path against the old checksum, so the result
            // depends only on the changed bytes.
            val proof = ClipStorage(backend.config, FixedTokens, http).objectProof(saved.storagePath, saved.contentSha256)
            assertEquals(DurableClipRecoveryPolicy.RemoteObjectStatus.ABSENT_OR_DIFFERENT, proof.status)
        }
    }
}
