/*
 * Registers process-wide hotkeys through Win32 RegisterHotKey and keeps every register, unregister
 * and GetMessage call on one daemon message-pump thread. Callers add bindings with register()
 * before start(). start() spawns runLoop, which publishes its thread id, registers each binding,
 * applies any desired map stored early, and then pumps messages. WM_HOTKEY ids are routed to their
 * callbacks. reregister() only stores a snapshot under pendingLock and posts a wake-up message, so
 * the loop thread does the actual work. close() clears running, posts WM_QUIT and joins, and the
 * loop unregisters whatever is still in registeredChords on its way out.
 */
package ai.sysalia.windows.platform

import com.sun.jna.platform.win32.WinUser

/**
 * Process-wide global hotkeys via Win32 `RegisterHotKey`, 即使窗口隐藏也收到 WM_HOTKEY。
 * 故意不装键盘 hook。
 *
 * 必须有一条持续的消息泵线程：所有 register/unregister/GetMessage 都在这条
 * daemon 线程上做（唯一保证—— `RegisterHotKey` 绑的是注册时的调用线程，若从
 * UI 线程注册、用后台线程收 WM_HOTKEY 会静默收不到，而注册本身仍返回成功）。
 * 回调在本线程触发，调用方必须自己包 `invokeLater` / `CoroutineScope.launch`。
 * 注册冲突（别的程序先占上）不会抛错，要显式检查 `RegisterHotKey` 的返回值，
 * 返回 false 就跳过这个 id (构造入参的 [onConflict] 在此回调，默认打印到 stderr) 并接着处理下一个，
 * 而不是让整个消息线程死掉——否则某一个键被占，全部快捷键都一起失效。
 */
class WindowsHotkeys(
    /** 注册失败(被别的程序占走/冲突)的提示回调。默认打印到 stderr；接线时可替换（比如上浮一条通知）。 */
    private val onConflict: (id: Int, chord: ai.sysalia.windows.platform.KeyChord) -> Unit = { id, chord ->
        System.err.println("hotkey already in use, not bound: id=$id ${chord.display()}")
    }
) : GlobalHotkeys {
    // Kept only until the loop starts, when runLoop copies each callback into callbacks and
    // registers the chord.
    private data class Binding(val id: Int, val chord: KeyChord, val callback: () -> Unit)

    // Appended only before start(), which register() enforces, and read on the loop thread;
    // Thread.start gives that read a happens-before edge.
    private val bindings = mutableListOf<Binding>()
    // Maps a hotkey id to its callback. A WM_HOTKEY whose id has no entry is ignored, and ids
    // added only through reregister() never get one.
    private val callbacks = java.util.concurrent.ConcurrentHashMap<Int, () -> Unit>()
    /** 当前真正注册上（RegisterHotKey 返回 true）的 id→chord。两处更新：启动循环里
     *  RegisterHotKey 成功；以及 applyReregister() 里注销旧对、重注成功之后。
     *  冲突(返回 false)的热键不进这张表。 */
    private val registeredChords = mutableMapOf<Int, KeyChord>()
    /** 最新一份期望的 id→chord 表。reregister() 拷贝进来，消息线程在循环里应用，
     *  好让 UnregisterHotKey/RegisterHotKey 只发生在那个、热键注册所绑的线程上。 */
    private val pendingLock = Any()
    // Null means nothing is waiting to be applied. Each reregister() overwrites the previous
    // value, so only the latest snapshot is applied.
    private var pendingChords: Map<Int, KeyChord>? = null
    private var thread: Thread? = null
    // Volatile so the loop sees close()'s write; the loop checks it only after GetMessage returns,
    // which is why close() also posts WM_QUIT.
    @Volatile private var running = false

    /** 消息线程自身的 Win32 线程 id（start() 之后填入）。PostThreadMessage 需要它；
     *  非 0 才说明线程已起来。 */
    @Volatile private var loopThreadId: Int = 0
    /** 消息线程启动后在循环之前发出信号；close() 等它以免在 loopThreadId 填好前读 0。 */
    private val loopReady = java.util.concurrent.CountDownLatch(1)

    override fun register(id: Int, chord: KeyChord, onFired: () -> Unit) {
        // Calling register() after start() throws IllegalStateException instead of silently never
        // binding the chord.
        check(thread == null) { "register all hotkeys before start()" }
        bindings += Binding(id, chord, onFired)
    }

    override fun start() {
        // A second call while the thread exists does nothing.
        if (thread != null) return
        running = true
        thread = Thread(::runLoop, "sysalia-hotkeys").apply { isDaemon = true }.also { it.start() }
    }

    /**
     * 应用一份新的期望 id→chord 映射。调用线程只存起来并给消息线程发 WM_APP_REREGISTER；
     * 实际的 UnregisterHotKey/RegisterHotKey 在 runLoop() 里(消息线程本线程)增量执行。
     * 线程还没起来(尚未 start())时不发消息——只存好，等 start() 起的循环首轮就地应用。
     */
    override fun reregister(desired: Map<Int, KeyChord>) {
        // Copied with toMap so that later changes to the caller's map cannot alter what the loop
        // applies.
        synchronized(pendingLock) { pendingChords = desired.toMap() }
        val tid = loopThreadId
        // Zero means the loop has not published its id yet; the stored map is then applied by the
        // loop's first-round applyReregister.
        if (tid != 0) {
            User32Ext.INSTANCE.PostThreadMessage(
                tid,
                WM_APP_REREGISTER,
                com.sun.jna.platform.win32.WinDef.WPARAM(0),
                com.sun.jna.platform.win32.WinDef.LPARAM(0),
            )
        }
    }

    private fun runLoop() {
        val user32 = User32Ext.INSTANCE
        // 记下本线程的 id，让 reregister()/close() 能 PostThreadMessage。必须在注册
        // 或泵消息之前、本线程内填好。CountDownLatch 确保 close() 等得到它，不读过时 0。
        loopThreadId = com.sun.jna.platform.win32.Kernel32.INSTANCE.GetCurrentThreadId()
        // Released before any registration, so a close() waiting on the latch is not held up by
        // slow RegisterHotKey calls.
        loopReady.countDown()
        for (binding in bindings) {
            callbacks[binding.id] = binding.callback
            registerOne(user32, binding.id, binding.chord)
        }
        // 首轮：把启动前就存进 pendingChords 的期望表(reregister() 可能在本线程起来前被调过)
        // 就地应用掉，免得等下一条 WM_APP_REREGISTER 才生效。
        applyReregister(user32)
        val msg = WinUser.MSG()
        while (running) {
            val result = user32.GetMessage(msg, null, 0, 0)
            if (result <= 0) break          // 0 = WM_QUIT，-1 = 错误
            when (msg.message) {
                WM_HOTKEY -> {
                    // wParam carries the id given to RegisterHotKey. The callback runs on this
                    // thread, so a slow callback delays later hotkeys and reregister requests.
                    val id = msg.wParam.toInt()
                    ai.sysalia.windows.util.Log.i("hotkey", "fired id=$id")
                    callbacks[id]?.invoke()
                }
                // reregister() 靠 PostThreadMessage 发来的增量重注册信号。
                WM_APP_REREGISTER -> applyReregister(user32)
            }
            user32.TranslateMessage(msg)
            user32.DispatchMessage(msg)
        }
        // Only ids whose registration succeeded are unregistered here; ids that conflicted were
        // never added to registeredChords.
        for (id in registeredChords.keys) user32.UnregisterHotKey(null, id)
    }

    /**
     * 在本(消息)线程上，把 pendingChords 期望映射应用到真正注册上的集合：
     * 只处理 [HotkeyDiff.changedIds] 选出的 id。期望表里有 chord 的 id 先注销旧注册再重注新 chord；
     * 期望表里查不到的 id 直接跳过。
     * 注册失败(冲突)的 id 不进入 registeredChords，与 runLoop() 首轮 registerOne 的语义一致。
     */
    private fun applyReregister(user32: User32Ext) {
        // The map is taken and cleared under the lock. A reregister() that lands after this stores
        // a fresh map and posts another message, so its update is not lost.
        val desired = synchronized(pendingLock) { pendingChords.also { pendingChords = null } }
            ?: return
        val changed = HotkeyDiff.changedIds(registeredChords, desired)
        for (id in changed) {
            // Example: registered {1→A}, desired {1→C}. If id 1 is among the changed ids, it is
            // unregistered and then registered with C. If C conflicts, id 1 is left with no
            // registration, because A was already released.
            val chord = desired[id] ?: continue
            user32.UnregisterHotKey(null, id)
            // Removing the entry before registering means a conflict leaves the id absent from
            // registeredChords instead of holding the old chord.
            registeredChords.remove(id)
            registerOne(user32, id, chord)
        }
    }

    private fun registerOne(user32: User32Ext, id: Int, chord: KeyChord) {
        // A null window binds the hotkey to this thread's message queue, which is why WM_HOTKEY
        // must be read on this same thread.
        val ok = user32.RegisterHotKey(null, id, chord.win32Modifiers(), chord.virtualKey())
        if (ok) {
            registeredChords[id] = chord
            ai.sysalia.windows.util.Log.i("hotkey", "registered id=$id ${chord.display()}")
        } else {
            ai.sysalia.windows.util.Log.w("hotkey", "CONFLICT — '${chord.display()}' is already in use (id=$id)")
            // Runs on the loop thread; an exception thrown here escapes runLoop and ends the
            // message thread.
            onConflict(id, chord)
        }
    }

    override fun close() {
        // Cleared first so that the loop, once woken, does not go round again.
        running = false
        // 先等消息线程在本线程填好 loopThreadId，PostThreadMessage(WM_QUIT) 才能送达该停的线程。
        if (thread != null) loopReady.await(LOOP_READY_WAIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        val tid = loopThreadId
        if (tid != 0) {
            User32Ext.INSTANCE.PostThreadMessage(
                tid,
                WM_QUIT,
                com.sun.jna.platform.win32.WinDef.WPARAM(0),
                com.sun.jna.platform.win32.WinDef.LPARAM(0),
            )
        }
        // The join is bounded. The thread is a daemon, so if it lingers it does not keep the JVM
        // alive.
        thread?.join(1_000)
        thread = null
    }

    // JNA mapping of only the user32 functions this class calls.
    private interface User32Ext : com.sun.jna.win32.StdCallLibrary {
        fun RegisterHotKey(hWnd: com.sun.jna.platform.win32.WinDef.HWND?, id: Int, fsModifiers: Int, vk: Int): Boolean
        fun UnregisterHotKey(hWnd: com.sun.jna.platform.win32.WinDef.HWND?, id: Int): Boolean
        // 返回 Int：正值 = 收到消息，0 = WM_QUIT，-1 = 错误。
        fun GetMessage(lpMsg: WinUser.MSG, hWnd: com.sun.jna.platform.win32.WinDef.HWND?, wMsgFilterMin: Int, wMsgFilterMax: Int): Int
        fun TranslateMessage(lpMsg: WinUser.MSG): Boolean
        fun DispatchMessage(lpMsg: WinUser.MSG): com.sun.jna.platform.win32.WinDef.LRESULT
        fun PostThreadMessage(idThread: Int, msg: Int, wParam: com.sun.jna.platform.win32.WinDef.WPARAM, lParam: com.sun.jna.platform.win32.WinDef.LPARAM): Boolean
        companion object {
            val INSTANCE: User32Ext = com.sun.jna.Native.load("user32", User32Ext::class.java, com.sun.jna.win32.W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private companion object {
        const val WM_HOTKEY = 0x0312
        /** WM_APP base（0x8000）——reregister() 用的应用自定义消息，
         *  让消息线程自己执行增量注销/重注册。 */
        const val WM_APP_REREGISTER = 0x8000
        /** WM_QUIT = 18 (0x0012)。close() 发给消息线程，让 GetMessage 返回 0 退出循环。 */
        const val WM_QUIT = 18
        /** close() 等消息线程把 loopThreadId 填好的上限，免得 close() 被无限堵住。 */
        const val LOOP_READY_WAIT_MS = 1_000L
    }
}
