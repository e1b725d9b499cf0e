/*
 * Wraps a TranscriptionProvider so that a take with an outbox manifest is answered from stored
 * state before any new request is made. The order is: a checkpointed result, then a received raw
 * response, then a completed operation found through discovery, and only then a delegate call.
 * Calls without a take context, an operation kind or a manifest go straight to the delegate with
 * unchanged options. The identity rebuilt from the audio and options must equal the identity
 * stored in the manifest, so a replay keeps the identity it had.
 */
package ai.sysalia.windows.durability

import com.telrivio.core.BackendProvider
import com.telrivio.core.DictateException
import com.telrivio.core.DurableAsrRequestMetadata
import com.telrivio.core.DurableCompletedOperationRecovery
import com.telrivio.core.DurableOperationCheckpoint
import com.telrivio.core.DurableOperationDiscoveryCache
import com.telrivio.core.DurableRecoveryFamily
import com.telrivio.core.DurableTakeOperationDiscovery
import com.telrivio.core.DurableTakeOutboxStore
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.DurableTranscriptionResultCodec
import com.telrivio.core.GroqClient
import com.telrivio.core.ParsedDurableAsrResult
import com.telrivio.core.PreparedDurableAsrRequest
import com.telrivio.core.Transcription
import com.telrivio.core.TranscriptionOptions
import com.telrivio.core.TranscriptionProvider

/**
 * Durable-operation recovery around a Windows transcription provider. Checkpointed results and
 * received responses from the local outbox are reused before the request is replayed; completed
 * operations found through BackendProvider discovery are handed to the checkpoint sink.
 */
class WindowsRecoveringTranscriptionProvider(
    private val delegate: TranscriptionProvider,
    private val outbox: DurableTakeOutboxStore,
    private val owner: DurableTakeOwner,
    discoveryLoader: (suspend (String) -> DurableTakeOperationDiscovery)? =
        (delegate as? BackendProvider)?.let { provider ->
            { takeId -> provider.discoverTakeOperations(takeId) }
        },
) : TranscriptionProvider {
    // Null when no loader is passed and the delegate is not a BackendProvider; every discovery
    // step below is then skipped.
    private val discovery = discoveryLoader?.let(::DurableOperationDiscoveryCache)

    // Passes the take's discovery result, or null when discovery is off, together with the
    // caller's checkpoints to DurableRecoveryFamily.namespace.
    suspend fun recoveryWholeFileNamespace(
        takeId: String,
        operations: List<DurableOperationCheckpoint>,
    ): String? = DurableRecoveryFamily.namespace(discovery?.get(takeId), operations)

    override suspend fun transcribe(audioWav: ByteArray, options: TranscriptionOptions): Transcription {
        val context = options.takeContext ?: return delegate.transcribe(audioWav, options)
        val operationKind = options.operationKind ?: return delegate.transcribe(audioWav, options)
        val manifest = outbox.read(context.takeId) ?: return delegate.transcribe(audioWav, options)
        // A mismatch throws IllegalArgumentException, so an outbox written under another owner is
        // never reused.
        require(manifest.owner == owner) { "recovery owner/session generation mismatch" }
        // Only the first operation of this kind is used; later duplicates are ignored.
        val operation = manifest.operations.firstOrNull { it.operationKind == operationKind }
        val expectedIdentity = operation?.identity(context.takeId)
        val requestSnapshot = operation?.request
        // Built only when the operation has a request snapshot and the outbox still holds its
        // bytes; the bytes are joined with metadata copied field by field from the snapshot.
        val persistedRequest = requestSnapshot?.let { snapshot ->
            outbox.readPersistedRequest(context.takeId, owner, operationKind)?.let { bytes ->
                PreparedDurableAsrRequest(
                    requireNotNull(expectedIdentity),
                    DurableAsrRequestMetadata(
                        snapshot.contentType,
                        snapshot.engine,
                        snapshot.language,
                        snapshot.prompt,
                        snapshot.temperature,
                        snapshot.durationMs,
                        snapshot.localDay,
                        snapshot.chunkRange,
                        snapshot.promptTerms,
                    ),
                    bytes,
                )
            }
        }
        // A checkpointed result takes priority over a received response and is returned decoded,
        // with nothing sent to the sink.
        operation?.let {
            outbox.readCheckpointedResult(context.takeId, owner, operationKind)?.let {
                return DurableTranscriptionResultCodec.decode(it)
            }
        }
        // The received bytes are read as UTF-8 text and parsed. The result is encoded and queued
        // under the expected identity; when there is no sink, the parsed result is still returned.
        operation?.let {
            outbox.readReceivedResponse(context.takeId, owner, operationKind)?.let { bytes ->
                val result = GroqClient.parseTranscription(bytes.toString(Charsets.UTF_8))
                options.durableCheckpointSink?.enqueueParsedResult(
                    ParsedDurableAsrResult(
                        requireNotNull(expectedIdentity),
                        DurableTranscriptionResultCodec.encode(result),
                    ),
                )
                return result
            }
        }

        // Uses the persisted request when one was loaded; otherwise builds the request from the
        // audio and options.
        val rebuilt = DurableCompletedOperationRecovery.reconstructRequest(audioWav, options, persistedRequest)
        // The check runs only when the manifest had an operation. A different identity throws
        // ProtocolConflict instead of replaying under a new identity.
        if (expectedIdentity != null && expectedIdentity != rebuilt.identity) {
            throw DictateException.ProtocolConflict(
                "reconstructed Windows recovery identity changed",
            )
        }
        // A discovered completion is used only when a sink exists to record it. Without a sink,
        // control falls through to the delegate.
        discovery?.get(context.takeId)
            ?.let { DurableCompletedOperationRecovery.completed(it, rebuilt) }
            ?.let { (result, completion) ->
                options.durableCheckpointSink?.let { sink ->
                    sink.enqueueDiscoveredCompletion(completion)
                    return result
                }
            }
        // The persisted request, which may be null, and the rebuilt identity are passed to the
        // delegate so that the replay carries the checked identity.
        return delegate.transcribe(
            audioWav,
            options.copy(
                durableReplayRequest = persistedRequest,
                durableExpectedIdentity = rebuilt.identity,
            ),
        )
    }
}
