package ai.sysalia.windows.platform

/**
 * Capability-style seam for the focused-text read used by context capture.
 */
interface FocusedTextReader {
    /** Acquire the currently focused control, or null. */
    fun acquireFocused(): Handle?

    /** Read the value of [handle], or null if the control has no readable value. */
    fun readValue(handle: Handle): String?

    /** Read the role label of [handle]. */
    fun readRole(handle: Handle): String

    /** Release native resources backing [handle]. */
    fun release(handle: Handle)

    /**
     * Opaque per-implementation handle. The caller holds onto and releases
     * handles without ever introspecting them.
     */
    interface Handle
}
