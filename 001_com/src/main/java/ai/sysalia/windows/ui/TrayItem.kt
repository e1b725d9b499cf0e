package ai.sysalia.windows.ui

import androidx.compose.ui.graphics.vector.ImageVector

// A context-menu entry.
data class TrayItem(
    val label: String,
    val icon: ImageVector,
    val divider: Boolean = false,
    val onClick: () -> Unit,
)
