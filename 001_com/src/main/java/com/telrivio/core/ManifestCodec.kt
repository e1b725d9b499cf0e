package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.CRC32

/**
 * Binary manifest: big-endian fields from DataOutputStream, then a 4-byte CRC32 of everything
 * before it.
 */
internal object ManifestCodec {
    /**
     * Written first and checked first, so a file of some other kind is rejected before any field
     * is read.
     */
    private const val MAGIC = 0x44544D46

    /**
     * Field order here must match decode exactly. Enums are stored by ordinal, so reordering or
     * inserting enum entries changes the meaning of manifests already on disk.
     */
    fun encode(value: DurableTakeManifest): ByteArray {
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { output ->
            output.writeInt(MAGIC)
            output.writeInt(value.version)
            output.writeInt(value.recipeVersion)
            output.writeLong(value.generation)
            output.writeUTF(value.takeId)
            output.writeUTF(value.owner.userId)
            output.writeLong(value.owner.sessionGeneration)
            output.writeInt(value.mode.ordinal)
            output.writeInt(value.recoveryPolicy.ordinal)
            writeStartRecipe(output, value.startRecipe)
            output.writeInt(value.state.ordinal)
            output.writeLong(value.createdAtEpochMs)
            output.writeLong(value.journalBytes)
            output.writeLong(value.sealedPcmBytes)
            output.writeUTF(value.sealedPcmSha256)
            output.writeLong(value.lastRecordSequence)
            // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535
            // bytes, and the whole encode fails.
            output.writeUTF(value.lastError)
        }
        val payload = body.toByteArray()
        // Covers the magic and every field, but not the trailer itself.
        val crc = CRC32().apply { update(payload) }.value.toInt()
        // CRC32 of the payload, appended big-endian
        val trailer = byteArrayOf(
            (crc ushr 24).toByte(),
            (crc ushr 16).toByte(),
            (crc ushr 8).toByte(),
            crc.toByte(),
        )
        return payload + trailer
    }

    fun decode(bytes: ByteArray): DurableTakeManifest {
        // The smallest accepted input is 8 bytes: a 4-byte magic plus the 4-byte trailer.
        require(bytes.size >= 8)
        val payload = bytes.copyOf(bytes.size - 4)
        val expected = ByteBufferInt.read(bytes, bytes.size - 4)
        val crc = CRC32().apply { update(payload) }.value.toInt()
        // Checked before parsing, so corrupt bytes never reach the ordinal lookups. An ordinal out
        // of range still throws IndexOutOfBoundsException.
        require(crc == expected) { "manifest CRC mismatch" }
        return DataInputStream(ByteArrayInputStream(payload)).use { input ->
            require(input.readInt() == MAGIC)
            DurableTakeManifest(
                version = input.readInt(),
                recipeVersion = input.readInt(),
                generation = input.readLong(),
                takeId = input.readUTF(),
                owner = DurableTakeOwner(input.readUTF(), input.readLong()),
                mode = DurableTakeMode.entries[input.readInt()],
                recoveryPolicy = TakeRecoveryPolicy.entries[input.readInt()],
                startRecipe = readStartRecipe(input),
                state = DurableTakeState.entries[input.readInt()],
                createdAtEpochMs = input.readLong(),
                journalBytes = input.readLong(),
                sealedPcmBytes = input.readLong(),
                sealedPcmSha256 = input.readUTF(),
                lastRecordSequence = input.readLong(),
                lastError = input.readUTF(),
            )
        }
    }

    private fun writeStartRecipe(output: DataOutputStream, value: DurableTakeStartRecipe) {
        output.writeInt(value.mode.ordinal)
        output.writeUTF(value.formattingMode)
        output.writeUTF(value.engine)
        output.writeInt(value.languages.size)
        value.languages.forEach { output.writeUTF(it) }
        output.writeBoolean(value.romanize)
        output.writeUTF(value.dictionarySnapshot.artifactSha256)
        output.writeUTF(value.dictionarySnapshot.relativePath)
        output.writeInt(value.purpose.ordinal)
        output.writeInt(value.destinationPolicy.ordinal)
        output.writeBoolean(value.destinationStableId != null)
        value.destinationStableId?.let(output::writeUTF)
        output.writeBoolean(value.appLabel != null)
        value.appLabel?.let(output::writeUTF)
        output.writeBoolean(value.destinationContext != null)
        value.destinationContext?.let { context ->
            output.writeInt(context.kind.ordinal)
            output.writeText(context.app)
            output.writeText(context.field)
            output.writeText(context.sample)
        }
        output.writeUTF(value.localDay)
        output.writeBoolean(value.enhanceEnabled)
        output.writeInt(value.chunkingRecipeVersion)
    }

    private fun readStartRecipe(input: DataInputStream): DurableTakeStartRecipe {
        val mode = DurableTakeMode.entries[input.readInt()]
        val formattingMode = input.readUTF()
        val engine = input.readUTF()
        val languageCount = input.readInt()
        // Rejects a negative or huge count before List allocates for it.
        require(languageCount in 0..32)
        val languages = List(languageCount) { input.readUTF() }
        val romanize = input.readBoolean()
        val artifactSha256 = input.readUTF()
        val relativePath = input.readUTF()
        val dictionarySnapshot =
            DurableDictionarySnapshot.reference(artifactSha256, relativePath)
        val purpose = DurableTakePurpose.entries[input.readInt()]
        val destinationPolicy = DurableDestinationPolicy.entries[input.readInt()]
        // Each optional value is preceded by a presence flag, matching the writer.
        val destinationStableId = if (input.readBoolean()) input.readUTF() else null
        val appLabel = if (input.readBoolean()) input.readUTF() else null
        val destinationContext = if (input.readBoolean()) {
            DestinationContext(
                kind = DestinationContext.Kind.entries[input.readInt()],
                app = input.readText(1024),
                field = input.readText(1024),
                sample = input.readText(1024),
            )
        } else {
            null
        }
        return DurableTakeStartRecipe(
            mode = mode,
            formattingMode = formattingMode,
            engine = engine,
            languages = languages,
            romanize = romanize,
            dictionarySnapshot = dictionarySnapshot,
            purpose = purpose,
            destinationPolicy = destinationPolicy,
            destinationStableId = destinationStableId,
            appLabel = appLabel,
            destinationContext = destinationContext,
            localDay = input.readUTF(),
            enhanceEnabled = input.readBoolean(),
            chunkingRecipeVersion = input.readInt(),
        )
    }

    /**
     * Int length prefix plus standard UTF-8 bytes, unlike writeUTF's 2-byte length and modified
     * UTF-8.
     */
    private fun DataOutputStream.writeText(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readText(maximumBytes: Int): String {
        val size = readInt()
        // The size is checked before the buffer is allocated.
        require(size in 0..maximumBytes)
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }
}
