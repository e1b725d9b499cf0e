package ai.sysalia.windows.update

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.EdECPoint
import java.security.spec.EdECPublicKeySpec
import java.security.spec.NamedParameterSpec
import java.util.Base64

/**
 * Verifies an Ed25519 detached signature using the JVM's built-in Ed25519, so no extra
 * crypto dependency is needed. The raw 32-byte public key is converted to a
 * java.security.PublicKey here. Any decoding or verification error yields false.
 */
object Ed25519Verifier {
    // Raw 32-byte Ed25519 public key (base64).
    const val PUBLIC_KEY_BASE64: String = "fx+LugCR4JmCLMRlbLF0ZiGzvsUFlodK9ImjRbgxoaE="

    /**
     * Any exception, including bad base64 or a key that is not 32 bytes, is caught and reported as
     * false, so callers only ever see a Boolean.
     */
    fun verify(data: ByteArray, signatureBase64: String, publicKeyBase64: String = PUBLIC_KEY_BASE64): Boolean =
        runCatching {
            val sig = Base64.getDecoder().decode(signatureBase64.trim())
            val pub = publicKeyFromRaw(Base64.getDecoder().decode(publicKeyBase64.trim()))
            val verifier = Signature.getInstance("Ed25519")
            verifier.initVerify(pub)
            verifier.update(data)
            verifier.verify(sig)
        }.getOrDefault(false)

    private fun publicKeyFromRaw(raw: ByteArray): PublicKey {
        require(raw.size == 32) { "Ed25519 public key must be 32 bytes, got ${raw.size}" }
        // RFC 8032 encoding: low 255 bits are the little-endian y coordinate; the top bit
        // of the MSB is the sign (parity) of x.
        val le = raw.copyOf()
        val xIsOdd = (le[31].toInt() and 0x80) != 0
        // Clear the sign bit so it is not read as part of y.
        le[31] = (le[31].toInt() and 0x7F).toByte()
        // EdECPoint.getY() is the numeric value (big-endian); BigInteger is big-endian.
        val y = BigInteger(1, le.reversedArray())
        val point = EdECPoint(xIsOdd, y)
        val spec = EdECPublicKeySpec(NamedParameterSpec.ED25519, point)
        return KeyFactory.getInstance("Ed25519").generatePublic(spec)
    }
}
