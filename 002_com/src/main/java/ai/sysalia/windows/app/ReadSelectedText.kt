package ai.sysalia.windows.app

import ai.sysalia.windows.platform.UiaTextReader

// A UIA/COM failure must not tear down the call path, so any throwable
// degrades to "no selection".
internal fun readSelectedText(reader: UiaTextReader, hwnd: Long): String? =
    runCatching { reader.selectedTextInWindow(hwnd) }.getOrNull()
