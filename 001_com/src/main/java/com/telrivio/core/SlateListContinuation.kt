package com.telrivio.core

/**
 * What the editor should do with an Enter press, given the line it fell on.
 */
object SlateListContinuation {

    fun onEnter(currentLine: String): SlateListContinuationAction {
        val indent = currentLine.takeWhile { it == ' ' }
        val body = currentLine.substring(indent.length)

        // Checked before the bare "- " case, which these markers also start with; a checked item
        // continues as an unchecked one.
        for (marker in listOf("- [ ] ", "- [x] ", "- [X] ")) {
            if (body.startsWith(marker)) {
                val content = body.substring(marker.length)
                return if (content.isEmpty()) SlateListContinuationAction.ClearMarker
                else SlateListContinuationAction.Insert(indent + "- [ ] ")
            }
        }

        if (body.startsWith("- ") || body.startsWith("* ")) {
            val content = body.substring(2)
            return if (content.isEmpty()) SlateListContinuationAction.ClearMarker
            else SlateListContinuationAction.Insert(indent + body.substring(0, 2))
        }

        val digits = body.takeWhile { it.isDigit() }
        if (digits.isNotEmpty()) {
            val rest = body.substring(digits.length)
            if (rest.startsWith(". ")) {
                val content = body.substring(digits.length + 2)
                if (content.isEmpty()) return SlateListContinuationAction.ClearMarker
                // A digit run too long for Int falls back to 1, giving "2. "; "3. a" gives "4. ".
                val n = digits.toIntOrNull() ?: 1
                return SlateListContinuationAction.Insert(indent + "${n + 1}. ")
            }
        }

        return SlateListContinuationAction.None
    }
}
