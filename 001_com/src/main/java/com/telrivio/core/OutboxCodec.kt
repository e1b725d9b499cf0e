package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.CRC32

/**
 * Binary manifest format: magic, version, then fixed-order fields, followed by a big-endian CRC32
 * trailer. Every writer below must keep its field order in step with its reader. Enums are stored
 * by ordinal, so reordering enum entries changes the meaning of stored bytes.
 */
object OutboxCodec {
    private const val MAGIC = 0x44544F42
    private const val CURRENT_VERSION = 9
    private const val MIN_SUPPORTED_VERSION = 8

    fun encode(value: DurableTakeOutboxManifest): ByteArray = withCrc { output ->
        output.writeInt(MAGIC)
        output.writeInt(value.version)
        output.writeLong(value.generation)
        output.writeUTF(value.takeId); output.writeUTF(value.historyId)
        output.writeUTF(value.owner.userId); output.writeLong(value.owner.sessionGeneration)
        output.writeLong(value.createdAtEpochMs); output.writeLong(value.autoRetryExpiresAtEpochMs)
        // A null trigger is stored as -1. Decode maps any negative value back to null.
        output.writeInt(value.manualRetryGeneration); output.writeInt(value.lastManualRetryTrigger?.ordinal ?: -1)
        output.writeLong(value.lastManualRetryStartedAtEpochMs); output.writeInt(value.explicitRetryRequestedGeneration)
        writeStartRecipe(output, value.startRecipe)
        output.writeBoolean(value.finalizedInputs != null)
        value.finalizedInputs?.let { writeInputs(output, it) }
        output.writeInt(value.operations.size)
        // Operations are sorted by kind, so the same set encodes to the same bytes whatever its
        // list order. Equal kinds keep their relative order because sortedBy is stable.
        value.operations.sortedBy { it.operationKind }.forEach { writeOperation(output, it) }
        // The clip layout follows value.version rather than CURRENT_VERSION. A manifest still
        // marked 8 is encoded without the storage fields, matching what decode expects for that
        // version.
        writeClip(output, value.clip, value.version)
        output.writeBoolean(value.takeFinalizationCommitted)
        output.writeBoolean(value.historyCompletedTransitionCommitted)
        output.writeBoolean(value.statsAndLearningCommitted)
        output.writeBoolean(value.awaitingNoSpeechManualRetry)
        output.writeBoolean(value.noSpeechRetryRequested)
    }

    fun decode(bytes: ByteArray): DurableTakeOutboxManifest = withoutCrc(bytes) { input ->
        require(input.readInt() == MAGIC)
        val version = input.readInt(); require(version in MIN_SUPPORTED_VERSION..CURRENT_VERSION)
        val generation = input.readLong(); val takeId = input.readUTF(); val historyId = input.readUTF()
        val owner = DurableTakeOwner(input.readUTF(), input.readLong())
        val createdAt = input.readLong(); val autoRetryExpires = input.readLong()
        val retryGeneration = input.readInt(); val triggerOrdinal = input.readInt()
        // An ordinal beyond the enum entries throws IndexOutOfBoundsException, not
        // IllegalArgumentException.
        val trigger = triggerOrdinal.takeIf { it >= 0 }?.let { DurableManualRetryTrigger.entries[it] }
        val startedAt = input.readLong(); val explicitGeneration = input.readInt()
        val recipe = readStartRecipe(input)
        val inputs = if (input.readBoolean()) readInputs(input) else null
        // Bounding the count stops a corrupt but CRC-valid value from driving a huge allocation.
        val operationCount = input.readInt(); require(operationCount in 0..10_000)
        val operations = MutableList(operationCount) { readOperation(input) }
        val clip = readClip(input, version, owner, takeId)
        // Kotlin evaluates arguments left to right, so the five trailing readBoolean calls match
        // the write order of the flags in encode. The result always carries CURRENT_VERSION, so a
        // version 8 manifest is upgraded on decode and is written back as such.
        val manifest = DurableTakeOutboxManifest(CURRENT_VERSION, generation, takeId, historyId, owner, recipe, inputs, createdAt, autoRetryExpires, retryGeneration, trigger, startedAt, explicitGeneration, operations, clip, input.readBoolean(), input.readBoolean(), input.readBoolean(), input.readBoolean(), input.readBoolean())
        manifest
    }

    private fun writeStartRecipe(o: DataOutputStream, v: DurableTakeStartRecipe) {
        o.writeInt(v.mode.ordinal); o.writeUTF(v.formattingMode); o.writeUTF(v.engine); o.writeStrings(v.languages); o.writeBoolean(v.romanize)
        o.writeUTF(v.dictionarySnapshot.artifactSha256); o.writeUTF(v.dictionarySnapshot.relativePath); o.writeInt(v.purpose.ordinal)
        o.writeInt(v.destinationPolicy.ordinal); o.writeBoolean(v.destinationStableId != null); v.destinationStableId?.let { o.writeUTF(it) }
        o.writeBoolean(v.appLabel != null); v.appLabel?.let { o.writeText(it) }; o.writeDestinationContext(v.destinationContext); o.writeUTF(v.localDay)
        o.writeBoolean(v.enhanceEnabled); o.writeInt(v.chunkingRecipeVersion)
    }

    private fun readStartRecipe(i: DataInputStream): DurableTakeStartRecipe {
        val mode = DurableTakeMode.entries[i.readInt()]; val formatting = i.readUTF(); val engine = i.readUTF()
        // writeStrings enforces no limit. More than 32 languages would encode successfully but
        // fail to decode.
        val languages = i.readStrings(32); val romanize = i.readBoolean()
        val dictionary = DurableDictionarySnapshot.reference(i.readUTF(), i.readUTF())
        return DurableTakeStartRecipe(mode, formatting, engine, languages, romanize, dictionary, DurableTakePurpose.entries[i.readInt()],
            DurableDestinationPolicy.entries[i.readInt()], if (i.readBoolean()) i.readUTF() else null, if (i.readBoolean()) i.readText() else null,
            i.readDestinationContext(), i.readUTF(), i.readBoolean(), i.readInt())
    }

    private fun writeInputs(o: DataOutputStream, v: DurableTakeInputs) {
        o.writeInt(v.mode.ordinal); o.writeUTF(v.formattingMode); o.writeUTF(v.engine); o.writeStrings(v.languages); o.writeBoolean(v.romanize)
        o.writeUTF(v.dictionarySnapshot.artifactSha256); o.writeUTF(v.dictionarySnapshot.relativePath); o.writeText(v.localPartial); o.writeLong(v.durationMs)
        o.writeInt(v.purpose.ordinal); o.writeInt(v.destinationPolicy.ordinal); o.writeBoolean(v.destinationStableId != null); v.destinationStableId?.let { o.writeUTF(it) }
        o.writeBoolean(v.appLabel != null); v.appLabel?.let { o.writeText(it) }; o.writeDestinationContext(v.destinationContext); o.writeUTF(v.localDay)
        o.writeBoolean(v.enhanceEnabled); o.writeInt(v.chunkingRecipeVersion)
    }

    private fun readInputs(i: DataInputStream): DurableTakeInputs {
        val mode = DurableTakeMode.entries[i.readInt()]; val formatting = i.readUTF(); val engine = i.readUTF()
        val languages = i.readStrings(32); val romanize = i.readBoolean()
        val dictionary = DurableDictionarySnapshot.reference(i.readUTF(), i.readUTF())
        return DurableTakeInputs(mode, formatting, engine, languages, romanize, dictionary, i.readText(), i.readLong(),
            DurableTakePurpose.entries[i.readInt()], DurableDestinationPolicy.entries[i.readInt()], if (i.readBoolean()) i.readUTF() else null,
            if (i.readBoolean()) i.readText() else null, i.readDestinationContext(), i.readUTF(), i.readBoolean(), i.readInt())
    }

    private fun DataOutputStream.writeDestinationContext(v: DestinationContext?) {
        writeBoolean(v != null)
        v?.let { writeInt(it.kind.ordinal); writeText(it.app); writeText(it.field); writeText(it.sample) }
    }

    private fun DataInputStream.readDestinationContext(): DestinationContext? =
        if (readBoolean()) DestinationContext(DestinationContext.Kind.entries[readInt()], readText(), readText(), readText()) else null

    private fun writeOperation(o: DataOutputStream, v: DurableOperationCheckpoint) {
        o.writeUTF(v.operationKind); o.writeUTF(v.operationId); o.writeUTF(v.inputDigest); o.writeInt(v.state.ordinal); o.writeInt(v.retryDisposition.ordinal)
        o.writeBoolean(v.request != null); v.request?.let { writeRequest(o, it) }
        o.writeUTF(v.responseFile); o.writeUTF(v.responseSha256); o.writeUTF(v.resultFile); o.writeUTF(v.resultSha256)
        o.writeInt(v.attempts); o.writeLong(v.nextAttemptEpochMs); o.writeUTF(v.lastError)
    }

    private fun readOperation(i: DataInputStream): DurableOperationCheckpoint = DurableOperationCheckpoint(
        i.readUTF(), i.readUTF(), i.readUTF(), DurableOperationState.entries[i.readInt()], DurableRetryDisposition.entries[i.readInt()],
        if (i.readBoolean()) readRequest(i) else null, i.readUTF(), i.readUTF(), i.readUTF(), i.readUTF(), i.readInt(), i.readLong(), i.readUTF()
    )

    private fun writeRequest(o: DataOutputStream, v: DurableAsrRequestSnapshot) {
        o.writeUTF(v.operationKind); o.writeUTF(v.operationId); o.writeUTF(v.inputDigest); o.writeUTF(v.requestFile); o.writeUTF(v.requestSha256)
        o.writeUTF(v.contentType); o.writeUTF(v.engine); o.writeNullableText(v.language); o.writeNullableText(v.prompt)
        o.writeDouble(v.temperature); o.writeLong(v.durationMs); o.writeUTF(v.localDay)
        o.writeBoolean(v.chunkRange != null); v.chunkRange?.let { o.writeInt(it.sequence); o.writeLong(it.startSample); o.writeLong(it.endSampleExclusive); o.writeInt(it.sampleRate) }
        o.writeStrings(v.promptTerms)
    }

    private fun readRequest(i: DataInputStream): DurableAsrRequestSnapshot = DurableAsrRequestSnapshot(
        i.readUTF(), i.readUTF(), i.readUTF(), i.readUTF(), i.readUTF(), i.readUTF(), i.readUTF(), i.readNullableText(),
        i.readNullableText(), i.readDouble(), i.readLong(), i.readUTF(),
        if (i.readBoolean()) DurableChunkRange(i.readInt(), i.readLong(), i.readLong(), i.readInt()) else null,
        i.readStrings(16)
    )

    private fun writeClip(o: DataOutputStream, v: DurableClipCheckpoint, version: Int) {
        o.writeInt(v.state.ordinal); o.writeUTF(v.encodedFile); o.writeUTF(v.contentSha256); o.writeUTF(v.uploadOperationId); o.writeUTF(v.linkOperationId)
        // writeUTF throws above 65535 encoded bytes. Truncating to 512 chars keeps arbitrary error
        // text within that limit.
        o.writeInt(v.attempts); o.writeLong(v.nextAttemptEpochMs); o.writeUTF(v.lastError.take(512))
        if (version >= 9) { o.writeUTF(v.storageGenerationId); o.writeUTF(v.storagePath) }
    }

    private fun readClip(input: DataInputStream, version: Int, owner: DurableTakeOwner, takeId: String): DurableClipCheckpoint {
        val state = DurableClipState.entries[input.readInt()]
        val encoded = input.readUTF()
        val contentSha = input.readUTF()
        val upload = input.readUTF()
        val link = input.readUTF()
        val attempts = input.readInt()
        val nextAttempt = input.readLong()
        val lastError = input.readUTF()
        val generationId: String
        val storagePath: String
        if (version >= 9) {
            generationId = input.readUTF()
            storagePath = input.readUTF()
        } else {
            // Older manifests store no path; uploaded clips used the legacy owner/take location.
            generationId = ""
            // Only clips that reached upload had a location, so every other state gets an empty
            // path.
            storagePath = when (state) {
                DurableClipState.LINK_PENDING, DurableClipState.COMPLETE ->
                    DurableClipStoragePath.legacy(owner.userId, takeId)
                else -> ""
            }
        }
        return DurableClipCheckpoint(state, encoded, contentSha, upload, link, attempts, nextAttempt, lastError, generationId, storagePath)
    }

    private fun DataOutputStream.writeStrings(values: List<String>) { writeInt(values.size); values.forEach(::writeUTF) }
    private fun DataInputStream.readStrings(maximum: Int = 10_000): List<String> = MutableList(readInt().also { require(it in 0..maximum) }) { readUTF() }
    private fun DataOutputStream.writeText(value: String) {
        // Free text uses an Int length instead of writeUTF, so it is not bound by the 65535-byte
        // limit. readText rejects anything over 1,000,000 bytes.
        val bytes = value.toByteArray(); writeInt(bytes.size); write(bytes)
    }

    private fun DataInputStream.readText(maximumBytes: Int = 1_000_000): String {
        val size = readInt(); require(size in 0..maximumBytes); return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.writeNullableText(value: String?) {
        writeBoolean(value != null)
        value?.let { writeText(it) }
    }

    private fun DataInputStream.readNullableText(): String? = if (readBoolean()) readText() else null

    // Appends a big-endian CRC32 of the payload.
    private fun withCrc(write: (DataOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).use(write) }.toByteArray()
        // CRC32 values fit in 32 bits, so toInt keeps every bit. For example, 0x12345678 is
        // appended as bytes 12 34 56 78.
        val crc = CRC32().also { it.update(bytes) }.value.toInt()
        return bytes + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    // Verifies the trailing CRC32 and requires the reader to consume the whole payload.
    private fun <T> withoutCrc(bytes: ByteArray, read: (DataInputStream) -> T): T {
        // At minimum the 4 magic bytes plus the 4 CRC bytes, so the body length below is never
        // negative.
        require(bytes.size >= 8)
        val body = bytes.copyOf(bytes.size - 4)
        val expected = ((bytes[bytes.size - 4].toInt() and 0xff) shl 24) or ((bytes[bytes.size - 3].toInt() and 0xff) shl 16) or
            ((bytes[bytes.size - 2].toInt() and 0xff) shl 8) or (bytes.last().toInt() and 0xff)
        require(CRC32().also { it.update(body) }.value.toInt() == expected)
        // For a ByteArrayInputStream, available() is the exact count of unread bytes. Trailing
        // data after a complete manifest is therefore rejected rather than ignored.
        return DataInputStream(ByteArrayInputStream(body)).use { read(it).also { _ -> require(it.available() == 0) } }
    }
}
