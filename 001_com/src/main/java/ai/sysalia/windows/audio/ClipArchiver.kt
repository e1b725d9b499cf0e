package ai.sysalia.windows.audio

import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.sync.ClipBlobStorage
import ai.sysalia.windows.sync.ClipStorage
import ai.sysalia.windows.sync.ImmutableClipUploadResult
import ai.sysalia.windows.util.Log

import com.telrivio.core.DictationClipRecord
import com.telrivio.core.DurableClipCheckpoint
import com.telrivio.core.DurableClipLocalAdoption
import com.telrivio.core.DurableClipRecoveryPolicy
import com.telrivio.core.DurableClipState
import com.telrivio.core.WavEncoder

import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Archives a recorded WAV as an encoded m4a in immutable blob storage and links it to its History
 * entry, checkpointing each state change so that a later call resumes from the last saved state.
 */
class ClipArchiver(
    internal val storage: ClipBlobStorage,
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
     * Returns clipId once the clip is COMPLETE. It returns null when the clip is cancelled,
     * refused, waiting for backoff, or failed; in those cases the saved checkpoint says what a
     * later call should do.
     */
    suspend fun archiveDurably(
        wavFile: Path,
        historyId: String,
        userId: String,
        initial: DurableClipCheckpoint,
        createdAtEpochMs: Long,
        checkpoint: suspend (DurableClipCheckpoint) -> Unit,
        nowEpochMs: () -> Long,
        lease: DurableClipArchiveFence.Lease? = null,
        cleanupAfterEpochMs: Long = 0,
        persistStorageReceipt: suspend (String, Long) -> Unit = { _, _ -> },
        markStorageReceiptsDrainable: suspend () -> Unit = {},
        rearmStorageReceipt: suspend (String, Long) -> Boolean = { _, _ -> true },
        adoptStorageReceipt: suspend (String) -> Unit = {},
        verifyMetadataExactly: suspend (DictationClipRecord) -> Boolean = { false },
        reopenAfterVerifiedLegacyReadback: suspend () -> DurableClipCheckpoint = {
            initial.copy(
                state = DurableClipState.UPLOAD_PENDING,
                nextAttemptEpochMs = 0L,
                lastError = "",
            )
        },
        commitMetadataExactly: suspend (DictationClipRecord) -> Boolean = { false },
        ownerStillCurrent: () -> Boolean = { true },
    ): String? {
        // Locale.ROOT keeps the id stable whatever the default locale is, so the file name,
        // storage path and operation ids match on every attempt.
        val clipId = historyId.lowercase(Locale.ROOT)
        val encodedName = "$clipId.m4a"
        val encoded = cacheDir().resolve(encodedName).toFile()
        val uploadOperationId = operationId("clip-upload", clipId)
        val linkOperationId = operationId("clip-link", clipId)
        var state = initial
        try {
            if (lease?.isCancelled() == true) {
                return null
            }
            // A generation and storage path are set only once, for a non-terminal clip that has no
            // path yet. They are checkpointed before any upload, so every retry targets the same
            // immutable object.
            if (state.state !in setOf(DurableClipState.COMPLETE, DurableClipState.PERMANENT_ERROR) &&
                (state.state == DurableClipState.NOT_REQUESTED || state.storagePath.isEmpty())) {
                val generation = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                state = state.copy(
                    state = if (state.state == DurableClipState.NOT_REQUESTED) {
                        DurableClipState.ENCODE_PENDING
                    } else {
                        state.state
                    },
                    storageGenerationId = generation,
                    storagePath = ClipStorage.generationPath(userId, clipId, generation),
                )
                checkpoint(state)
            }
            val finalPath = state.storagePath
            var rearmedCleanupAfterEpochMs = 0L
            // Only continue when the lease binds this exact storage path.
            if (lease == null || lease.bindExactPath(finalPath)) {
                // 30 days after now, at the earliest.
                rearmedCleanupAfterEpochMs = cleanupAfterEpochMs
                    .coerceAtLeast(nowEpochMs() + 2_592_000_000L)
                // Legacy recovery reopens the clip only when three checks pass: the local file
                // matches the saved hash, the live metadata verifies exactly, and the cleanup
                // receipt can be rearmed. A refusal saves only lastError, so the next call runs
                // the same checks again.
                if (state.isLegacyExactReadbackFailure()) {
                    val legacyExactRecord = exactRecord(
                        createdAtEpochMs,
                        clipId,
                        historyId,
                        finalPath,
                        encoded,
                        wavFile,
                    )
                    val legacyLocalMatches = encoded.isFile && sha256(encoded.readBytes()) == state.contentSha256
                    when (
                        DurableClipRecoveryPolicy.evaluateLegacy(
                            legacyLocalMatches,
                            { verifyMetadataExactly(legacyExactRecord) },
                            { rearmStorageReceipt(finalPath, rearmedCleanupAfterEpochMs) },
                        )
                    ) {
                        DurableClipRecoveryPolicy.LegacyDecision.REFUSE_ARTIFACT -> {
                            checkpoint(
                                state.copy(
                                    lastError =
                                        "legacy clip recovery refused: encoded clip missing or corrupt",
                                ),
                            )
                            return null
                        }

                        DurableClipRecoveryPolicy.LegacyDecision.REFUSE_METADATA -> {
                            checkpoint(
                                state.copy(
                                    lastError = "legacy clip recovery refused: live metadata mismatch",
                                ),
                            )
                            return null
                        }

                        DurableClipRecoveryPolicy.LegacyDecision.REFUSE_RECEIPT -> {
                            checkpoint(
                                state.copy(
                                    lastError =
                                        "legacy clip recovery refused: cleanup receipt not rearmable",
                                ),
                            )
                            return null
                        }

                        DurableClipRecoveryPolicy.LegacyDecision.REOPEN -> {
                            state = reopenAfterVerifiedLegacyReadback()
                            // The reopen callback must hand back an UPLOAD_PENDING checkpoint;
                            // otherwise require throws before any upload starts.
                            require(state.state == DurableClipState.UPLOAD_PENDING)
                        }
                    }
                }
            } else {
                return null
            }
            if (state.state == DurableClipState.PERMANENT_ERROR) return null
            if (state.state == DurableClipState.COMPLETE) {
                // Adopting the receipt again here means a crash between saving COMPLETE and
                // adopting the receipt is finished off on the next call.
                adoptStorageReceipt(finalPath)
                return clipId
            }
            // Backoff: the call returns without touching the checkpoint until nextAttemptEpochMs
            // has passed.
            if (state.nextAttemptEpochMs > nowEpochMs()) return null
            // This is true only when this call saw the upload succeed. A run that resumes at
            // LINK_PENDING starts false and must rearm the receipt and prove the remote object.
            var objectVerified = false
            if (state.state == DurableClipState.ENCODE_PENDING) {
                // A missing ffmpeg is a permanent failure, while a failed encode is retried.
                val bin = ffmpeg() ?: run {
                    checkpoint(state.copy(state = DurableClipState.PERMANENT_ERROR, lastError = "ffmpeg unavailable"))
                    return null
                }
                val result = ClipEncoder.encodeToM4a(wavFile.toFile(), encoded, bin) ?: run {
                    checkpoint(retry(state, "clip encode failed", nowEpochMs()))
                    return null
                }
                val bytes = result.file.readBytes()
                // These are positional arguments, so they follow the parameter order of
                // DurableClipCheckpoint.
                state = state.copy(
                    DurableClipState.UPLOAD_PENDING,
                    encodedName,
                    sha256(bytes),
                    uploadOperationId,
                )
                checkpoint(state)
            }
            if (lease?.isCancelled() == true) return null
            if (state.state == DurableClipState.UPLOAD_PENDING) {
                // The local bytes must still match the hash saved at encode time, so a changed or
                // deleted file is never uploaded under this generation.
                val localOk = encoded.isFile && sha256(encoded.readBytes()) == state.contentSha256
                if (!localOk) {
                    checkpoint(state.copy(state = DurableClipState.PERMANENT_ERROR, lastError = "encoded clip missing or corrupt"))
                    markStorageReceiptsDrainable()
                    return null
                }
                // The receipt is saved before the upload, so an object written by a failed or
                // interrupted upload still has a cleanup record.
                persistStorageReceipt(finalPath, cleanupAfterEpochMs)
                when (storage.uploadImmutable(finalPath, encoded, state.contentSha256)) {
                    ImmutableClipUploadResult.CREATED -> objectVerified = true

                    // This also covers a retry after an upload that succeeded but whose
                    // LINK_PENDING checkpoint was never saved.
                    ImmutableClipUploadResult.ALREADY_PRESENT_IDENTICAL ->
                        objectVerified = true

                    ImmutableClipUploadResult.CONFLICTING_OBJECT -> {
                        checkpoint(
                            state.copy(
                                state = DurableClipState.PERMANENT_ERROR,
                                lastError = "immutable clip generation contains different bytes",
                            ),
                        )
                        markStorageReceiptsDrainable()
                        return null
                    }

                    ImmutableClipUploadResult.FAILED -> {
                        markStorageReceiptsDrainable()
                        checkpoint(retry(state, "clip upload failed", nowEpochMs()))
                        return null
                    }
                }
                // If cancelled here, the state stays UPLOAD_PENDING, and the next run uploads
                // again to the same immutable path.
                if (lease?.isCancelled() == true) return null
                state = state.copy(
                    state = DurableClipState.LINK_PENDING,
                    linkOperationId = linkOperationId,
                    nextAttemptEpochMs = 0,
                    lastError = "",
                )
                checkpoint(state)
            }
            if (lease?.isCancelled() == true) return null
            if (state.state == DurableClipState.LINK_PENDING) {
                // Without an upload verified in this call, the link waits until the receipt is
                // rearmed with the cleanup time of at least 30 days.
                if (!objectVerified && !rearmStorageReceipt(finalPath, rearmedCleanupAfterEpochMs)) {
                    checkpoint(retry(state, "clip cleanup receipt rearm failed", nowEpochMs()))
                    return null
                }
                persistStorageReceipt(finalPath, cleanupAfterEpochMs)
                val localOk = encoded.isFile && sha256(encoded.readBytes()) == state.contentSha256
                // Verification and re-upload are passed as lambdas, so the policy decides whether
                // either of them runs.
                val proof = DurableClipRecoveryPolicy.proveLinkObject(
                    objectVerified,
                    localOk,
                    { requestObjectProof(this@ClipArchiver, finalPath, state) },
                    { uploadObjectProof(this@ClipArchiver, finalPath, encoded, state) },
                )
                when (proof.decision) {
                    DurableClipRecoveryPolicy.LinkObjectDecision.PROVEN -> Unit

                    DurableClipRecoveryPolicy.LinkObjectDecision.REMOTE_ABSENT_OR_DIFFERENT -> {
                        checkpoint(
                            state.copy(
                                state = DurableClipState.PERMANENT_ERROR,
                                lastError = "local clip artifact unavailable; remote object absent or different",
                            ),
                        )
                        markStorageReceiptsDrainable()
                        return null
                    }

                    DurableClipRecoveryPolicy.LinkObjectDecision.REMOTE_UNVERIFIED -> {
                        checkpoint(
                            retry(
                                state,
                                "local clip artifact unavailable; remote object not verified",
                                nowEpochMs(),
                            ),
                        )
                        return null
                    }

                    DurableClipRecoveryPolicy.LinkObjectDecision.CONFLICT -> {
                        checkpoint(
                            state.copy(
                                state = DurableClipState.PERMANENT_ERROR,
                                lastError = "immutable clip generation contains different bytes",
                            ),
                        )
                        markStorageReceiptsDrainable()
                        return null
                    }

                    DurableClipRecoveryPolicy.LinkObjectDecision.UPLOAD_FAILED -> {
                        checkpoint(retry(state, "clip upload verification failed", nowEpochMs()))
                        return null
                    }
                }
                val linkedRecord = exactRecord(
                    createdAtEpochMs,
                    clipId,
                    historyId,
                    finalPath,
                    encoded,
                    wavFile,
                    proof.remoteBytes,
                )
                // The local clip row is deleted so no local record remains for metadata the server
                // refused.
                if (!commitMetadataExactly(linkedRecord)) {
                    clipStore.delete(clipId)
                    checkpoint(
                        state.copy(
                            state = DurableClipState.PERMANENT_ERROR,
                            lastError = "server rejected exact live clip metadata",
                        ),
                    )
                    markStorageReceiptsDrainable()
                    return null
                }
                if (lease?.isCancelled() == true) return null

                var ownerCurrentAtCommit = false
                var localLink = DurableClipLocalAdoption.PERSISTENCE_FAILED
                var historyLinked = false
                // Each step runs only if the one before it succeeded: the owner check, then the
                // local clip row, then the History link, then the callback.
                val commitFacts = {
                    ownerCurrentAtCommit = ownerStillCurrent()
                    if (ownerCurrentAtCommit) {
                        localLink = clipStore.addDurableExactResult(linkedRecord)
                    }
                    if (localLink == DurableClipLocalAdoption.COMMITTED) {
                        historyLinked = historyStore.attachClip(historyId, clipId)
                    }
                    if (historyLinked) {
                        onClipRecorded()
                    }
                }
                // Without a lease, the local link is committed directly.
                val committed = if (lease == null) {
                    commitFacts()
                    true
                } else {
                    lease.commitIfActive { commitFacts() }
                }
                // When the lease refuses the commit, nothing is checkpointed, so LINK_PENDING is
                // kept for a later run.
                if (!committed || lease?.isCancelled() == true) return null
                if (!ownerCurrentAtCommit) {
                    checkpoint(retry(state, "clip owner changed before local link", nowEpochMs()))
                    return null
                }
                // The uploaded object is adopted rather than drained, even though the clip is
                // marked permanently failed.
                if (localLink == DurableClipLocalAdoption.IDENTITY_CONFLICT) {
                    adoptStorageReceipt(finalPath)
                    checkpoint(
                        state.copy(
                            state = DurableClipState.PERMANENT_ERROR,
                            lastError = "local clip identity conflict",
                        ),
                    )
                    return null
                }
                if (localLink == DurableClipLocalAdoption.PERSISTENCE_FAILED) {
                    checkpoint(
                        retry(state, "local clip metadata persistence failed", nowEpochMs()),
                    )
                    return null
                }
                if (!historyLinked) {
                    checkpoint(retry(state, "local History clip link failed", nowEpochMs()))
                    return null
                }
                // COMPLETE is saved before the receipt is adopted and the file deleted. A crash in
                // between reaches the COMPLETE branch on the next call, which adopts the receipt
                // and returns clipId.
                state = state.copy(state = DurableClipState.COMPLETE, lastError = "", nextAttemptEpochMs = 0)
                checkpoint(state)
                adoptStorageReceipt(finalPath)
                // A failed delete is ignored because the clip is already complete.
                runCatching { encoded.delete() }
                Log.i("clip", "durably archived $clipId for $historyId")
                return clipId
            }
            return if (state.state == DurableClipState.COMPLETE) clipId else null
        } finally {
            // This runs on every exit, including exceptions. A cancelled lease always removes the
            // local encoded file.
            if (lease?.isCancelled() == true) runCatching { encoded.delete() }
        }
    }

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
            if (!historyStore.attachClip(historyId, clipId)) {
                Log.w("clip", "history link failed for $historyId")
                return null
            }
            onClipRecorded()
            Log.i("clip", "archived $clipId (${encoded.bytes}B) for $historyId")
            clipId
        } catch (e: Throwable) {
            Log.w("clip", "archive failed for $historyId: ${e.message}")
            // The scratch m4a is removed on any thrown failure; the source WAV is untouched.
            runCatching { m4a.delete() }
            if (e is CancellationException) throw e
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
        return old.copy(attempts = attempts, nextAttemptEpochMs = now + delay, lastError = error.take(512))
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
            bytes = (remoteBytes ?: encodedFile.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
            durationSec = wavDuration(wavFile.toFile()),
            createdAt = sec, modifiedAt = sec,
        )
    }
}
