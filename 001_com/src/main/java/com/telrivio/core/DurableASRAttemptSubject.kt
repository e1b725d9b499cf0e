package com.telrivio.core

import org.json.JSONObject

/**
 * Which part of a take a discovered ASR operation belongs to: the whole-file send, its
 * post-processing pass, or one archived chunk.
 */
enum class DurableASRAttemptSubject {
    Send,
    PostProcessing,
    Chunk;

    /** Chunk operations carry chunk kinds ("chunk/..."); the whole-file subjects never do. */
    fun matches(operationKind: String): Boolean =
        AsrOperationKinds.baseOperationKind(operationKind).startsWith("chunk/") == (this == Chunk)
}

/**
 * Reads one operation of a discovery listing: the fields of a listed operation (operation_kind,
 * operation_id, input_digest, state, recipe, ...) plus its take_id. A malformed entry, or one
 * whose kind does not belong to [subject], gives null.
 */
fun JSONObject.toDurableOperation(subject: DurableASRAttemptSubject): DurableDiscoveredOperation? =
    runCatching { DurableTakeOperationDiscovery.operation(this, getString("take_id")) }.getOrNull()
        ?.takeIf { subject.matches(it.identity.operationKind) }
