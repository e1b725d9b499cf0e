package com.telrivio.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

object AsrIdentityV1 {
    const val OPERATION_CONTRACT = "sysalia-asr-operation-v1"
    const val INPUT_CONTRACT = "sysalia-asr-input-v1"
    const val MAX_OPERATION_KIND_BYTES = 128
    /**
     * Every allowed character is ASCII, so the 128-character cap equals the 128-byte
     * MAX_OPERATION_KIND_BYTES.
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
        require(durationMs >= 0L) { "durationMs must be non-negative" }
        require(temperature.isFinite()) { "temperature must be finite" }
        return AsrRequestIdentity(
            takeId = take.takeId,
            operationId = digestHex {
                frame("contract", bytes(OPERATION_CONTRACT))
                frame("take_id", bytes(take.takeId))
                frame("operation_kind", bytes(operationKind))
            },
            inputDigest = digestHex {
                frame("contract", bytes(INPUT_CONTRACT))
                frame("audio", audioUpload)
                // Trimming and lowercasing make "Audio/WAV " and "audio/wav" hash alike.
                frame("content_type", bytes(contentType.trim().lowercase()))
                frame("engine", bytes(engine.trim().lowercase()))
                // "EN_us" normalizes to "en-us"; a blank language counts as absent.
                optionalFrame(
                    "language",
                    language?.trim()?.lowercase()?.replace('_', '-')?.takeIf(String::isNotEmpty)?.let(::bytes),
                )
                // The prompt is not trimmed, and only an empty prompt counts as absent.
                optionalFrame("prompt", prompt?.takeIf(String::isNotEmpty)?.let(::bytes))
                // Raw bits keep 0.0 and -0.0 distinct; NaN and infinities are rejected above.
                frame("temperature", u64(java.lang.Double.doubleToRawLongBits(temperature)))
                frame("duration_ms", u64(durationMs))
                frame("local_day", bytes(take.localDay))
                frame("operation_kind", bytes(operationKind))
            },
            operationKind = operationKind,
        )
    }

    private fun bytes(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)
    private fun u64(value: Long): ByteArray =
        ByteBuffer.allocate(Long.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putLong(value).array()

    private fun digestHex(block: FramedDigest.() -> Unit): String =
        FramedDigest(MessageDigest.getInstance("SHA-256")).apply(block).finish()
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

    private class FramedDigest(private val digest: MessageDigest) {
        fun frame(tag: String, value: ByteArray) = update(tag, true, value)
        fun optionalFrame(tag: String, value: ByteArray?) = update(tag, value != null, value ?: ByteArray(0))

        /**
         * Each frame is a 2-byte tag length, the tag, a presence byte, an 8-byte length and the
         * value, all big-endian. The prefixes keep frame boundaries unambiguous, and the presence
         * byte tells absent from empty. For example, "audio" with 3 bytes adds 2+5+1+8+3 = 19
         * bytes.
         */
        private fun update(tag: String, present: Boolean, value: ByteArray) {
            val tagBytes = tag.toByteArray(Charsets.UTF_8)
            require(tagBytes.size <= UShort.MAX_VALUE.toInt()) { "digest tag too long" }
            digest.update(byteArrayOf((tagBytes.size ushr 8).toByte(), tagBytes.size.toByte()))
            digest.update(tagBytes)
            digest.update((if (present) 1 else 0).toByte())
            digest.update(u64(if (present) {
                value.size.toLong()
            } else {
                0L
            }))
            if (present) digest.update(value)
        }

        fun finish(): ByteArray = digest.digest()
    }
}
