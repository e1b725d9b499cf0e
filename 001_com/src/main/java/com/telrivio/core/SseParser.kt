package com.telrivio.core

import org.json.JSONObject

/**
 * Parser SSE de streaming para respostas de chat completions.
 *
 * Alimentado por bytes crus, produz `EnhancementEvent`s (`Content`/`Done`).
 * Trata linha SSE particionada entre chunks e raciocínio do modelo, que chega
 * com `channel:"analysis"` ou um campo `reasoning` no objeto `delta`; conteúdo
 * no canal `analysis` NÃO conta como texto de saída.
 *
 * Não-thread-safe: mantém estado mutável (buffer e último `usage`).
 */
class SseParser {
    private val buffer = StringBuilder()
    private var lastUsage: EnhancementUsage? = null
    private var pendingBytes = ByteArray(0)

    fun consume(data: ByteArray): List<EnhancementEvent> {
        // Bytes after the last newline stay undecoded until a later chunk completes the line, so
        // a character split across chunks is decoded whole.
        val bytes = pendingBytes + data
        val end = bytes.lastIndexOf('\n'.code.toByte()) + 1
        buffer.append(String(bytes, 0, end, Charsets.UTF_8))
        pendingBytes = bytes.copyOfRange(end, bytes.size)
        return drainCompleteLines(flushTrailing = false)
    }

    fun finish(): List<EnhancementEvent> {
        buffer.append(String(pendingBytes, Charsets.UTF_8))
        pendingBytes = ByteArray(0)
        val events = drainCompleteLines(flushTrailing = true).toMutableList()
        // `Done` is always the last event, with zero counts when no usage arrived.
        events += EnhancementEvent.Done(lastUsage ?: EnhancementUsage(0, 0, 0))
        return events
    }

    private fun drainCompleteLines(flushTrailing: Boolean): List<EnhancementEvent> {
        val events = mutableListOf<EnhancementEvent>()
        while (true) {
            val newlineIndex = buffer.indexOf("\n")
            if (newlineIndex < 0) break
            val line = buffer.substring(0, newlineIndex)
            buffer.delete(0, newlineIndex + 1)
            parseLine(line)?.let { events += it }
        }
        // A final line without a newline is parsed only here, at `finish()`.
        if (flushTrailing && buffer.isNotEmpty()) {
            parseLine(buffer.toString())?.let { events += it }
            buffer.setLength(0)
        }
        return events
    }

    private fun parseLine(rawLine: String): EnhancementEvent? {
        // Trimming also strips the `\r` left by CRLF line endings.
        val line = rawLine.trim()
        if (!line.startsWith("data:")) return null
        val payload = line.removePrefix("data:").trim()
        // `[DONE]` emits nothing; `Done` comes only from `finish()`.
        if (payload == "[DONE]") return null

        val json = try {
            JSONObject(payload)
        } catch (e: Throwable) {
            return null // payload JSON inválido é tolerado, ignorado
        }

        val usage = json.optJSONObject("usage")
        if (usage != null) {
            // Usage is recorded before the `choices` check because it can arrive in a chunk
            // without choices; the last one seen wins.
            lastUsage = parseUsage(usage)
        }

        val choices = json.optJSONArray("choices") ?: return null
        val choice = choices.optJSONObject(0) ?: return null
        val delta = choice.optJSONObject("delta") ?: JSONObject()
        val channel = delta.opt("channel") as? String
        val isReasoning = channel == "analysis" || delta.opt("reasoning") is String
        if (isReasoning) {
            val content = delta.opt("content") as? String
            // A delta with a `reasoning` field still yields its `content` as output, unless the
            // channel is `analysis`, where content is always dropped.
            return if (!content.isNullOrEmpty() && channel != "analysis") {
                EnhancementEvent.Content(content)
            } else {
                null
            }
        }
        val content = delta.opt("content") as? String
        return content?.takeIf { it.isNotEmpty() }?.let { EnhancementEvent.Content(it) }
    }

    companion object {
        fun parseUsage(dict: JSONObject): EnhancementUsage {
            val prompt = dict.optInt("prompt_tokens", 0)
            val completion = dict.optInt("completion_tokens", 0)
            val details = dict.optJSONObject("completion_tokens_details")
            val reasoning = details?.optInt("reasoning_tokens", 0) ?: 0
            return EnhancementUsage(prompt, completion, reasoning)
        }
    }
}
