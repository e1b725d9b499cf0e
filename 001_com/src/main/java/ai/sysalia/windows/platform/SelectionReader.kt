package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the user's currently selected text by synthesizing Ctrl+C and reading
 * the clipboard delta, then restoring the user's previous clipboard.
 *
 * **Invariants honoured:**
 *  - Reads only the current selection; does NOT rewrite it in place.
 *  - Restores the previous clipboard payload as a best effort so the user's
 *    own copy/paste history survives the tool's round-trip.
 */
class SelectionReader {

    /**
     * Created on first read only, so constructing the reader never builds a Robot.
     */
    private val robot: Robot by lazy { Robot() }

    data class SelectionResult(val text: String, val foregroundHwnd: Long?)

    /**
     * Snapshot the current foreground window, synthesise Ctrl+C, read the new
     * clipboard text, then restore the previous clipboard. Returns null if the
     * selection is empty or the clipboard could not be read.
     *
     * Runs on [Dispatchers.IO] since Robot.delay and clipboard access block.
     */
    suspend fun readSelection(): SelectionResult? = withContext(Dispatchers.IO) {
        val r = robot
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        /**
         * Taken before Ctrl+C so it names the window the selection came from.
         */
        val foregroundHwnd = currentForegroundHwnd()

        // Snapshot whatever was on the clipboard before we touch it,
        // so it can be restored best-effort below.
        val previous = ClipboardSnapshot.capture(clipboard)

        // Synthesise Ctrl+C to copy whatever's currently selected.
        //
        // Windows gives us `GetClipboardSequenceNumber` (bumps once per
        // clipboard write) — we snapshot it before Ctrl+C, then poll after
        // the chord until the number advances or we hit the timeout. Worst
        // case stays bounded at [COPY_POLL_MAX_MS].
        val seqBefore = clipboardSequenceNumber()
        /**
         * Ctrl goes down before C and comes up after it, so the target sees one chord and Ctrl is
         * never left held.
         */
        r.keyPress(KeyEvent.VK_CONTROL)
        r.keyPress(KeyEvent.VK_C)
        r.keyRelease(KeyEvent.VK_C)
        r.keyRelease(KeyEvent.VK_CONTROL)

        /**
         * Zero means the sequence API failed. Polls every 20 ms for at most 320 ms, so at most 16
         * checks. If no write is seen, the read is skipped and the result is null.
         */
        val copyLanded: Boolean = if (seqBefore != 0L) {
            var waited = 0
            var landed = false
            while (waited < COPY_POLL_MAX_MS) {
                r.delay(COPY_POLL_STEP_MS)
                waited += COPY_POLL_STEP_MS
                if (clipboardSequenceNumber() != seqBefore) {
                    landed = true
                    break
                }
            }
            landed
        } else {
            // Sequence-number API unavailable; fall back to a fixed sleep.
            r.delay(COPY_POLL_STEP_MS)
            // Without a sequence number the copy is assumed to have landed after one step, so the
            // clipboard is read anyway.
            true
        }
        val copied = if (copyLanded) readClipboardText(clipboard) else null

        // Restore the previous clipboard best-effort.
        if (previous != null) {
            // Runs whether or not the copy landed; failures are swallowed.
            runCatching { clipboard.setContents(previous, null) }
        } else {
            // Nothing to restore — at least clear ours.
            runCatching { clipboard.setContents(StringSelection(""), null) }
        }

        /**
         * A whitespace-only selection counts as empty; the returned text is trimmed.
         */
        return@withContext if (copied.isNullOrBlank()) null else SelectionResult(copied.trim(), foregroundHwnd)
    }

    private fun readClipboardText(clipboard: Clipboard): String? {
        return runCatching {
            // runCatching is inline, so these `return null`s leave readClipboardText itself. A
            // busy or unreadable clipboard also yields null.
            val contents = clipboard.getContents(null) ?: return null
            if (!contents.isDataFlavorSupported(DataFlavor.stringFlavor)) return null
            contents.getTransferData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
    }

    fun currentForeground(): Long? = currentForegroundHwnd()

    /**
     * Raw handle value as a Long. Null when there is no foreground window or the native call
     * throws.
     */
    private fun currentForegroundHwnd(): Long? = runCatching {
        User32Sel.INSTANCE.GetForegroundWindow()?.let { Pointer.nativeValue(it.pointer) }
    }.getOrNull()

    /**
     * Current process-wide clipboard sequence number (bumps once per
     * write). Returns 0 if the API can't be invoked — the caller treats
     * 0 as "unknown, fall back to fixed sleep".
     */
    private fun clipboardSequenceNumber(): Long = runCatching {
        // The DWORD arrives as a signed Int. Masking keeps it positive, e.g. -1 becomes
        // 4294967295, so only a failed call maps to 0.
        User32Sel.INSTANCE.GetClipboardSequenceNumber().toLong() and 0xFFFF_FFFFL
    }.getOrDefault(0L)

    /** Replaces the clipboard contents with [text], best effort. */
    fun setClipboardText(text: String) {
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }
    }

    private companion object {
        /** Per-poll sleep after synthesising Ctrl+C. */
        const val COPY_POLL_STEP_MS = 20

        /** Hard upper bound on the copy wait. Beyond this we treat the
         *  copy as failed (empty selection or non-copyable surface) and
         *  return null. */
        const val COPY_POLL_MAX_MS = 320
    }

    // Narrow JNA wrapper around user32: GetForegroundWindow (snapshot the
    // foreground window) and GetClipboardSequenceNumber (detects when the
    // copy has landed).
    private interface User32Sel : StdCallLibrary {
        fun GetForegroundWindow(): WinDef.HWND?
        fun GetClipboardSequenceNumber(): Int
        companion object {
            /**
             * Loaded on first use. Where user32 is absent this throws, and every caller's
             * runCatching turns that into its fallback.
             */
            val INSTANCE: User32Sel =
                Native.load("user32", User32Sel::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}
