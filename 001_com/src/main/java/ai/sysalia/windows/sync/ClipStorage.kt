package ai.sysalia.windows.sync

import com.telrivio.core.DurableClipRecoveryPolicy.RemoteObjectProof
import com.telrivio.core.DurableClipRecoveryPolicy.RemoteObjectStatus
import com.telrivio.core.DurableClipStoragePath
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseStorageDeleteResponse
import com.telrivio.core.TokenProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads, downloads, and deletes audio blobs through the Supabase Storage REST API
 * (`/storage/v1/object/{path}`).
 *
 * Every call is non-throwing: failures (token errors, non-2xx responses, I/O errors) are
 * reported through the return value instead of an exception.
 */
class ClipStorage(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) : ClipBlobStorage {
    private val audioM4a = "audio/mp4".toMediaType()

    /**
     * Blocking OkHttp execute and file reads run on the IO dispatcher.
     */
    override suspend fun upload(path: String, file: File): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokens.accessToken()
            val request = Request.Builder()
                .url("${config.url}/storage/v1/object/$path")
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer $token")
                .header("x-upsert", "true")
                .post(file.readBytes().toRequestBody(audioM4a))
                .build()
            httpClient.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    override suspend fun uploadImmutable(
        path: String,
        file: File,
        expectedSha256: String,
    ): ImmutableClipUploadResult = withContext(Dispatchers.IO) {
        val bytes = runCatching { file.readBytes() }.getOrElse {
            return@withContext ImmutableClipUploadResult.FAILED
        }
        // Hashing the local bytes before any network call means a file that no longer matches
        // expectedSha256 is reported as a conflict and never uploaded. The comparison is plain
        // string equality, so expectedSha256 must be lowercase hex as produced by sha256.
        if (sha256(bytes) != expectedSha256) {
            return@withContext ImmutableClipUploadResult.CONFLICTING_OBJECT
        }
        val token = runCatching { tokens.accessToken() }.getOrElse {
            return@withContext ImmutableClipUploadResult.FAILED
        }
        // No x-upsert header here, so this upload is not sent as an overwrite; an object already
        // at the path is rejected instead of being replaced.
        val request = Request.Builder()
            .url("${config.url}/storage/v1/object/$path")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $token")
            .post(bytes.toRequestBody(audioM4a))
            .build()
        val code = runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    return@withContext ImmutableClipUploadResult.CREATED
                }
                response.code
            }
        }.getOrElse {
            return@withContext ImmutableClipUploadResult.FAILED
        }
        // Only an "already exists" rejection is worth comparing against the stored object.
        if (code !in setOf(400, 409)) {
            return@withContext ImmutableClipUploadResult.FAILED
        }
        val get = Request.Builder()
            .url("${config.url}/storage/v1/object/$path")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val remote = runCatching {
            httpClient.newCall(get).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext ImmutableClipUploadResult.FAILED
                }
                response.body?.bytes() ?: ByteArray(0)
            }
        }.getOrElse {
            return@withContext ImmutableClipUploadResult.FAILED
        }
        // A missing body is hashed as empty bytes, so it counts as identical only when
        // expectedSha256 is the empty-input digest.
        if (sha256(remote) == expectedSha256) {
            ImmutableClipUploadResult.ALREADY_PRESENT_IDENTICAL
        } else {
            ImmutableClipUploadResult.CONFLICTING_OBJECT
        }
    }

    override suspend fun objectProof(
        path: String,
        expectedSha256: String,
    ): RemoteObjectProof = withContext(Dispatchers.IO) {
        val token = runCatching { tokens.accessToken() }.getOrElse {
            return@withContext RemoteObjectProof(
                RemoteObjectStatus.TRANSIENT_FAILURE,
            )
        }
        val get = Request.Builder()
            .url("${config.url}/storage/v1/object/$path")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        runCatching {
            httpClient.newCall(get).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        val remote = response.body?.bytes() ?: ByteArray(0)
                        if (sha256(remote) == expectedSha256) {
                            // The byte size is reported only when the hash matches.
                            RemoteObjectProof(
                                RemoteObjectStatus.MATCHES,
                                remote.size,
                            )
                        } else {
                            RemoteObjectProof(
                                RemoteObjectStatus.ABSENT_OR_DIFFERENT,
                            )
                        }
                    }
                    // Only 404 counts as absent; any other non-2xx status, a token error or an I/O
                    // error is transient, so callers can tell "retry later" from "not there".
                    response.code == 404 -> RemoteObjectProof(
                        RemoteObjectStatus.ABSENT_OR_DIFFERENT,
                    )
                    else -> RemoteObjectProof(
                        RemoteObjectStatus.TRANSIENT_FAILURE,
                    )
                }
            }
        }.getOrDefault(
            RemoteObjectProof(
                RemoteObjectStatus.TRANSIENT_FAILURE,
            ),
        )
    }

    override suspend fun delete(path: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokens.accessToken()
            val request = Request.Builder()
                .url("${config.url}/storage/v1/object/$path")
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            httpClient.newCall(request).execute().use {
                // The result depends on both the status code and the response text; an absent body
                // is passed as an empty string.
                SupabaseStorageDeleteResponse.isSuccessOrMissing(it.code, it.body?.string().orEmpty())
            }
        }.getOrDefault(false)
    }

    /**
     * Downloads the clip blob to [dest]. Returns true only for a 2xx response with a
     * non-empty body; an empty body is never written, and an exception deletes `dest`.
     * The body is written to a temp sibling first and renamed over `dest`, falling back to
     * writing `dest` directly if the rename fails.
     */
    suspend fun download(path: String, dest: File): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokens.accessToken()
            val request = Request.Builder()
                .url("${config.url}/storage/v1/object/$path")
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (bytes.isEmpty()) return@withContext false
                dest.parentFile?.mkdirs()
                // The temp sibling is named after dest, for example "clip.m4a" becomes
                // "clip.m4a.tmp", so it sits in the same directory as dest for the rename.
                val tmp = File(dest.parentFile, "${dest.name}.tmp")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(dest)) {
                    // When the rename fails, dest is written in place and the temp file removed,
                    // so a true result always leaves the bytes in dest.
                    dest.writeBytes(bytes)
                    tmp.delete()
                }
                true
            }
        }.getOrElse {
            // A failure after a partial write must not leave a truncated file looking like a
            // finished download.
            runCatching { dest.delete() }
            false
        }
    }

    companion object {
        /** Legacy storage key for a clip. */
        fun objectPath(userId: String, clipId: String): String =
            DurableClipStoragePath.legacy(userId, clipId)

        fun generationPath(userId: String, clipId: String, generationId: String): String =
            DurableClipStoragePath.generated(userId, clipId, generationId)

        fun isOwnedPath(path: String, userId: String, clipId: String): Boolean =
            DurableClipStoragePath.isOwnedPath(path, userId, clipId)

        /**
         * Playback path for a clip: the legacy key when no metadata path is set, the metadata
         * path when it belongs to this user and clip, and null otherwise.
         */
        fun playbackPath(userId: String, clipId: String, metadataPath: String): String? =
            when {
                // An empty metadata path falls back to the legacy key; a path owned by another
                // user or clip yields null, so no foreign object is ever played.
                metadataPath.isEmpty() -> objectPath(userId, clipId)
                isOwnedPath(metadataPath, userId, clipId) -> metadataPath
                else -> null
            }

        /**
         * The output is lowercase hex, two characters per byte, 64 in all. Masking turns a
         * negative byte such as -1 into 255, written "ff".
         */
        internal fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
