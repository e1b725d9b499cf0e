package ai.sysalia.windows.ui

// Botones de control de la ventana.
internal enum class WindowControl { MINIMIZE, MAXIMIZE, RESTORE, CLOSE }
