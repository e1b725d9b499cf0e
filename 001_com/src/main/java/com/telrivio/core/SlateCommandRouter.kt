package com.telrivio.core

object SlateCommandRouter {
    fun route(transcript: String, titles: List<String>): SlateDictationAction =
        when (val cmd = SlateCommand.parse(transcript)) {
            // The original transcript is passed along untrimmed.
            null -> SlateDictationAction.AppendToTarget(transcript)
            is SlateCommand.NewNote -> SlateDictationAction.CreateNote(cmd.body)
            SlateCommand.MakeChecklist -> SlateDictationAction.ChecklistOnTarget
            is SlateCommand.AppendTo -> {
                val i = SlateNoteMatch.bestMatch(cmd.name, titles)
                if (i != null) {
                    SlateDictationAction.AppendToNote(i, cmd.body)
                } else {
                    // No title matched, so the body becomes a new note and the spoken name is
                    // dropped.
                    SlateDictationAction.CreateNote(cmd.body)
                }
            }
        }
}
