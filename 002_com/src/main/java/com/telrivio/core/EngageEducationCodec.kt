/*
 * Serializes the per-device state into one JSON object keyed by device key, and parses it back.
 * encode omits lastShownAtMillis when it is null, and decode reads a missing field as null, so
 * devices that were never shown round-trip unchanged. decode is all-or-nothing: one malformed
 * entry discards the whole state.
 */
package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

/** JSON round trip for [EngageEducationState]. */
object EngageEducationCodec {
    fun encode(state: EngageEducationState): String {
        val devices = JSONObject()
        for ((key, device) in state.devices) {
            val node = JSONObject()
            // Flags are stored as a JSON boolean array in window order, oldest first.
            node.put("recentSlow", JSONArray(device.recentSlow))
            device.lastShownAtMillis?.let { node.put("lastShownAtMillis", it) }
            node.put("lastActiveAtMillis", device.lastActiveAtMillis)
            devices.put(key, node)
        }
        return JSONObject().put("devices", devices).toString()
    }

    /** Corrupt or missing input decays to empty state. */
    fun decode(raw: String?): EngageEducationState {
        // Null or empty input skips parsing entirely.
        if (raw.isNullOrEmpty()) return EngageEducationState()
        return try {
            val root = JSONObject(raw)
            val devicesNode = root.getJSONObject("devices")
            val devices = mutableMapOf<String, EngageEducationState.Device>()
            val keys = devicesNode.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val node = devicesNode.getJSONObject(key)
                val slowArray = node.getJSONArray("recentSlow")
                // getBoolean throws on a value that is not boolean, which the catch below turns
                // into empty state.
                val recentSlow = (0 until slowArray.length()).map { slowArray.getBoolean(it) }
                devices[key] = EngageEducationState.Device(
                    recentSlow = recentSlow,
                    lastShownAtMillis = if (node.has("lastShownAtMillis")) node.getLong("lastShownAtMillis") else null,
                    lastActiveAtMillis = node.getLong("lastActiveAtMillis"),
                )
            }
            EngageEducationState(devices)
        } catch (_: Exception) {
            EngageEducationState()
        }
    }
}
