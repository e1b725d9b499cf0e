/*
 * Draws the bottom-of-screen command bar as a transparent, undecorated, always-on-top window whose
 * content and size follow one of three states: Busy while busyLabel is non-null, Expanded after a
 * hover dwell or a click, and Resting otherwise. The state and the open menus feed
 * CommandBarWindowSizing.size, and a change of that size relaunches an effect that resizes the
 * window. Window styling and cursor tracking run once per window and receive the remembered state
 * holders themselves, so they always see the current values. Picking a menu entry only changes the
 * chosen transform; the main chip runs it, through onTransform for built-in and saved transforms
 * or onCommand when the choice has no built-in transform.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.billing.QuotaCopy
import ai.sysalia.windows.dictation.BarTransformChoice
import ai.sysalia.windows.dictation.CustomTransform
import ai.sysalia.windows.dictation.TransformAction
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay

/** The bar band's height; it sits [BAR_BOTTOM_DP] above the window's bottom edge. */
private const val BAR_HEIGHT_DP = 44
private const val BAR_BOTTOM_DP = 46
/**
 * Height of a menu row without a description; a row with a description line is 2 dp shorter, so 40
 * dp.
 */
private const val MENU_ROW_DP = 42

/**
 * The command bar: a small glass pill at the bottom of the screen that transforms the selected
 * text. Hovering (or clicking) expands it to the transform choice (Improve / Prompt / Custom),
 * the saved transforms under More, and "Add to dictionary". While [busyLabel] is set a
 * transform is running: the bar shows it and takes no new action. A free plan near or over its
 * weekly cap shows the usage line.
 */
@Composable
fun CommandBar(
    transforms: List<CustomTransform>,
    busyLabel: String?,
    billing: com.telrivio.core.SupabaseSync.BillingState?,
    onTransform: (TransformAction) -> Unit,
    onCommand: () -> Unit,
    onAddToDictionary: () -> Unit,
) {
    // Set by the hover dwell or by a click on the resting pill; it survives recomposition but not
    // the bar leaving composition.
    val expanded = remember { mutableStateOf(false) }
    val hovering = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    val transformsOpen = remember { mutableStateOf(false) }
    // The chosen transform starts as Improve on every new composition; nothing here stores it.
    val choice = remember { mutableStateOf(BarTransformChoice.Improve) }
    val glassEngaged = remember { mutableStateOf(false) }
    // Busy wins over expanded: while a transform runs, expanded may still be true, so the bar
    // returns to Expanded when busyLabel goes back to null if the cursor never left.
    val barState = when {
        busyLabel != null -> BarState.Busy
        expanded.value -> BarState.Expanded
        else -> BarState.Resting
    }
    val open = barState != BarState.Resting
    // Saved-transform rows count only while More is open: with 3 transforms and More open
    // customRows is 3, otherwise 0.
    val size = CommandBarWindowSizing.size(open, transparent = true, customRows = if (moreOpen.value) transforms.size else 0)
    // rememberWindowState uses this position and size only on first composition; later sizes reach
    // the window through the effect below.
    val windowState = rememberWindowState(
        position = commandBarPosition(size),
        size = DpSize(size.width.dp, size.height.dp),
    )
    // Keyed on size, so only a real change of size (expand, collapse, opening More) launches
    // resizeCommandBar again.
    LaunchedEffect(size) { resizeCommandBar(size, windowState) }
    // The tracker below is started once with this holder, not with a value, so the height is
    // written into it on every recomposition to keep what it reads current.
    val curHeightDp = remember { mutableStateOf(size.height) }
    curHeightDp.value = size.height

    // An empty close handler means the bar ignores close requests; it stays until the composable
    // leaves composition.
    Window(
        onCloseRequest = {},
        state = windowState,
        title = "Sysalia command bar",
        icon = TrayIconPainter,
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        // Keyed on Unit, so the window styles are applied once per window, not on every
        // recomposition.
        LaunchedEffect(Unit) { applyCommandBarWindowStyles(true, glassEngaged) }
        LaunchedEffect(Unit) {
            trackCommandBarCursor(true, this@Window, curHeightDp, hovering, moreOpen, transformsOpen, choice)
        }
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        // Hover dwell: a short pass over the bar does not open it, and a brief exit does not close it.
        LaunchedEffect(hovered) {
            // A change of hovered cancels the running effect, so leaving before OPEN_MS never
            // expands the bar, and coming back within CLOSE_MS cancels the pending collapse.
            if (hovered) {
                delay(CommandBarDwell.OPEN_MS)
                expanded.value = true
            } else {
                delay(CommandBarDwell.CLOSE_MS)
                expanded.value = false
                // Collapsing also closes both menus, so the next expansion starts from the bare
                // chips.
                moreOpen.value = false
                transformsOpen.value = false
            }
        }
        val glass = Color.Black
        // Hover is tracked on the column that fills the whole window, so the cursor over a menu or
        // the usage line still counts as over the bar; items stack upwards from above the bottom
        // padding.
        Column(
            Modifier.fillMaxSize().hoverable(interaction).padding(bottom = BAR_BOTTOM_DP.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.Bottom),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Menus are drawn only in Expanded; in Busy their flags may still be true but nothing
            // is shown.
            if (barState == BarState.Expanded && transformsOpen.value) {
                BarMenu(glass) {
                    // Choosing an entry here only changes the choice and closes the menu; the
                    // transform runs when the main chip is pressed.
                    BarTransformChoice.entries.forEach { c ->
                        BarMenuRow(c.title, c.menuDescription) {
                            choice.value = c
                            transformsOpen.value = false
                        }
                    }
                }
            }
            if (barState == BarState.Expanded && moreOpen.value && transforms.isNotEmpty()) {
                BarMenu(glass) {
                    Text("Your transforms", color = DarkGlass.INK.copy(alpha = 0.6f), style = DesignTokens.Type.caption, modifier = Modifier.padding(start = 14.dp, top = 4.dp).height(20.dp))
                    // Sorted by sortOrder on every recomposition; the caller's list is left as it
                    // is.
                    transforms.sortedBy { it.sortOrder }.forEach { t ->
                        BarMenuRow(t.name, null) {
                            moreOpen.value = false
                            // The menu closes before the transform is started; the bar itself
                            // stays expanded.
                            onTransform(TransformAction.Custom(t))
                        }
                    }
                }
            }
            // The usage line gives way to an open menu, which fills the expanded window.
            if (!transformsOpen.value && !moreOpen.value && billing != null && !billing.isPro &&
                (QuotaCopy.nearCap(billing.wordsThisWeek, billing.weeklyLimit) || QuotaCopy.limitReached(billing.wordsThisWeek, billing.weeklyLimit))
            ) {
                // Nothing here checks barState, so the usage line appears in Resting and Busy as
                // well, whenever the plan is not Pro and is near or at its weekly limit.
                Text(
                    QuotaCopy.weeklyUsageLine(billing.wordsThisWeek, billing.weeklyLimit),
                    color = DarkGlass.INK,
                    style = DesignTokens.Type.caption,
                    modifier = Modifier.clip(DesignTokens.Radius.pillShape).background(glass.copy(alpha = DarkGlass.BAR_TINT)).padding(horizontal = 10.dp, vertical = 2.dp),
                )
            }
            // Only the resting pill reacts to a click, by expanding; once expanded, clicks go to
            // the chips, and in Busy the pill takes no click at all.
            Row(
                Modifier.height(BAR_HEIGHT_DP.dp).clip(DesignTokens.Radius.pillShape)
                    .background(glass.copy(alpha = DarkGlass.BAR_TINT))
                    .then(if (barState == BarState.Resting) Modifier.clickable { expanded.value = true } else Modifier)
                    .padding(horizontal = DesignTokens.Space.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm),
            ) {
                when (barState) {
                    BarState.Busy -> {
                        CircularProgressIndicator(Modifier.size(16.dp), color = DarkGlass.INK, strokeWidth = 2.dp)
                        // barState Busy already implies busyLabel is non-null, but the compiler
                        // cannot see that through barState, so the empty fallback only satisfies
                        // the type.
                        Text(busyLabel ?: "", color = DarkGlass.INK, style = DesignTokens.Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    BarState.Resting -> {
                        androidx.compose.foundation.Canvas(Modifier.size(20.dp)) { drawMotionPhraseMark() }
                        Text(choice.value.title, color = DarkGlass.INK, style = DesignTokens.Type.label)
                    }
                    BarState.Expanded -> {
                        // Runs the current choice: a choice with a built-in transform goes to
                        // onTransform as Builtin, and one whose transform is null goes to
                        // onCommand.
                        BarChip(choice.value.title, null) {
                            val c = choice.value
                            val builtin = c.transform
                            if (builtin != null) onTransform(TransformAction.Builtin(builtin)) else onCommand()
                        }
                        // Toggles the choice menu and closes More, so at most one menu is open at
                        // a time.
                        BarChip(null, Icons.Filled.ArrowDropDown) {
                            transformsOpen.value = !transformsOpen.value
                            moreOpen.value = false
                        }
                        // The More chip is shown under the same condition as its menu, so it never
                        // opens an empty menu.
                        if (transforms.isNotEmpty()) {
                            BarChip("More", Icons.Filled.MoreVert) {
                                moreOpen.value = !moreOpen.value
                                transformsOpen.value = false
                            }
                        }
                        // onAddToDictionary is passed straight through as the chip's click
                        // handler.
                        BarChip("Add word", Icons.Filled.Add, onAddToDictionary)
                    }
                }
            }
        }
    }
}

/**
 * A chip can be icon-only, label-only or both; the label doubles as the icon's content
 * description, and the 4 dp gap appears only when both are shown.
 */
@Composable
private fun BarChip(label: String?, icon: ImageVector?, onClick: () -> Unit) {
    Row(
        Modifier.height(30.dp).clip(DesignTokens.Radius.pillShape).clickable(onClick = onClick)
            .background(Color.White.copy(alpha = 0.10f)).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, contentDescription = label, tint = DarkGlass.INK, modifier = Modifier.size(16.dp))
        if (icon != null && label != null) Spacer(Modifier.width(4.dp))
        if (label != null) Text(label, color = DarkGlass.INK, style = DesignTokens.Type.label, maxLines = 1)
    }
}

/**
 * Menus have a fixed 320 dp width and a stronger tint (POPUP_TINT) than the pill's BAR_TINT.
 */
@Composable
private fun BarMenu(glass: Color, content: @Composable () -> Unit) {
    Column(
        Modifier.width(320.dp).clip(RoundedCornerShape(DesignTokens.Radius.card))
            .background(glass.copy(alpha = DarkGlass.POPUP_TINT)),
    ) { content() }
}

@Composable
private fun BarMenuRow(title: String, description: String?, onClick: () -> Unit) {
    // With a description, the row is MENU_ROW_DP - 2 = 40 dp tall and holds two lines; without one
    // it is 42 dp.
    Column(
        Modifier.fillMaxWidth().height((if (description != null) MENU_ROW_DP - 2 else MENU_ROW_DP).dp).clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = DarkGlass.INK, style = DesignTokens.Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (description != null) {
            Text(description, color = DarkGlass.INK.copy(alpha = 0.6f), style = DesignTokens.Type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Bottom centre of the main screen, [CommandBarWindowSizing.BOTTOM_INSET] above its bottom edge. */
private fun commandBarPosition(size: CommandBarWindowSizing.Size): WindowPosition {
    // If the screen bounds cannot be read, the window falls back to Compose's own bottom-centre
    // placement.
    val screen = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds }
        .getOrNull() ?: return WindowPosition(Alignment.BottomCenter)
    // Centres horizontally: with a screen at x 0, 1920 wide, and a bar 400 wide, x = 0 + (1920 -
    // 400) / 2 = 760.
    val x = screen.x + (screen.width - size.width) / 2
    // With a screen at y 0, 1080 tall, and a window 100 tall, y = 980 - BOTTOM_INSET; the screen
    // figures are used directly as dp.
    val y = screen.y + screen.height - CommandBarWindowSizing.BOTTOM_INSET - size.height
    return WindowPosition.Absolute(x.dp, y.dp)
}
