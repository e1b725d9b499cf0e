package ai.sysalia.windows.ui

import ai.sysalia.windows.billing.BillingStore
import ai.sysalia.windows.billing.ReferralCopy
import ai.sysalia.windows.billing.ReferralStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/** Refer friends: the invite blurb, the share link (copied on click) and the referral progress. */
@Composable
internal fun ReferralSection(referralStore: ReferralStore, billingStore: BillingStore) {
    val ink = LocalInk.current
    val state by referralStore.state.collectAsState()
    val billing by billingStore.state.collectAsState()
    var copied by remember { mutableStateOf(false) }
    DashCard(null) {
        Text(ReferralCopy.inviteBlurb(billing?.isPro == true), style = DesignTokens.Type.body)
        val s = state
        if (s == null) {
            Text("Loading your invite link…", style = DesignTokens.Type.label, color = ink.ink45)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                Text(s.shareUrl(), style = DesignTokens.Type.body)
                Button(onClick = { copyToSystemClipboard(s.shareUrl()); copied = true }) { Text(if (copied) "Copied" else "Copy link") }
            }
            Text(ReferralCopy.progress(s), style = DesignTokens.Type.title)
            listOfNotNull(ReferralCopy.pending(s), ReferralCopy.rewards(s), ReferralCopy.proUntil(s)).forEach {
                Text(it, style = DesignTokens.Type.label, color = ink.ink70)
            }
            if (s.bonusWords > 0) Text("+${s.bonusWords} bonus words a week (about ${s.bonusMinutes} min)", style = DesignTokens.Type.label, color = ink.ink70)
        }
        OutlinedButton(onClick = { referralStore.refresh() }) { Text("Refresh") }
    }
}
