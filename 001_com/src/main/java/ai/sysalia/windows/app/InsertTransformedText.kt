package ai.sysalia.windows.app

import ai.sysalia.windows.platform.SelectionReader
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.platform.WindowStyles
import ai.sysalia.windows.platform.WindowsTextInserter
import ai.sysalia.windows.ui.TransformPreview
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun insertTransformedText(
    inserter: WindowsTextInserter,
    text: String,
    selectionReader: SelectionReader,
    trayController: TrayController,
    preview: TransformPreview,
    transformPreview: MutableStateFlow<TransformPreview?>,
) {
    // The preview window took the foreground when it opened or was clicked: the window the
    // preview was captured from gets it back, and the insert goes ahead only while that window is
    // still in front.
    preview.foregroundHwnd?.let(WindowStyles::setForegroundHwnd)
    val inserted = inserter.insertGuarded(text) {
        val active = selectionReader.currentForeground() == preview.foregroundHwnd
        active
    }
    // Falls back to the clipboard plus a notification so the text is not lost.
    if (!inserted) {
        selectionReader.setClipboardText(text)
        trayController.notify("Sysalia", "${preview.action.doneLabel} — press Ctrl+V to paste")
    }
    // The preview is cleared whether or not insertion succeeded.
    transformPreview.value = null
}
