package com.telrivio.core

object AccountIdentity {

    fun normalizedName(raw: String): String =
        raw.split(' ', '\t', '\n', '\r')
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    fun dictionaryTerms(forName: String): List<String> {
        val normalized = normalizedName(forName)
        if (normalized.isEmpty()) return emptyList()
        // Single-letter tokens are dropped, so "J Smith" yields only "Smith".
        val tokens = normalized.split(' ').filter { it.length >= 2 }
        val out = mutableListOf<String>()
        val seen = HashSet<String>()
        for (token in tokens) {
            val key = token.lowercase()
            // Duplicates are matched without case, and the first spelling is kept.
            if (seen.add(key)) out += token
        }
        // The full name is added only when two or more tokens remain. For example, "Ada Lovelace"
        // gives Ada, Lovelace and Ada Lovelace.
        if (tokens.size > 1) {
            val full = normalized.lowercase()
            if (seen.add(full)) out += normalized
        }
        return out
    }

    fun memoryNameLine(forName: String): String = "Name: ${normalizedName(forName)}"

    fun seedName(raw: String, into: String): String {
        val normalized = normalizedName(raw)
        if (normalized.isEmpty()) return into
        val line = memoryNameLine(normalized)
        val lines = into.split("\n").toMutableList()
        val index = lines.indexOfFirst { it.trim().lowercase().startsWith("name:") }
        if (index >= 0) {
            lines[index] = line
            return lines.joinToString("\n")
        }
        val body = into.trim()
        return if (body.isEmpty()) line else "$line\n$body"
    }
}
