@file:JvmName("SonioxProtocolKt")

package com.telrivio.core

import org.json.JSONObject

fun JSONObject.optionalString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // An empty string is treated the same as absent.
    return optString(key).takeIf { it.isNotEmpty() }
}

fun JSONObject.optionalInt(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    // Non-numeric values give null rather than a parsed number. Fractional numbers are truncated.
    return (opt(key) as? Number)?.toInt()
}

fun JSONObject.optionalDouble(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    return (opt(key) as? Number)?.toDouble()
}
