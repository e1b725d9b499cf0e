package ai.sysalia.windows.platform

/**
 * Win32 (WinUser.h) `MOD_*` modifier flag. Set is a bitmask, so multiple
 * modifiers OR together.
 */
enum class HotkeyModifier(val win32: Int, val label: String) {
    /**
     * Declaration order does not follow bit order, so use win32 rather than ordinal.
     */
    CONTROL(0x0002, "Ctrl"),
    SHIFT(0x0004, "Shift"),
    ALT(0x0001, "Alt"),
    WIN(0x0008, "Win"),
}
