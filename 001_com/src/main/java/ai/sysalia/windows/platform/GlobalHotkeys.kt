package ai.sysalia.windows.platform

/**
 * Owns the process-global hotkey set; the rest of the app talks to it
 * through this seam.
 */
interface GlobalHotkeys {
    /**
     * Register a hotkey by stable integer id. The id is opaque to this
     * interface; [onFired] runs when the chord is pressed.
     */
    fun register(id: Int, chord: KeyChord, onFired: () -> Unit)

    /** Starts delivering the registered hotkeys. */
    fun start()

    /**
     * Reconfigure the active hotkey set during the app's lifetime.
     *
     * [desired] maps hotkey id → chord.
     */
    fun reregister(desired: Map<Int, KeyChord>)

    /** Unregister all hotkeys and stop. */
    fun close()
}
