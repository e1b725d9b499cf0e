package ai.sysalia.windows.auth

import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.TokenProvider

/**
 * Hands out tokens only while currentOwner() still equals expectedOwner.
 */
internal class WindowsOwnerBoundTokenProvider(
    private val expectedOwner: DurableTakeOwner,
    private val currentOwner: () -> DurableTakeOwner?,
    private val delegate: TokenProvider,
) : TokenProvider {
    override suspend fun accessToken(): String? {
        check(currentOwner() == expectedOwner) { "take owner/session generation changed" }
        // Checked both before and after the suspending call. If the owner changes meanwhile, the
        // fetched token is dropped and IllegalStateException is thrown.
        val token = delegate.accessToken()
        check(currentOwner() == expectedOwner) { "take owner/session generation changed" }
        return token
    }

    override suspend fun refreshAfterUnauthorized(rejectedAccessToken: String): String? {
        check(currentOwner() == expectedOwner) { "take owner/session generation changed" }
        val token = delegate.refreshAfterUnauthorized(rejectedAccessToken)
        check(currentOwner() == expectedOwner) { "take owner/session generation changed" }
        return token
    }
}
