/*
 * Pushes one clip record to the remote store and returns whether the exact-match verification
 * succeeded. A new sync client is built on every call.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.auth.WindowsOwnerBoundTokenProvider
import ai.sysalia.windows.dictation.Backend
import com.telrivio.core.DictationClipRecord
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync

internal suspend fun upsertClipAndVerifyExact(
    config: SupabaseConfig,
    owner: DurableTakeOwner,
    authenticatedDurableOwner: () -> DurableTakeOwner,
    backend: Backend.Wiring,
    record: DictationClipRecord
): Boolean {
    // The token provider gets this take's owner, the lambda that reports the signed-in owner and
    // the backend session. The HTTP client comes from the same backend wiring.
    val sync = SupabaseSync(
        config,
        WindowsOwnerBoundTokenProvider(
            owner,
            authenticatedDurableOwner,
            backend.session
        ),
        backend.httpClient
    )
    return sync.upsertClipAndVerifyExact(record)
}
