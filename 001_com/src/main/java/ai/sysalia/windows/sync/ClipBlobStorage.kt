package ai.sysalia.windows.sync

import com.telrivio.core.DurableClipRecoveryPolicy
import java.io.File

/**
 * Only upload and delete must be implemented; without overrides, objectProof never proves an
 * object and always reports a transient failure.
 */
interface ClipBlobStorage {
    /**
     * Uploads [file] to [path] and reports whether the upload succeeded.
     */
    suspend fun upload(path: String, file: File): Boolean

    /**
     * Uploads [file] to an immutable [path]. The default implementation
     * delegates to [upload] and maps its result to CREATED or FAILED.
     */
    suspend fun uploadImmutable(
        path: String,
        file: File,
        expectedSha256: String,
    ): ImmutableClipUploadResult = if (upload(path, file)) {
        // The default never checks expectedSha256, so CREATED here only means upload returned
        // true, not that the stored bytes match.
        ImmutableClipUploadResult.CREATED
    } else {
        ImmutableClipUploadResult.FAILED
    }

    /**
     * Checks the object stored at [path] against [expectedSha256]. The default
     * implementation always reports a transient failure.
     */
    suspend fun objectProof(
        path: String,
        expectedSha256: String,
    ): DurableClipRecoveryPolicy.RemoteObjectProof =
        DurableClipRecoveryPolicy.RemoteObjectProof(
            DurableClipRecoveryPolicy.RemoteObjectStatus.TRANSIENT_FAILURE,
        )

    suspend fun delete(path: String): Boolean
}
