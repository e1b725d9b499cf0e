package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Win32 implementation of [GlobalHotkeys] using JNA against `user32.dll`.
 *
 * A single message loop thread owns every `RegisterHotKey` / `UnregisterHotKey`
 * call — Windows scopes hotkey registration to the calling thread, and
 * `WM_HOTKEY` messages are thread-targeted (`HWND = null`). [reregister] posts
 * [WM_APP_REREGISTER] to that thread; the runner applies the diff via
 * [HotkeyDiff]. [close] posts [WM_QUIT] and joins the thread.
 */
@StabilityInferred(parameters = 0)
class WindowsHotkeys(
    private val onConflict: (id: Int, chord: KeyChord) -> Unit = { id, chord ->
        System.err.println("hotkey already in use, not bound: id=$id ${chord.display()}")
    },
) : GlobalHotkeys {

    private data class Binding(val id: Int, val chord: KeyChord, val callback: () -> Unit)

    private val bindings = mutableListOf<Binding>()
    private val callbacks = ConcurrentHashMap<Int, () -> Unit>()

    /** id → chord currently registered. Read/written ONLY on the loop thread. */
    private val registeredChords = mutableMapOf<Int, KeyChord>()

    private val pendingLock = Any()
    // The latest request wins: a newer reregister() replaces one the loop hasn't applied yet.
    private var pendingChords: Map<Int, KeyChord>? = null

    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var loopThreadId: Int = 0
    private val loopReady = CountDownLatch(1)

    override fun register(id: Int, chord: KeyChord, onFired: () -> Unit) {
        // The loop reads bindings once at startup, so later additions would never be registered.
        check(thread == null) { "register all hotkeys before start()" }
        bindings += Binding(id, chord, onFired)
    }

    override fun start() {
        if (thread != null) return
        running = true
        // The thread is a daemon so a missed close() doesn't keep the JVM alive.
        val t = Thread({ runLoop() }, "sysalia-hotkeys")
        t.isDaemon = true
        t.start()
        thread = t
    }

    override fun reregister(desired: Map<Int, KeyChord>) {
        synchronized(pendingLock) { pendingChords = desired.toMap() }
        val tid = loopThreadId
        if (tid != 0) {
            // Wake the loop thread so it applies the pending chords.
            User32Ext.INSTANCE.PostThreadMessage(
                tid, WM_APP_REREGISTER, WinDef.WPARAM(0L), WinDef.LPARAM(0L),
            )
        }
    }

    private fun runLoop() {
        val user32 = User32Ext.INSTANCE
        // This is set before countDown so close() sees the id once the latch opens.
        loopThreadId = Kernel32.INSTANCE.GetCurrentThreadId()
        loopReady.countDown()

        for (b in bindings) {
            callbacks[b.id] = b.callback
            registerOne(user32, b.id, b.chord)
        }
        // Apply any rereg request that landed before we got here.
        applyReregister(user32)

        val msg = WinUser.MSG()
        while (running) {
            // GetMessage returns 0 for WM_QUIT and -1 on error, and both end the loop. A null HWND
            // also receives the thread-targeted WM_HOTKEY messages.
            val result = user32.GetMessage(msg, null, 0, 0)
            if (result <= 0) break
            when (msg.message) {
                WM_HOTKEY -> {
                    val id = msg.wParam.toInt()
                    Log.i("hotkey", "fired id=$id")
                    // Callbacks run on the loop thread, so a slow one delays later hotkeys and
                    // reregistration.
                    callbacks[id]?.invoke()
                }
                WM_APP_REREGISTER -> applyReregister(user32)
            }
            user32.TranslateMessage(msg)
            user32.DispatchMessage(msg)
        }

        // Teardown: unregister every id we registered, on this thread.
        for (id in registeredChords.keys) user32.UnregisterHotKey(null, id)
    }

    private fun applyReregister(user32: User32Ext) {
        val desired = synchronized(pendingLock) {
            val p = pendingChords
            pendingChords = null
            p
        } ?: return
        for (id in HotkeyDiff.changedIds(registeredChords, desired)) {
            val chord = desired[id] ?: continue // not in desired → left as is
            // Unregister first so the old chord isn't left bound under this id. If the new chord
            // conflicts, the id ends up with nothing registered.
            user32.UnregisterHotKey(null, id)
            registeredChords.remove(id)
            registerOne(user32, id, chord)
        }
    }

    private fun registerOne(user32: User32Ext, id: Int, chord: KeyChord) {
        val ok = user32.RegisterHotKey(
            null, id, chord.win32Modifiers(), chord.virtualKey(),
        )
        if (ok) {
            registeredChords[id] = chord
            Log.i("hotkey", "registered id=$id ${chord.display()}")
        } else {
            Log.w("hotkey", "CONFLICT — '${chord.display()}' is already in use (id=$id)")
            onConflict(id, chord)
        }
    }

    override fun close() {
        // Clearing running alone doesn't wake a blocked GetMessage, but the posted WM_QUIT does.
        running = false
        if (thread != null) {
            // This is a bounded wait for loopThreadId so WM_QUIT has a target. If the id never
            // arrives, no quit is posted and join gives up after 1 s.
            loopReady.await(LOOP_READY_WAIT_MS, TimeUnit.MILLISECONDS)
        }
        val tid = loopThreadId
        if (tid != 0) {
            User32Ext.INSTANCE.PostThreadMessage(tid, WM_QUIT, WinDef.WPARAM(0L), WinDef.LPARAM(0L))
        }
        thread?.join(LOOP_READY_WAIT_MS)
        thread = null
    }

    private companion object {
        const val WM_HOTKEY = 0x0312
        const val WM_QUIT = 0x0012
        /**
         * This is WM_APP, the first message value reserved for application-private use.
         */
        const val WM_APP_REREGISTER = 0x8000
        const val LOOP_READY_WAIT_MS = 1000L
    }

    /** The user32 functions the hotkey message loop needs. */
    private interface User32Ext : StdCallLibrary {
        fun RegisterHotKey(hWnd: com.sun.jna.platform.win32.WinDef.HWND?, id: Int, fsModifiers: Int, vk: Int): Boolean
        fun UnregisterHotKey(hWnd: com.sun.jna.platform.win32.WinDef.HWND?, id: Int): Boolean
        fun GetMessage(
            lpMsg: WinUser.MSG,
            hWnd: com.sun.jna.platform.win32.WinDef.HWND?,
            wMsgFilterMin: Int,
            wMsgFilterMax: Int,
        ): Int
        fun TranslateMessage(lpMsg: WinUser.MSG): Boolean
        fun DispatchMessage(lpMsg: WinUser.MSG): WinDef.LRESULT
        fun PostThreadMessage(
            idThread: Int,
            msg: Int,
            wParam: com.sun.jna.platform.win32.WinDef.WPARAM,
            lParam: com.sun.jna.platform.win32.WinDef.LPARAM,
        ): Boolean

        companion object {
            val INSTANCE: User32Ext = Native.load("user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}
