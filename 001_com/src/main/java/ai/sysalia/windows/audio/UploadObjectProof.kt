package ai.sysalia.windows.audio

import ai.sysalia.windows.sync.ImmutableClipUploadResult
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableClipRecoveryPolicy
import java.io.File

internal suspend fun uploadObjectProof(
    archiver: ClipArchiver,
    path: String,
    encodedFile: File?,
    state: DurableClipCheckpoint,
): DurableClipRecoveryPolicy.LocalUploadResult {
    // Callers must pass a file here; null throws before any upload starts.
    val content = encodedFile!!
    return when (
        archiver.storage.uploadImmutable(path, content, state.contentSha256)
    ) {
        // An identical existing object counts as proven, so a repeated upload is not a failure;
        // differing content is a conflict.
        ImmutableClipUploadResult.CREATED,
        ImmutableClipUploadResult.ALREADY_PRESENT_IDENTICAL ->
            DurableClipRecoveryPolicy.LocalUploadResult.PROVEN
        ImmutableClipUploadResult.CONFLICTING_OBJECT ->
            DurableClipRecoveryPolicy.LocalUploadResult.CONFLICT
        ImmutableClipUploadResult.FAILED ->
            DurableClipRecoveryPolicy.LocalUploadResult.FAILED
    }
}
