package ai.sysalia.windows.ui

import ai.sysalia.windows.billing.BillingStore
import ai.sysalia.windows.billing.ReferralCopy
import ai.sysalia.windows.billing.ReferralStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Refer friends: the invite blurb, the share link (copied on click), the referral progress and
 * redeeming a friend's code, which answers with the server's status and then re-fetches the state.
 */
@Composable
internal fun ReferralSection(referralStore: ReferralStore, billingStore: BillingStore, redeemReferral: suspend (String) -> String?) {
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
    DashCard("Have a friend's code?") {
        val scope = rememberCoroutineScope()
        var code by remember { mutableStateOf("") }
        var status by remember { mutableStateOf<String?>(null) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
            OutlinedTextField(code, { code = it; status = null }, Modifier.width(240.dp), singleLine = true, label = { Text("Referral code") })
            Button(onClick = {
                scope.launch {
                    status = redeemReferral(code.trim())
                    referralStore.refresh()
                }
            }, enabled = code.isNotBlank()) { Text("Redeem") }
        }
        status?.let { Text(if (it == "redeemed") "Code redeemed." else "Couldn't redeem the code: ${it.replace('_', ' ')}.", style = DesignTokens.Type.label, color = ink.ink70) }
    }
}
