package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.DictionaryTermGate
import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionarySync

class AddSelectionToDictionaryJob(
    private val selectionReader: SelectionReader,
    private val trayController: TrayController,
    private val dictionaryEdits: DictionaryEdits,
    private val dictionarySync: DictionarySync,
) {
    suspend fun run() {
        // normalize returns null for a missing or unusable selection, which the first branch
        // reports.
        val term = DictionaryTermGate.normalize(selectionReader.readSelection()?.text)
        when {
            term == null ->
                trayController.notify("Sysalia", "Select a word or short phrase to add")
            dictionaryEdits.containsTerm(term) ->
                trayController.notify("Sysalia", "“$term” is already in your dictionary")
            else -> {
                // The sync push happens only when addTerm returns non-null, but the confirmation
                // is shown either way.
                if (dictionaryEdits.addTerm(term) != null) dictionarySync.pushSoon()
                trayController.notify("Sysalia", "Added “$term” to your dictionary")
            }
        }
    }
}
