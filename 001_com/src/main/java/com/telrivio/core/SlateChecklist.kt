package com.telrivio.core

object SlateChecklist {
    private fun trimSpaces(s: String): String =
        s.trim { it == ' ' || it == '\t' }

    fun toggle(text: String, line: Int): String {
        val lines = text.split("\n").toMutableList()
        // An out-of-range line index leaves the text unchanged.
        if (line !in lines.indices) return text
        val original = lines[line]
        // Only space indentation is kept; a tab-indented line matches no prefix and is left as is.
        val indent = original.takeWhile { it == ' ' }
        val body = original.substring(indent.length)
        lines[line] = when {
            body.startsWith("- [ ] ") -> indent + "- [x] " + body.substring(6)
            body.startsWith("- [x] ") || body.startsWith("- [X] ") ->
                    indent + "- [ ] " + body.substring(6)
            else -> return text
        }
        return lines.joinToString("\n")
    }

    fun makeChecklist(text: String): String =
        text.split("\n").mapNotNull { line ->
            val t = trimSpaces(line)
            // Blank lines are dropped, not turned into empty items.
            if (t.isEmpty()) return@mapNotNull null

            val lead = line.trimStart { it == ' ' || it == '\t' }
            if (lead.startsWith("- [ ] ") || lead.startsWith("- [x] ") || lead.startsWith("- [X] ")) {
                return@mapNotNull line
            }

            if (t.startsWith("#")) {
                return@mapNotNull line
            }

            // Keep ruler/separator lines untouched.
            if (t.length >= 3) {
                val first = t[0]
                if (first == '-' || first == '*' || first == '_') {
                    // e.g. "---" or "***" stay rulers instead of becoming items.
                    if (t.all { it == first }) {
                        return@mapNotNull line
                    }
                }
            }

            val withoutBullet = when {
                t.startsWith("- ") || t.startsWith("* ") -> t.substring(2)
                else -> {
                    val numberMatch = t.takeWhile { it.isDigit() }
                    // e.g. "12. milk" becomes "- [ ] milk", while "12.milk" keeps its number as
                    // text.
                    if (numberMatch.isNotEmpty() && t.substring(numberMatch.length).startsWith(". ")) {
                        t.substring(numberMatch.length + 2)
                    } else {
                        t
                    }
                }
            }
            "- [ ] " + trimSpaces(withoutBullet)
        }.joinToString("\n")
}
