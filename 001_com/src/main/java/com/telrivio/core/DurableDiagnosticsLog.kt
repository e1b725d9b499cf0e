package com.telrivio.core

/**
 * Diagnostics events for durable ingestion/upload, formatted as single lines
 * and handed to an optional sink.
 */
object DurableDiagnosticsLog {
    private const val MAX_STACK_FRAMES = 8

    /** Receives formatted events; when null, events are dropped. */
    @Volatile
    var sink: ((String) -> Unit)? = null

    fun event(
        stage: String,
        fields: Map<String, Any?> = emptyMap(),
        error: Throwable? = null
    ) {
        // With no sink, nothing is formatted.
        val emit = sink ?: return
        val builder = StringBuilder("durable stage=").append(stage)
        // Fields with null values are left out of the line.
        fields.forEach { (key, value) ->
            value?.let { builder.append(' ').append(key).append('=').append(it) }
        }
        if (error != null) {
            builder.append(" errType=").append(error.javaClass.name)
            builder.append(" errCode=").append(errorCode(error))
            builder.append(" stack=").append(cappedStack(error))
        }
        emit(builder.toString())
    }

    fun errorCode(error: Throwable): String = when (error) {
        is DictateException.Http -> "http_${error.status}"
        is DictateException.QuotaExceeded -> "quota_exceeded"
        is DictateException.Network -> "network"
        // These cases are singletons, matched by equality rather than type.
        DictateException.Timeout -> "timeout"
        DictateException.Cancelled -> "cancelled"
        is DictateException.Tls -> "tls"
        is DictateException.ProtocolConflict -> "protocol_conflict"
        is DictateException.InvalidAudio -> "invalid_audio"
        is DictateException.Decoding -> "decoding"
        DictateException.MissingApiKey -> "missing_api_key"
        else -> error.javaClass.simpleName ?: "unknown"
    }

    /** Fingerprint of a chunk plan, independent of the input order. */
    fun planHash(ranges: List<DurableChunkRange>): String {
        if (ranges.isEmpty()) return "0"
        var hash = 1L
        // The stable sort means ranges sharing a sequence still hash in input order. Long
        // arithmetic wraps silently. For example, one range (0, 0, 16000, 16000) hashes to
        // 1435521, or "15e781".
        ranges.sortedBy { it.sequence }.forEach { range ->
            hash = 31L * hash + range.sequence
            hash = 31L * hash + range.startSample
            hash = 31L * hash + range.endSampleExclusive
            hash = 31L * hash + range.sampleRate.toLong()
        }
        return java.lang.Long.toHexString(hash)
    }

    /**
     * Keeps at most 8 frames, joined by "|".
     */
    private fun cappedStack(error: Throwable): String = error.stackTrace
        .take(MAX_STACK_FRAMES)
        .joinToString("|") {
            "${it.className}.${it.methodName}:${it.lineNumber}"
        }
}
