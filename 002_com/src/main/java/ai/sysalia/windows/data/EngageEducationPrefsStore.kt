/*
 * Stores engagement-education state and a per-install salt in Prefs, with every access serialized
 * on one lock; opaqueDeviceKey derives a key from a raw key and that salt through
 * WindowsOpaqueDeviceKey.
 */
package ai.sysalia.windows.data

import com.telrivio.core.EngageEducationCodec
import com.telrivio.core.EngageEducationState
import java.util.UUID

class EngageEducationPrefsStore(private val prefs: Prefs) {
    private val lock = Any()

    /** Reads, mutates, and durably persists state before returning its side effect. */
    fun <T> withState(body: (EngageEducationState) -> Pair<EngageEducationState, T>): T? = synchronized(lock) {
        val current = EngageEducationCodec.decode(prefs.get(KEY_STATE))
        val (next, result) = body(current)
        // An unchanged state is never rewritten; if the durable write fails, null is returned and
        // the body's result is dropped.
        if (next != current && !prefs.putDurably(KEY_STATE, EngageEducationCodec.encode(next))) return@synchronized null
        result
    }

    fun deviceKeySalt(): String? = synchronized(lock) {
        // An empty stored salt counts as missing, and a fresh UUID is returned only if it was
        // durably saved, otherwise null.
        prefs.get(KEY_SALT)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().takeIf { prefs.putDurably(KEY_SALT, it) }
    }

    fun opaqueDeviceKey(rawKey: String?): String {
        val salt = deviceKeySalt() ?: return "none"
        return WindowsOpaqueDeviceKey.of(rawKey, salt)
    }

    companion object {
        private const val KEY_STATE = "engageEducation.v1"
        private const val KEY_SALT = "engageDeviceKeySalt"
    }
}
