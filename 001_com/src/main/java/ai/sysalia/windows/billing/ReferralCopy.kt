package ai.sysalia.windows.billing

import com.telrivio.core.SupabaseSync
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure copy helpers for the Account panel's referral block — no Compose or Swing.
 *
 * These only format what [com.telrivio.core.SupabaseSync.ReferralState] holds.
 */
object ReferralCopy {
    /** "3 friends joined" — the headline progress line. */
    fun progress(state: SupabaseSync.ReferralState): String =
        "${state.qualifiedCount} ${if (state.qualifiedCount == 1) "friend" else "friends"} joined"

    /** "2 invites pending" — shown only while invites are pending. Null = hidden. */
    fun pending(state: SupabaseSync.ReferralState): String? {
        // Zero or a negative count hides the line.
        if (state.pendingCount <= 0) return null
        // Only exactly 1 takes the singular.
        val noun = if (state.pendingCount == 1) "invite" else "invites"
        return "${state.pendingCount} $noun pending"
    }

    /** "1 month of Pro earned" — hidden until the user has actually earned anything, so a new user
     * doesn't see a "0 months" stat. */
    fun rewards(state: SupabaseSync.ReferralState): String? {
        // A negative value is hidden as well, just like zero.
        if (state.proMonthsEarned <= 0) return null
        val noun = if (state.proMonthsEarned == 1) "month" else "months"
        return "${state.proMonthsEarned} $noun of Pro earned"
    }

    /** "Pro until Jul 14, 2026" — the accrued end, or null while the user has none. */
    fun proUntil(state: SupabaseSync.ReferralState): String? = compUntil(state.complimentaryUntil)

    /** "Pro until Jul 14, 2026" from an ISO timestamp; null when absent or unparsable. */
    fun compUntil(isoTimestamp: String?): String? {
        // Null, empty and whitespace-only input all count as "none".
        if (isoTimestamp.isNullOrBlank()) return null
        // Anything OffsetDateTime rejects, including a timestamp with no offset, hides the line
        // instead of throwing.
        val date = runCatching { OffsetDateTime.parse(isoTimestamp) }.getOrNull() ?: return null
        // The date is taken in UTC, so an end shortly after midnight UTC can show a later day than
        // the user's local date.
        val formatted =
            date
                .withOffsetSameInstant(ZoneOffset.UTC)
                .format(
                    DateTimeFormatter
                        .ofPattern("MMM d, yyyy", Locale.US),
                )
        return "Pro until $formatted"
    }

    /** Explainer above the invite link. */
    fun inviteBlurb(isPro: Boolean): String =
        if (isPro) {
            "Get a free month of Pro for every friend who joins and gets going. They get a 30-day Pro trial."
        } else {
            "Your friend gets a 30-day Pro trial. Subscribe to Pro and you'll earn a free month for every friend you refer."
        }
}
