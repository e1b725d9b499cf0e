package com.telrivio.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest

data class RecoveredTake(val directory: File, val manifest: DurableTakeManifest, val records: List<TakeJournalRecord>) {
    fun finalizedInputs(targetSampleRateHz: Int = 16_000): DurableTakeInputs {
        val pcm = reconstructPcm16(targetSampleRateHz)
        // Bytes / 2 gives samples. Example: 32,000 bytes at 16 kHz is 1,000 ms, with integer
        // truncation.
        val durationMs = if (targetSampleRateHz <= 0) 0L else pcm.size / 2L * 1_000L / targetSampleRateHz
        return manifest.startRecipe.copy(
            dictionarySnapshot = manifest.startRecipe.dictionarySnapshot.loadArtifact(directory),
        ).finalize(latestLocalPartial, durationMs)
    }

    /**
     * Returns the newest well-formed LOCAL_PARTIAL_UPDATE. Malformed payloads fall through to
     * older records, and the result is "" if none parse.
     */
    val latestLocalPartial: String
        get() = records.asReversed().firstNotNullOfOrNull { record ->
            if (record.type != TakeJournalRecordType.LOCAL_PARTIAL_UPDATE) return@firstNotNullOfOrNull null
            runCatching {
                DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
                    val encodedBytes = input.readInt()
                    require(encodedBytes in 0..260_000 && encodedBytes <= input.available())
                    val bytes = ByteArray(encodedBytes).also { input.readFully(it) }
                    // The payload must be exactly an int length plus that many UTF-8 bytes.
                    require(input.available() == 0)
                    bytes.toString(Charsets.UTF_8).also { require(it.length <= 65_000) }
                }
            }.getOrNull()
        }.orEmpty()

    fun reconstructPcm16(targetSampleRateHz: Int = 16_000): ByteArray {
        require(manifest.recipeVersion == 4) { "unsupported recipe version" }
        data class Source(var rate: Int, var bytes: ByteArrayOutputStream = ByteArrayOutputStream())
        val sources = linkedMapOf<String, Source>()
        // Any unknown id yields empty audio.
        fun canonical(id: String): ByteArray = sources[id]?.let { resamplePcm16(it.bytes.toByteArray(), it.rate, targetSampleRateHz) } ?: ByteArray(0)
        for (record in records) when (record.type) {
            TakeJournalRecordType.AUDIO -> DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
                val sourceId = input.readUTF(); input.readLong(); val sampleRateHz = input.readInt(); val length = input.readInt()
                // The length is bounded by the payload size before allocating, so a corrupt length
                // cannot request a huge array.
                require(length >= 0 && length <= record.payload.size); val pcm = ByteArray(length).also(input::readFully)
                val source = sources.getOrPut(sourceId) { Source(sampleRateHz) }
                // A source id's rate is fixed by its first AUDIO record.
                require(source.rate == sampleRateHz) { "source sample rate changed without a new source id" }
                source.bytes.write(pcm)
            }
            TakeJournalRecordType.TRUNCATE -> DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
                val sourceId = input.readUTF(); val keepBytes = input.readLong().coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                // keepBytes counts raw bytes at the source's own rate. An unknown source id is
                // ignored.
                sources[sourceId]?.let { source -> val bytes = source.bytes.toByteArray(); source.bytes = ByteArrayOutputStream().also { it.write(bytes, 0, minOf(keepBytes, bytes.size)) } }
            }
            TakeJournalRecordType.RESET_OR_REPLACE_PREFIX -> DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
                val sourceId = input.readUTF(); val hasReplacement = input.readBoolean(); val replacementId = if (hasReplacement) input.readUTF() else null
                val prefixSamples = input.readLong().coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                val target = canonical(sourceId); val replacement = replacementId?.let(::canonical) ?: ByteArray(0)
                val usablePrefix = minOf(prefixSamples * 2L, replacement.size.toLong()).toInt(); val skip = minOf(usablePrefix, target.size)
                // The result is stored at the target rate, so later canonical() calls copy it
                // instead of resampling again. The first usablePrefix bytes come from the
                // replacement, and target bytes resume after them. Example: with 100 prefix
                // samples (200 bytes), a 150-byte replacement and a 1000-byte target, the result
                // is replacement[0,150) followed by target[150,1000).
                sources[sourceId] = Source(targetSampleRateHz, ByteArrayOutputStream(usablePrefix + target.size - skip).also { it.write(replacement, 0, usablePrefix); it.write(target, skip, target.size - skip) })
            }
            TakeJournalRecordType.SPLICE -> DataInputStream(ByteArrayInputStream(record.payload)).use { input ->
                val outputId = input.readUTF(); val leftId = input.readUTF(); val leftKeep = (input.readLong().coerceAtLeast(0L) * 2L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(); val rightId = input.readUTF(); val rightSkip = (input.readLong().coerceAtLeast(0L) * 2L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                val left = canonical(leftId); val right = canonical(rightId); val keep = minOf(leftKeep, left.size); val skip = minOf(rightSkip, right.size)
                // Writes the output at the target rate. Re-putting an existing id keeps its
                // original position in the LinkedHashMap.
                sources[outputId] = Source(targetSampleRateHz, ByteArrayOutputStream(keep + right.size - skip).also { it.write(left, 0, keep); it.write(right, skip, right.size - skip) })
            }
            else -> Unit
        }
        // Prefers "main"; otherwise it takes the source whose id was first inserted last.
        // Reassigning an existing id does not move it in that order.
        return (if (sources.containsKey("main")) "main" else sources.keys.lastOrNull())?.let(::canonical) ?: ByteArray(0)
    }

    fun verifySeal(): Boolean {
        val seal = records.lastOrNull { it.type == TakeJournalRecordType.SEAL }
            ?: return manifest.state !in SEALED_STATES
        val expected = runCatching { decodeSeal(seal.payload) }.getOrNull() ?: return false
        val actual = runCatching { reconstructPcm16() }.getOrNull() ?: return false
        val actualHash = MessageDigest.getInstance("SHA-256").digest(actual)
        // The manifest's own seal fields are compared only when set (nonzero and non-empty).
        return expected.byteCount == actual.size.toLong() &&
            expected.sha256.contentEquals(actualHash) &&
            (manifest.sealedPcmBytes == 0L || manifest.sealedPcmBytes == expected.byteCount) &&
            (manifest.sealedPcmSha256.isEmpty() || manifest.sealedPcmSha256 == actualHash.toHex())
    }

    private fun decodeSeal(payload: ByteArray): SealValue = DataInputStream(ByteArrayInputStream(payload)).use { input ->
        val byteCount = input.readLong(); val digestBytes = input.readInt()
        require(byteCount >= 0L && digestBytes == 32); SealValue(byteCount, ByteArray(digestBytes).also(input::readFully)).also { require(input.available() == 0) }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    // Linear-interpolation resampling of 16-bit little-endian mono PCM.
    private fun resamplePcm16(input: ByteArray, sourceRate: Int, targetRate: Int): ByteArray {
        require(sourceRate > 0 && targetRate > 0)
        // A trailing odd byte is dropped.
        if (sourceRate == targetRate) return input.copyOf(input.size - input.size % 2)
        val count = input.size / 2
        if (count == 0) return ByteArray(0)
        fun sample(index: Int): Int {
            val offset = index.coerceIn(0, count - 1) * 2
            // The low byte is masked, and the high byte stays signed, so the value is
            // sign-extended.
            return (input[offset].toInt() and 0xff) or (input[offset + 1].toInt() shl 8)
        }
        // Example: 441 samples from 44,100 Hz to 16,000 Hz gives 160 samples. The output has at
        // least one sample.
        val outCount = (count.toLong() * targetRate / sourceRate).toInt().coerceAtLeast(1)
        val out = ByteArray(outCount * 2)
        for (i in 0 until outCount) {
            val position = i.toDouble() * sourceRate / targetRate
            val lo = position.toInt().coerceIn(0, count - 1)
            // At the end, hi clamps to lo, so the last sample repeats.
            val hi = minOf(lo + 1, count - 1)
            val fraction = position - lo
            val value = (sample(lo) * (1.0 - fraction) + sample(hi) * fraction).toInt().coerceIn(-32768, 32767)
            out[i * 2] = (value and 0xff).toByte()
            out[i * 2 + 1] = (value ushr 8 and 0xff).toByte()
        }
        return out
    }

    private data class SealValue(val byteCount: Long, val sha256: ByteArray)
    private companion object {
        // States that must have a SEAL record in the journal.
        val SEALED_STATES = setOf(
            DurableTakeState.RECORDED_LOCAL,
            DurableTakeState.QUEUED,
            DurableTakeState.TRANSCRIBING,
            DurableTakeState.WAITING_FOR_AUTH,
            DurableTakeState.WAITING_FOR_QUOTA,
            DurableTakeState.RETRYABLE_ERROR,
            DurableTakeState.PERMANENT_ERROR,
            DurableTakeState.COMPLETED,
        )
    }
}
