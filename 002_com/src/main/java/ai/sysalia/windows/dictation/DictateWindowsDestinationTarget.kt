/*
 * The destination a dictation take starts in when the host supplies no reader of its own: the
 * foreground window and its focused field, read through the platform destination reader.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.platform.UiaTextReader
import ai.sysalia.windows.platform.WindowsDestinationReader
import com.telrivio.core.DestinationContext

internal object DictateWindowsDestinationTarget {
    private val reader by lazy { WindowsDestinationReader(UiaTextReader().reader) }

    /** The foreground destination at this moment; null when it cannot be read. */
    fun captureContext(): DestinationContext? = runCatching { reader.read() }.getOrNull()
}
