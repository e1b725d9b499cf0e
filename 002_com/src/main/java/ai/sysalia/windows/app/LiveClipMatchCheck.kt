/*
 * Checks one clip record against the server's live row. It uses a SupabaseSync whose token
 * provider combines the fixed owner, a lookup of the authenticated durable owner, and the backend
 * session.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.dictation.Backend

import com.telrivio.core.DictationClipRecord
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync

/**
 * Whether the live server row matches the clip exactly, checked with a token
 * bound to the given owner.
 */
internal class LiveClipMatchCheck(
    private val config: SupabaseConfig,
    private val owner: DurableTakeOwner,
    private val authenticatedDurableOwner: () -> DurableTakeOwner?,
    private val backend: Backend.Wiring,
) {
    /**
     * A new SupabaseSync and token provider are built on every call, and the owner lookup is
     * passed without being invoked.
     */
    suspend operator fun invoke(clip: DictationClipRecord): Boolean =
        SupabaseSync(
            config,
            WindowsOwnerBoundTokenProvider(owner, authenticatedDurableOwner, backend.session),
            backend.httpClient,
        ).liveClipMatchesExactly(clip)
}
