package ai.sysalia.windows.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

/** The app's on/off switch, coloured by the Material theme that [SysaliaTheme] sets. */
@Composable
internal fun SysaliaSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}
