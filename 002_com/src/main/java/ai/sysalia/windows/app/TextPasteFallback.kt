/*
 * Delivers a transform result to its original window or else to the clipboard; the guard lambda
 * compares window handles, so a focus change cancels the paste.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.platform.WindowsTextInserter
import ai.sysalia.windows.ui.TransformPreview
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Paste one transform result back into the app that was focused when the transform
 * started. The guard re-checks the focus at paste time through
 * [SelectionReader.currentForeground]. If the paste does not happen, the result goes to
 * the clipboard with a notification. The preview is closed either way.
 */
internal suspend fun pasteWithFallback(inserter: WindowsTextInserter, text: String, selectionReader: SelectionReader, trayController: TrayController, p: TransformPreview, transformPreview: MutableStateFlow<TransformPreview?>) {
    val pasted = inserter.insertGuarded(text) {
        selectionReader.currentForeground() == p.foregroundHwnd
    }
    // A false result from the guarded insert, such as after focus moved, still leaves the text
    // reachable through the clipboard.
    if (!pasted) {
        selectionReader.setClipboardText(text)
        // The action's doneLabel tells the user which result was copied.
        trayController.notify("Sysalia", "${p.action.doneLabel} — press Ctrl+V to paste")
    }
    transformPreview.value = null
}
