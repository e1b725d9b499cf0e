package com.telrivio.core

/**
 * Caret clamping for markdown list/heading lines: keeps the caret on the
 * content side of a line's leading marker.
 */
object SlateCaret {
    /**
     * Length of the leading marker (checklist / bullet / numbered / heading) on
     * [line], or 0 when the line carries none.
     */
    fun markerPrefixLength(line: String): Int {
        val hasMarker = SlateFormatting.hasMarker(line, SlateFormatting.Block.CHECKLIST) ||
            SlateFormatting.hasMarker(line, SlateFormatting.Block.BULLET) ||
            SlateFormatting.hasMarker(line, SlateFormatting.Block.NUMBERED) ||
            SlateFormatting.hasMarker(line, SlateFormatting.Block.HEADING)
        if (!hasMarker) return 0
        val (_, content) = SlateFormatting.stripMarker(line)
        return line.length - content.length
    }

    /**
     * Clamp [proposed] caret position to the content side of a line-start marker.
     *
     * [previous] is the caret before the move. Moving left by one into the
     * marker jumps to the end of the previous line; otherwise the caret lands
     * just after the marker.
     */
    fun clamp(text: String, proposed: Int, previous: Int? = null): Int {
        // Out-of-range proposals are first pulled into 0..text.length.
        var pos = proposed.coerceIn(0, text.length)
        // The line that starts at or before [pos].
        var lineStart = pos
        while (lineStart > 0 && text[lineStart - 1] != '\n') lineStart--
        var lineEnd = pos
        while (lineEnd < text.length && text[lineEnd] != '\n') lineEnd++
        val line = text.substring(lineStart, lineEnd)
        val marker = markerPrefixLength(line)
        // Unmarked lines, or a caret already at or past the marker end, need no change.
        if (marker == 0 || pos >= lineStart + marker) return pos
        // A single step left into the marker lands here; the first line has no previous line to
        // jump to.
        if (previous != null && previous == pos + 1 && lineStart > 0) {
            // lineStart - 1 is the newline, i.e. the end of the previous line.
            return lineStart - 1
        }
        return lineStart + marker
    }
}
