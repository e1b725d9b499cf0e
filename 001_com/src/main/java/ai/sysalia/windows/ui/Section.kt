package ai.sysalia.windows.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes ordinal and entries order; reordering changes both.
 */
enum class Section(val label: String, val icon: ImageVector) {
    OVERVIEW("Overview", Icons.Filled.Home),
    SLATE("Slate", Icons.Filled.Edit),
    DICTIONARY("Dictionary", Icons.AutoMirrored.Filled.List),
    /**
     * The label differs from the constant name; shown text comes from label.
     */
    VOCABULARY("Elevate", refineTarget),
    HISTORY("History", Icons.Filled.DateRange),
    REFERRAL("Refer friends", Icons.Filled.Share),
    SETTINGS("Settings", Icons.Filled.Settings),
}
