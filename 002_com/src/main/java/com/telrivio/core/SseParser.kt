/*
 * Turns a chunked HTTP body of server-sent events into enhancement events. consume() decodes each
 * chunk up to its last newline into a buffer, and only newline-terminated lines are parsed, so a
 * partial line, and a character split across chunks, waits for the next chunk. Each data line's
 * JSON is checked for usage, which is cached, and for the first choice's delta content, while
 * reasoning-channel text is dropped. finish() parses any unterminated tail and always appends a
 * single Done that carries the last usage seen.
 */
package com.telrivio.core

import org.json.JSONObject

/**
 * Incremental SSE parser for OpenAI `/chat/completions` streams.
 *
 * Consumes raw bytes (the HTTP body arrives in chunks) and yields decoded
 * `EnhancementEvent`s line-by-line. Holds partial-line state in an internal
 * buffer so chunk boundaries don't matter.
 */
class SseParser {
    private val buffer = StringBuilder()
    private var lastUsage: EnhancementUsage? = null
    private var pendingBytes = ByteArray(0)

    /** Consume a chunk of bytes; return any fully-parsed events. */
    fun consume(data: ByteArray): List<EnhancementEvent> {
        // Only bytes up to the last newline are decoded; a newline byte never falls inside a
        // UTF-8 character, so a character split across chunks is decoded whole.
        val bytes = pendingBytes + data
        val end = bytes.lastIndexOf('\n'.code.toByte()) + 1
        buffer.append(String(bytes, 0, end, Charsets.UTF_8))
        pendingBytes = bytes.copyOfRange(end, bytes.size)
        return drainCompleteLines(flushTrailing = false)
    }

    /** Flush trailing content and emit a terminal `Done` event. */
    fun finish(): List<EnhancementEvent> {
        buffer.append(String(pendingBytes, Charsets.UTF_8))
        pendingBytes = ByteArray(0)
        val events = drainCompleteLines(flushTrailing = true).toMutableList()
        // If the stream never reported usage, Done carries all zeros.
        events.add(EnhancementEvent.Done(lastUsage ?: EnhancementUsage(0, 0, 0)))
        return events
    }

    private fun drainCompleteLines(flushTrailing: Boolean): List<EnhancementEvent> {
        val out = mutableListOf<EnhancementEvent>()
        while (true) {
            // Splitting is on "\n" only; the trim in parseLine strips a trailing "\r".
            val nl = buffer.indexOf("\n")
            if (nl < 0) break
            val line = buffer.substring(0, nl)
            // The newline is removed along with the line, so the next search starts on fresh
            // input.
            buffer.delete(0, nl + 1)
            parseLine(line)?.let { out.add(it) }
        }
        // A tail without a newline is parsed only at finish(), since more bytes could still extend
        // it.
        if (flushTrailing && buffer.isNotEmpty()) {
            val tail = buffer.toString()
            parseLine(tail)?.let { out.add(it) }
            buffer.setLength(0)
        }
        return out
    }

    private fun parseLine(rawLine: String): EnhancementEvent? {
        val line = rawLine.trim()
        // Blank lines, comments and event/id fields produce nothing.
        if (!line.startsWith("data:")) return null
        val payload = line.removePrefix("data:").trim()
        if (payload == "[DONE]") return null   // Done is synthesized, not inferred from sentinel
        // A payload that is not valid JSON is skipped without an event.
        val obj = try {
            JSONObject(payload)
        } catch (_: Throwable) {
            return null
        }

        // Usage may arrive with or without choices. Cache it so Done(usage)
        // reflects the real values.
        obj.optJSONObject("usage")?.let { lastUsage = parseUsage(it) }

        val choices = obj.optJSONArray("choices") ?: return null
        // Only the first choice is read; an empty array yields nothing.
        val choice = choices.optJSONObject(0) ?: return null
        val delta = choice.optJSONObject("delta") ?: JSONObject()

        val channel = delta.opt("channel") as? String
        val reasoningPresent = delta.opt("reasoning") is String

        // Anything on the analysis channel is reasoning and dropped. Beside a
        // `delta.reasoning` string, a non-empty `delta.content` still passes
        // through as content.
        if (channel == "analysis" || reasoningPresent) {
            val thinking = delta.opt("content") as? String
            // A delta with reasoning "x" and content "Hi" yields Content("Hi"); on the analysis
            // channel, the same content is dropped.
            return if (!thinking.isNullOrEmpty() && channel != "analysis") {
                EnhancementEvent.Content(thinking)
            } else {
                null
            }
        }

        val content = delta.opt("content") as? String
        return if (!content.isNullOrEmpty()) EnhancementEvent.Content(content) else null
    }

    companion object {
        /**
         * Missing fields default to 0, including a missing details object.
         */
        fun parseUsage(dict: JSONObject): EnhancementUsage {
            val prompt = dict.optInt("prompt_tokens", 0)
            val completion = dict.optInt("completion_tokens", 0)
            val details = dict.optJSONObject("completion_tokens_details")
            val reasoning = details?.optInt("reasoning_tokens", 0) ?: 0
            return EnhancementUsage(prompt, completion, reasoning)
        }
    }
}
