/*
 * Enumerates the four window actions: minimize, maximize, restore and close.
 */
package ai.sysalia.windows.ui

internal enum class WindowControl { MINIMIZE, MAXIMIZE, RESTORE, CLOSE }
