package com.telrivio.core

sealed class SlateCommand {
    data class NewNote(val body: String) : SlateCommand()
    data class AppendTo(val name: String, val body: String) : SlateCommand()
    object MakeChecklist : SlateCommand()

    companion object {
        private val newNoteTriggers = listOf(
            "start a new note",
            "create a new note",
            "make a new note",
            "add a new note",
            "new slate note",
            "start a note",
            "create a note",
            "new note",
        )

        private val appendTriggers = listOf(
            "append this to",
            "add this to",
            "append to",
            "add to",
        )

        private val checklistPhrases = listOf(
            "make this a checklist",
            "make this a check list",
            "turn this into a checklist",
            "convert this to a checklist",
            "make these a checklist",
            "make this a to-do list",
            "make this a todo list",
            "make this a to do list",
        )

        /**
         * Delimiters are tried in list order, not by position in the text. For example, "add to
         * groceries, milk: two" gives name "groceries, milk" and body "two".
         */
        private val appendDelimiters = listOf(
            ":",
            " - ",
            " — ",
            ",",
            " saying ",
            " that says ",
            " with ",
        )

        /**
         * Only the first matching connector is stripped, and only once.
         */
        private val newNoteConnectors = listOf(
            "about ",
            "titled ",
            "called ",
            "regarding ",
            "for ",
            "on ",
        )

        /**
         * Trims spaces and tabs only, unlike trim(), which removes all whitespace.
         */
        private fun trimSpaces(text: String): String =
            text.trim { it == ' ' || it == '\t' }

        fun parse(transcript: String): SlateCommand? {
            val t = transcript.trim()
            if (t.isEmpty()) return null
            val lower = t.lowercase()
            val bare = when {
                // One trailing period is ignored, but a checklist phrase must otherwise match
                // exactly.
                lower.endsWith(".") -> trimSpaces(lower.dropLast(1))
                else -> lower
            }
            if (bare in checklistPhrases) return MakeChecklist

            for (trigger in appendTriggers) {
                // Only the first matching append trigger is tried. If no delimiter yields both a
                // name and a body, parsing moves on to the new-note triggers.
                if (!hasCommandPrefix(lower, trigger)) continue
                // Cuts from t rather than lower so the name and body keep the user's casing.
                val remainder = trimSpaces(t.substring(trigger.length))
                val remLower = remainder.lowercase()
                run search@{
                    for (delim in appendDelimiters) {
                        val idx = remLower.indexOf(delim)
                        if (idx >= 0) {
                            val name = trimSpaces(remainder.substring(0, idx))
                            val body = trimSpaces(remainder.substring(idx + delim.length))
                            if (name.isNotEmpty() && body.isNotEmpty()) {
                                return AppendTo(name, body)
                            }
                        }
                    }
                }
                break
            }

            for (trigger in newNoteTriggers) {
                if (hasCommandPrefix(lower, trigger)) {
                    var remainder = trimSpaces(t.substring(trigger.length))
                    val remLower = remainder.lowercase()
                    for (connector in newNoteConnectors) {
                        if (remLower.startsWith(connector)) {
                            remainder = trimSpaces(remainder.substring(connector.length))
                            break
                        }
                    }
                    // Drops one leading punctuation mark. For example, "new note: buy milk" gives
                    // "buy milk". A bare "new note" gives an empty body.
                    if (remainder.isNotEmpty() && remainder[0] in ":-—,.") {
                        remainder = trimSpaces(remainder.substring(1))
                    }
                    return NewNote(remainder)
                }
            }
            return null
        }

        /**
         * The trigger must end the text or be followed by a separator, so "new notes" does not
         * match "new note".
         */
        private fun hasCommandPrefix(lower: String, trigger: String): Boolean {
            if (!lower.startsWith(trigger)) return false
            val next = lower.getOrNull(trigger.length)
            return next == null || next == ' ' || next == ':' || next == '-' || next == '—' || next == ',' || next == '.'
        }
    }
}
