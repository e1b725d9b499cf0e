/*
 * Pairs each sidebar destination with the label users see and its icon; the declaration order is
 * the order of Section.entries.
 */
package ai.sysalia.windows.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector

/** Sidebar destinations. */
internal enum class Section(val label: String, val icon: ImageVector) {
    OVERVIEW("Overview", Icons.Filled.Home),
    SLATE("Slate", Icons.Filled.Edit),
    DICTIONARY("Dictionary", Icons.AutoMirrored.Filled.List),
    // The "Elevate" destination uses the `refineTarget` icon.
    VOCABULARY("Elevate", refineTarget),
    HISTORY("History", Icons.Filled.DateRange),
    REFERRAL("Refer friends", Icons.Filled.Share),
    SETTINGS("Settings", Icons.Filled.Settings),
}
