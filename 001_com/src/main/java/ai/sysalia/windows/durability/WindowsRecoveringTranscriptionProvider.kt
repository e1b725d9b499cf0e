package ai.sysalia.windows.durability

import com.telrivio.core.BackendProvider
import com.telrivio.core.DictateException
import com.telrivio.core.DurableAsrRequestMetadata
import com.telrivio.core.DurableCompletedOperationRecovery
import com.telrivio.core.DurableOperationDiscoveryCache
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
 * Wraps a transcription provider so that a take with an outbox manifest first reuses a checkpointed
 * result, then a received response, then a completion found by discovery, and only otherwise replays
 * the reconstructed request through the delegate. Takes without a manifest go straight to the delegate.
 */
class WindowsRecoveringTranscriptionProvider(
    private val delegate: TranscriptionProvider,
    private val outbox: DurableTakeOutboxStore,
    private val owner: DurableTakeOwner,
    discoveryLoader: (suspend (String) -> DurableTakeOperationDiscovery)? =
        (delegate as? BackendProvider)?.let { provider -> { takeId -> provider.discoverTakeOperations(takeId) } },
) : TranscriptionProvider {
    // A discovery cache exists only when a loader is available, which by default means the
    // delegate is a BackendProvider.
    private val discovery = discoveryLoader?.let(::DurableOperationDiscoveryCache)

    override suspend fun transcribe(
        audioWav: ByteArray,
        options: TranscriptionOptions,
    ): Transcription {
        // Without a take context, operation kind or outbox manifest there is nothing to recover,
        // so the call is passed straight through.
        val context = options.takeContext ?: return delegate.transcribe(audioWav, options)
        val operationKind = options.operationKind ?: return delegate.transcribe(audioWav, options)
        val manifest = outbox.read(context.takeId) ?: return delegate.transcribe(audioWav, options)
        // A manifest written under another owner is rejected with an IllegalArgumentException
        // rather than reused.
        require(manifest.owner == owner) { "recovery owner/session generation mismatch" }
        val record = manifest.operations.firstOrNull { it.operationKind == operationKind }
        val expectedIdentity = record?.identity(context.takeId)
        // This stays null unless the record has request metadata and its persisted multipart body
        // can still be read.
        val rebuilt = record?.request?.let { metadata ->
            outbox.readPersistedRequest(context.takeId, owner, operationKind)?.let { multipart -> PreparedDurableAsrRequest(
                requireNotNull(expectedIdentity), DurableAsrRequestMetadata(
                    metadata.contentType,
                    metadata.engine,
                    metadata.language,
                    metadata.prompt,
                    metadata.temperature,
                    metadata.durationMs,
                    metadata.localDay,
                    metadata.chunkRange,
                    metadata.promptTerms,
                ), multipart,
            ) }
        }
        if (record != null) {
            // A checkpointed result takes priority over every other source and is returned without
            // being checkpointed again.
            outbox.readCheckpointedResult(context.takeId, owner, operationKind)
                ?.let(DurableTranscriptionResultCodec::decode)
                ?.let { return it }
        }
        if (record != null) {
            outbox.readReceivedResponse(context.takeId, owner, operationKind)?.let { body ->
                val parsed = GroqClient.parseTranscription(body.toString(Charsets.UTF_8))
                // Enqueuing the parsed body lets a later recovery take the checkpoint path.
                // Without a sink, the result is still returned.
                options.durableCheckpointSink?.enqueueParsedResult(
                    ParsedDurableAsrResult(
                        requireNotNull(expectedIdentity), DurableTranscriptionResultCodec.encode(parsed),
                    ),
                )
                return parsed
            }
        }
        val prepared = DurableCompletedOperationRecovery.reconstructRequest(audioWav, options, rebuilt)
        // Replaying under an identity different from the recorded one would not match the outbox
        // record.
        if (expectedIdentity != null && expectedIdentity != prepared.identity) {
            throw DictateException.ProtocolConflict("reconstructed Windows recovery identity changed")
        }
        // A discovered completion is used only when a sink can record it. Otherwise the request is
        // replayed.
        discovery?.get(context.takeId)?.let { inventory ->
            DurableCompletedOperationRecovery.completed(inventory, prepared)?.let { (transcription, completion) ->
                options.durableCheckpointSink?.let { sink ->
                    sink.enqueueDiscoveredCompletion(completion)
                    return transcription
                }
            }
        }
        val replayOptions = options.copy(durableRequest = rebuilt, identity = prepared.identity)
        return delegate.transcribe(audioWav, replayOptions)
    }
}
