/*
 * Draws the dashboard as one Compose window with a sidebar row for each Section entry and, to its
 * right, a scrolling page for the section that is passed in. The window does not keep the choice
 * of section itself. A click on a sidebar row only calls onSectionChange, and the caller passes
 * the new section back in to redraw. Most of the stores and suspend callbacks are handed straight
 * to the page composable for their section. The one appearance flag sets both the theme and the
 * native window chrome.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.audio.ClipAudioResolver
import ai.sysalia.windows.audio.WavStore
import ai.sysalia.windows.auth.AccountStore
import ai.sysalia.windows.billing.BillingStore
import ai.sysalia.windows.billing.ReferralStore
import ai.sysalia.windows.data.ClipStore
import ai.sysalia.windows.data.HistoryStore
import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.data.StatsStore
import ai.sysalia.windows.dictation.DeferredReinforcement
import ai.sysalia.windows.dictation.HistoryReprocessor
import ai.sysalia.windows.dictation.TransformStore
import ai.sysalia.windows.durability.WindowsDurableRetryRunner
import ai.sysalia.windows.durability.WindowsPendingTake
import ai.sysalia.windows.insights.InsightsStore
import ai.sysalia.windows.platform.WindowChrome
import ai.sysalia.windows.settings.MicDeviceSetting
import ai.sysalia.windows.settings.ShortcutSettings
import ai.sysalia.windows.sync.ClipSync
import ai.sysalia.windows.sync.DictionaryEdits
import ai.sysalia.windows.sync.DictionarySync
import ai.sysalia.windows.sync.DictionaryStore
import ai.sysalia.windows.sync.HistorySync
import ai.sysalia.windows.update.UpdateController
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.flow.StateFlow

/**
 * The dashboard: a sidebar of [Section]s and the chosen section's page, each working through
 * the stores it is given. Refresh, sign out and quit sit under the sidebar.
 */
@Composable
fun DashboardWindow(
    section: Section,
    onSectionChange: (Section) -> Unit,
    onClose: () -> Unit,
    history: HistoryStore,
    historySync: HistorySync,
    reprocessor: HistoryReprocessor,
    clipAudio: ClipAudioResolver,
    clipStore: ClipStore,
    clipSync: ClipSync,
    dictionaryStore: DictionaryStore,
    dictionaryEdits: DictionaryEdits,
    dictionarySync: DictionarySync,
    reinforcement: DeferredReinforcement,
    settings: SettingsStore,
    micDevice: MicDeviceSetting,
    shortcuts: ShortcutSettings,
    billingStore: BillingStore,
    referralStore: ReferralStore,
    statsStore: StatsStore,
    insightsStore: InsightsStore,
    transformStore: TransformStore,
    accountStore: AccountStore,
    updateController: UpdateController,
    wavStore: WavStore,
    durableRetryRunner: WindowsDurableRetryRunner,
    pendingTakes: StateFlow<List<WindowsPendingTake>>,
    deleteHistory: suspend (String) -> Unit,
    redeemReferral: suspend (String) -> String?,
    deleteAccount: suspend () -> Boolean,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onQuit: () -> Unit,
) {
    // This is read outside the Window block, so a change in appearance recomposes the window, its
    // chrome effect and the theme together.
    val dark = LocalAppearanceDark.current
    // rememberWindowState keeps the user's position and size across recompositions; centre and
    // 1040x720 apply only when the window first opens. The title is rebuilt from section.label, so
    // it follows the selected section.
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1040.dp, 720.dp)),
        title = "Sysalia — ${section.label}",
        icon = TrayIconPainter,
    ) {
        // Keyed on dark, so the chrome is applied again each time the appearance flips, not only
        // when the window is first shown.
        LaunchedEffect(dark) { WindowChrome.apply(window, dark) }
        SysaliaTheme(dark = dark) {
            val ink = LocalInk.current
            Surface(Modifier.fillMaxSize(), color = ink.page, contentColor = ink.ink100) {
                Row(Modifier.fillMaxSize()) {
                    // Fixed 220dp sidebar; the page column takes all the remaining width.
                    Column(
                        Modifier.width(220.dp).fillMaxHeight().background(ink.canvas).padding(DesignTokens.Space.md),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = DesignTokens.Space.md)) {
                            androidx.compose.foundation.Canvas(Modifier.size(28.dp)) { drawMotionPhraseMark() }
                            Spacer(Modifier.width(DesignTokens.Space.sm))
                            Text("Sysalia", style = DesignTokens.Type.title)
                        }
                        // Rows come from Section.entries in declaration order, so a new entry gets
                        // a sidebar row automatically; the when below names each entry, so it
                        // needs a matching branch.
                        Section.entries.forEach { s ->
                            val selected = s == section
                            // clip comes before background, so the selection highlight takes the
                            // rounded control shape. clickable comes before padding, so the whole
                            // 36dp row is the hit area, including its padding.
                            Row(
                                Modifier.fillMaxWidth().height(36.dp).clip(DesignTokens.Radius.controlShape)
                                    .background(if (selected) ink.ink08 else ink.canvas)
                                    .clickable { onSectionChange(s) }.padding(horizontal = DesignTokens.Space.sm),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The label beside the icon carries the meaning, so the icon has
                                // no content description.
                                Icon(s.icon, contentDescription = null, tint = if (selected) ink.ink100 else ink.ink70, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(DesignTokens.Space.sm))
                                Text(s.label, style = DesignTokens.Type.label, color = if (selected) ink.ink100 else ink.ink70)
                            }
                        }
                        // The weighted spacer takes the free height, which pins Refresh, Sign out
                        // and Quit to the bottom of the sidebar.
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onRefresh) { Text("Refresh") }
                        TextButton(onClick = onSignOut) { Text("Sign out") }
                        TextButton(onClick = onQuit) { Text("Quit Sysalia") }
                    }
                    // Padding is applied after verticalScroll, so it sits inside the scrolled
                    // content and moves with it rather than framing a fixed viewport.
                    Column(
                        Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(DesignTokens.Space.xxl),
                        verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.lg),
                    ) {
                        Text(section.label, style = DesignTokens.Type.display)
                        // Each branch receives only the stores its page uses; several parameters
                        // of this function are passed to no page.
                        when (section) {
                            Section.OVERVIEW -> OverviewSection(billingStore, statsStore, history, settings, onRefresh)
                            Section.SLATE -> SlateSection(shortcuts)
                            Section.DICTIONARY -> DictionarySection(dictionaryEdits, dictionarySync)
                            Section.VOCABULARY -> ElevateSection(insightsStore, settings)
                            // The history page receives the durable retry runner and the
                            // pending-takes flow, so it can show takes that are still in the
                            // journal beside the stored history.
                            Section.HISTORY -> HistorySection(history, reprocessor, clipAudio, wavStore, reinforcement, durableRetryRunner, pendingTakes, deleteHistory)
                            Section.REFERRAL -> ReferralSection(referralStore, billingStore, redeemReferral)
                            // Settings gets onSignOut and onQuit as well, so the same actions are
                            // reachable from both the sidebar and this page.
                            Section.SETTINGS -> SettingsSection(
                                settings, micDevice, shortcuts, transformStore, accountStore, billingStore, updateController, onSignOut, deleteAccount, onQuit,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A titled group on a dashboard page. */
@Composable
internal fun DashCard(title: String?, content: @Composable ColumnScope.() -> Unit) {
    val ink = LocalInk.current
    // As in the sidebar rows, clip precedes background so the surface colour fills only the card
    // shape.
    Column(
        Modifier.fillMaxWidth().clip(DesignTokens.Radius.cardShape).background(ink.surface).padding(DesignTokens.Space.lg),
        verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm),
    ) {
        // A null title leaves no heading at all; otherwise the title is shown in upper case, for
        // example "Usage" becomes "USAGE".
        if (title != null) Text(title.uppercase(), style = DesignTokens.Type.labelCaps, color = ink.ink45)
        content()
    }
}

/** The Slate page: notes live in their own window, opened with the Slate shortcut. */
@Composable
private fun SlateSection(shortcuts: ShortcutSettings) {
    // Null title: the page heading above already names the section.
    DashCard(null) {
        Text("Slate is your scratchpad for notes you dictate.", style = DesignTokens.Type.body)
        // shortcuts.current is a plain read of the flow's value, not a collected state, so the
        // chord text is fixed at the time this page composes.
        Text(
            "Press ${shortcuts.current.slate.display()} anywhere to open it.",
            style = DesignTokens.Type.body,
            color = LocalInk.current.ink70,
        )
    }
}
