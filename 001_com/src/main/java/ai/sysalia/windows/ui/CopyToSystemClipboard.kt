package ai.sysalia.windows.ui

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Puts [text] on the system clipboard; a clipboard that is busy or missing is ignored. */
internal fun copyToSystemClipboard(text: String) {
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}
