/*
 * Derives two SHA-256 hex identifiers for a speech recognition request. operationId hashes only
 * the take id and operation kind, so repeated requests for the same operation on a take share it.
 * inputDigest hashes the audio bytes plus normalised parameters, so it changes whenever any input
 * changes. Every field goes through FramedDigest, which writes a tag, a presence flag and a length
 * before the value, so adjacent fields cannot run into each other.
 */
package com.telrivio.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale

object AsrIdentityV1 {
    const val OPERATION_CONTRACT = "sysalia-asr-operation-v1"
    const val INPUT_CONTRACT = "sysalia-asr-input-v1"
    const val MAX_OPERATION_KIND_BYTES = 128
    /**
     * One lowercase letter or digit, then up to 127 more characters, for 1-128 characters in
     * total. All allowed characters are ASCII, so the character count equals the byte count.
     */
    private val KIND = Regex("[a-z0-9][a-z0-9._:/-]{0,127}")

    fun create(
        take: AsrTakeContext,
        operationKind: String,
        audioUpload: ByteArray,
        contentType: String,
        engine: String,
        language: String?,
        prompt: String?,
        temperature: Double,
        durationMs: Long,
    ): AsrRequestIdentity {
        require(KIND.matches(operationKind)) { "operationKind must be 1-128 lowercase ASCII bytes" }
        require(durationMs >= 0) { "durationMs must be non-negative" }
        // A non-finite temperature is rejected before any hashing happens.
        require(temperature.isFinite()) { "temperature must be finite" }
        val operationId = digestHex {
            it.frame("contract", OPERATION_CONTRACT.bytes())
            it.frame("take_id", take.takeId.bytes())
            it.frame("operation_kind", operationKind.bytes())
        }
        val inputDigest = digestHex {
            it.frame("contract", INPUT_CONTRACT.bytes())
            it.frame("audio", audioUpload)
            // Trimming and lowercasing make " Audio/WAV " and "audio/wav" give the same digest.
            it.frame("content_type", contentType.trim().lowercase(Locale.ROOT).bytes())
            it.frame("engine", engine.trim().lowercase(Locale.ROOT).bytes())
            // "EN_us " becomes "en-us". A blank language hashes the same as null.
            it.optionalFrame(
                "language",
                language?.trim()?.lowercase(Locale.ROOT)?.replace('_', '-')
                    ?.takeIf(String::isNotEmpty)?.bytes(),
            )
            // The prompt is not trimmed: an empty prompt equals null, but whitespace is hashed as
            // given.
            it.optionalFrame("prompt", prompt?.takeIf(String::isNotEmpty)?.bytes())
            // Raw bits keep 0.0 and -0.0 apart, because only the sign bit differs.
            it.frame("temperature", temperature.toRawBits().u64())
            it.frame("duration_ms", durationMs.u64())
            it.frame("local_day", take.localDay.bytes())
            it.frame("operation_kind", operationKind.bytes())
        }
        return AsrRequestIdentity(take.takeId, operationId, inputDigest, operationKind)
    }

    private class FramedDigest(private val digest: MessageDigest) {
        fun frame(tag: String, value: ByteArray) = update(tag, true, value)
        fun optionalFrame(tag: String, value: ByteArray?) =
            update(tag, value != null, value ?: ByteArray(0))

        private fun update(tag: String, present: Boolean, value: ByteArray) {
            val tagBytes = tag.bytes()
            require(tagBytes.size <= 0xffff) { "digest tag too long" }
            // Two-byte big-endian tag length; for "audio" these are bytes 0 and 5.
            digest.update(byteArrayOf((tagBytes.size ushr 8).toByte(), tagBytes.size.toByte()))
            digest.update(tagBytes)
            // The presence byte separates an absent value (0, length 0) from a present empty one
            // (1, length 0).
            digest.update((if (present) 1 else 0).toByte())
            digest.update(if (present) value.size.toLong().u64() else 0L.u64())
            if (present) digest.update(value)
        }
        /**
         * MessageDigest.digest() resets the digest, so each FramedDigest yields one result.
         */
        fun finish() = digest.digest()
    }
    private fun digestHex(build: (FramedDigest) -> Unit) = FramedDigest(
        MessageDigest.getInstance("SHA-256")
    ).apply(build).finish().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun String.bytes() = toByteArray(Charsets.UTF_8)
    /**
     * Encodes a Long as 8 big-endian bytes, used for lengths, duration and temperature bits.
     */
    private fun Long.u64(): ByteArray = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(this).array()
}
