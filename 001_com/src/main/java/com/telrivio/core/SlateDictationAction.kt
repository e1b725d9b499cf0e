package com.telrivio.core

// Where a finished dictation is headed: a new note, an append to an existing or
// the current note, or a checklist item on the current note.
sealed class SlateDictationAction {
    /** New note whose text IS the transcript. */
    data class CreateNote(val text: String) : SlateDictationAction()
    /** Transcript appended to an existing note. */
    data class AppendToNote(val index: Int, val text: String) : SlateDictationAction()
    /** Transcript appended to the current note. */
    data class AppendToTarget(val text: String) : SlateDictationAction()
    /** Transcript added as a checklist item on the current note. */
    object ChecklistOnTarget : SlateDictationAction()
}
