/*
 * Adds the selected text to the dictionary and stops with a tray notice when normalization rejects
 * it or the term already exists.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.DictionaryTermGate
import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionarySync

/** Reads the current text selection and adds it as a dictionary term,
 *  telling the user through a tray notification what happened. */
internal suspend fun addSelectionToDictionary(
    selectionReader: SelectionReader,
    trayController: TrayController,
    dictionaryEdits: DictionaryEdits,
    dictionarySync: DictionarySync,
) {
    val selected = selectionReader.readSelection()?.text
    // A missing selection reaches normalize as null, and a null result ends with a prompt to
    // select a word or phrase.
    val term = DictionaryTermGate.normalize(selected)
    if (term == null) {
        trayController.notify("Sysalia", "Select a word or short phrase to add")
        return
    }
    if (dictionaryEdits.containsTerm(term)) {
        trayController.notify("Sysalia", "“$term” is already in your dictionary")
        return
    }
    // A sync push is requested only when addTerm returns non-null, but the success notice is shown
    // either way.
    if (dictionaryEdits.addTerm(term) != null) dictionarySync.pushSoon()
    trayController.notify("Sysalia", "Added “$term” to your dictionary")
}
