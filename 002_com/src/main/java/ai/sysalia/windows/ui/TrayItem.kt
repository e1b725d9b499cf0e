package ai.sysalia.windows.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in the tray context menu. [divider] marks the row as separated from the one before.
 */
data class TrayItem(
    val label: String,
    val icon: ImageVector,
    val divider: Boolean = false,
    val onClick: () -> Unit,
)
