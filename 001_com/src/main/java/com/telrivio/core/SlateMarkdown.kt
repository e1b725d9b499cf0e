package com.telrivio.core

/**
 * Classifies each line of a Markdown text into a block of the supported subset.
 */
object SlateMarkdown {

    /**
     * Lines are cut only at "\n", so a trailing "\r" stays in the text, and a final newline yields
     * a last Blank.
     */
    fun parse(text: String): List<SlateMarkdownBlock> =
        text.split("\n").map { classify(it) }

    private fun trimSpaces(s: String): String = s.trim { it == ' ' || it == '\t' }

    private fun classify(line: String): SlateMarkdownBlock {
        val trimmed = trimSpaces(line)

        if (trimmed.isEmpty()) return SlateMarkdownBlock.Blank

        // Divider: a line of 3+ identical -, * or _ characters (nothing else on the line).
        if (trimmed.length >= 3) {
            val first = trimmed[0]
            if (first == '-' || first == '*' || first == '_') {
                // Spaced runs like "- - -" are not dividers; they fall through to Bullet.
                if (trimmed.all { it == first }) return SlateMarkdownBlock.Divider
            }
        }

        // Heading: 1–3 leading #, then a space, then text.
        if (trimmed.startsWith("#")) {
            val hashes = trimmed.takeWhile { it == '#' }.length
            val rest = trimmed.substring(hashes)
            // More than three hashes, or no space after them, leaves the line a Paragraph with its
            // hashes kept.
            return if (hashes in 1..3 && rest.startsWith(" ")) {
                SlateMarkdownBlock.Heading(hashes, trimSpaces(rest))
            } else {
                SlateMarkdownBlock.Paragraph(trimmed)
            }
        }

        // Nesting level: leading spaces in pairs.
        val indent = line.takeWhile { it == ' ' }.length / 2

        // Checkbox, before the bare-bullet case so "- [ ] x" is not read as a bullet. Matched on
        // the line with only its indent removed, so an empty item "- [ ] " keeps its marker.
        val lead = line.trimStart { it == ' ' || it == '\t' }
        for ((marker, checked) in listOf("- [ ] " to false, "- [x] " to true, "- [X] " to true)) {
            if (lead.startsWith(marker)) {
                return SlateMarkdownBlock.Checkbox(checked, trimSpaces(lead.substring(marker.length)))
            }
        }

        if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
            return SlateMarkdownBlock.Bullet(trimSpaces(trimmed.substring(2)), indent)
        }

        // Ordered: one or more digits, ".", space. The marker is preserved as typed.
        val digits = trimmed.takeWhile { it.isDigit() }
        // The digits stay a string, so "007" is kept as typed.
        if (digits.isNotEmpty() && trimmed.substring(digits.length).startsWith(". ")) {
            val text = trimSpaces(trimmed.substring(digits.length + 2))
            return SlateMarkdownBlock.Ordered(digits, text, indent)
        }

        return SlateMarkdownBlock.Paragraph(trimmed)
    }
}
