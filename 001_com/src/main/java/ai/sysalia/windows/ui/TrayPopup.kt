/*
 * Builds the tray menu's row list and shows it as a borderless popup whose height is computed from
 * that list. trayPopupItems picks the rows and where dividers go. trayPopupHeight turns them into
 * a height using the same three constants that TrayPopupWindow draws with, so the window exactly
 * fits its rows. Changing a row height, divider height or padding in the drawing without matching
 * the formula leaves a gap or clips the last row. The popup never hides itself: close requests,
 * Escape and focus loss all go to onDismiss.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.platform.TrayController
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Height of one tray popup row. */
private const val TRAY_ROW_DP = 36
/** Height a divider adds above its row. */
private const val TRAY_DIVIDER_DP = 9
/** Padding above the first and below the last row. */
private const val TRAY_PAD_DP = 6

/**
 * The tray popup's rows. Signed out, only the update row (when one is ready) and Quit are
 * offered, since every other row needs the signed-in windows. Signed in: the update row when
 * ready, the dashboard sections, the HUD and command bar toggles (labelled by their current
 * value), then sign out and quit.
 */
fun trayPopupItems(
    signedIn: Boolean,
    hudEnabled: Boolean,
    showCommandBar: Boolean,
    updateReady: Boolean,
    onUpdate: () -> Unit,
    onOverview: () -> Unit,
    onSlate: () -> Unit,
    onDictionary: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    onToggleHud: () -> Unit,
    onToggleCommandBar: () -> Unit,
    onSignOut: () -> Unit,
    onQuit: () -> Unit,
): List<TrayItem> = buildList {
    // The update row, when present, always comes first. The next row's divider depends on it, so
    // no divider appears at the top edge.
    if (updateReady) add(TrayItem("Restart to update", Icons.Filled.Refresh, onClick = onUpdate))
    if (signedIn) {
        add(TrayItem(Section.OVERVIEW.label, Section.OVERVIEW.icon, divider = updateReady, onClick = onOverview))
        add(TrayItem(Section.SLATE.label, Section.SLATE.icon, onClick = onSlate))
        add(TrayItem(Section.DICTIONARY.label, Section.DICTIONARY.icon, onClick = onDictionary))
        add(TrayItem(Section.SETTINGS.label, Section.SETTINGS.icon, onClick = onSettings))
        add(TrayItem("Account", Icons.Filled.AccountCircle, onClick = onAccount))
        // Each toggle's label names what a click will do, which is the opposite of the current
        // flag.
        add(TrayItem(if (hudEnabled) "Hide HUD" else "Show HUD", Icons.Filled.Notifications, divider = true, onClick = onToggleHud))
        add(TrayItem(if (showCommandBar) "Hide command bar" else "Show command bar", Icons.Filled.Menu, onClick = onToggleCommandBar))
        add(TrayItem("Sign out", Icons.AutoMirrored.Filled.ExitToApp, divider = true, onClick = onSignOut))
    }
    // isNotEmpty() is checked on the list built so far. Quit gets a divider whenever any row
    // precedes it, and none when it is the only row (signed out, no update). Signed out with an
    // update ready gives two rows and one divider.
    add(TrayItem("Quit Sysalia", Icons.Filled.Close, divider = isNotEmpty(), onClick = onQuit))
}

/** The popup height [TrayPopupWindow] renders for [items], in dp (= screen px at 100 %). */
fun trayPopupHeight(items: List<TrayItem>): Int =
    TRAY_PAD_DP * 2 + items.size * TRAY_ROW_DP + items.count { it.divider } * TRAY_DIVIDER_DP

/**
 * The tray menu: an undecorated, always-on-top panel at ([x], [y]) with one row per item.
 * A click runs the item; Escape or losing focus calls [onDismiss].
 */
@Composable
fun TrayPopupWindow(x: Int, y: Int, items: List<TrayItem>, onDismiss: () -> Unit) {
    // rememberWindowState only uses these values on first composition.
    val state = rememberWindowState(
        position = WindowPosition.Absolute(x.dp, y.dp),
        size = DpSize(TrayController.DEFAULT_POPUP_WIDTH.dp, trayPopupHeight(items).dp),
    )
    // These reassignments move and resize the open window whenever x, y or the rows change; the
    // remembered state would otherwise keep its first values. Signed in with no update there are 9
    // rows and 3 dividers, giving 12 + 324 + 27 = 363 dp. With an update there are 10 rows and 4
    // dividers, giving 408 dp.
    state.position = WindowPosition.Absolute(x.dp, y.dp)
    state.size = DpSize(TrayController.DEFAULT_POPUP_WIDTH.dp, trayPopupHeight(items).dp)
    Window(
        onCloseRequest = onDismiss,
        state = state,
        title = "Sysalia",
        icon = TrayIconPainter,
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = { if (it.key == Key.Escape) { onDismiss(); true } else false },
    ) {
        // Keyed on window, so the listener is added once per AWT window and removed when the
        // window leaves composition.
        DisposableEffect(window) {
            val listener = object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent?) = onDismiss()
            }
            window.addWindowFocusListener(listener)
            // The window must hold focus before windowLostFocus can fire. Bringing it to the front
            // and requesting focus makes a later click elsewhere dismiss it.
            window.toFront()
            window.requestFocus()
            onDispose { window.removeWindowFocusListener(listener) }
        }
        // The dark flag comes from LocalAppearanceDark, unlike the other windows here, which call
        // SysaliaTheme without one.
        SysaliaTheme(dark = LocalAppearanceDark.current) {
            val ink = LocalInk.current
            Column(
                Modifier.fillMaxSize().background(ink.surface).padding(vertical = TRAY_PAD_DP.dp),
            ) {
                items.forEach { item ->
                    if (item.divider) {
                        // This strip is the TRAY_DIVIDER_DP added above a row, matching the
                        // per-divider term in the height.
                        Box(Modifier.height(TRAY_DIVIDER_DP.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            HorizontalDivider(color = ink.ink10)
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth().height(TRAY_ROW_DP.dp).clickable { item.onClick() }
                            .padding(horizontal = DesignTokens.Space.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No content description, since the label beside the icon names the row.
                        Icon(item.icon, contentDescription = null, tint = ink.ink70, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(DesignTokens.Space.md))
                        Text(item.label, style = DesignTokens.Type.label, color = ink.ink100)
                    }
                }
            }
        }
    }
}
