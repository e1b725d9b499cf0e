package ai.sysalia.windows.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Trailing content of the "launch at login" setting row. */
private fun allSetLaunchAtLoginSwitch(launchAtLogin: Boolean, onLaunchAtLogin: (Boolean) -> Unit): @Composable RowScope.() -> Unit = {
    SysaliaSwitch(launchAtLogin, onLaunchAtLogin)
}
