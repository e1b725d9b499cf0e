/*
 * Each test builds `WindowsSessionManager` instances over one `session.json` in the temp dir, so
 * constructing a second manager plays the part of a restart. The tests cover password sign-in kept
 * and then dropped on sign-out, refresh of an expired stored session, and account deletion that
 * clears the session only when the server accepts it.
 */
package ai.sysalia.windows.auth

import ai.sysalia.windows.LocalBackend
import ai.sysalia.windows.platform.IdentitySessionCodec
import com.telrivio.core.AuthSession
import com.telrivio.core.DictateException
import com.telrivio.core.SupabaseAuth
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WindowsSessionManagerTest {
    @TempDir
    lateinit var dir: Path

    private fun manager(backend: LocalBackend) = WindowsSessionManager(
        SupabaseAuthApi(SupabaseAuth(backend.config, OkHttpClient())),
        FileSessionStore(dir.resolve("session.json"), IdentitySessionCodec),
    )

    @Test
    fun passwordSignInIsKeptAcrossARestartAndDroppedOnSignOut() = runBlocking {
        LocalBackend().use { backend ->
            val first = manager(backend)
            // A wrong password throws `DictateException.Http` and leaves no session behind.
            assertThrows<DictateException.Http> { runBlocking { first.signInWithPassword("a@b.c", "wrong") } }
            assertFalse(first.isSignedIn)

            first.signInWithPassword("a@b.c", "pw")
            val token = first.accessToken()

            // The new manager must restore the user and token from the file without signing in
            // again.
            val restarted = manager(backend)
            assertTrue(restarted.isSignedIn)
            assertEquals(LocalBackend.USER_ID, restarted.session.value?.userId)
            assertEquals(token, restarted.accessToken())

            restarted.signOut()
            assertNull(manager(backend).session.value)
        }
    }

    @Test
    fun expiredStoredSessionIsRefreshedAndTheNewTokenPersisted() = runBlocking {
        LocalBackend().use { backend ->
            FileSessionStore(dir.resolve("session.json"), IdentitySessionCodec)
                .save(AuthSession("old", "refresh-0", LocalBackend.USER_ID, "a@b.c", 0.0))
            val fresh = manager(backend).accessToken()
            assertTrue(fresh != "old" && fresh.startsWith("access-"), fresh)
            // A further manager reads the refreshed token back from the file, which shows it was
            // persisted.
            assertEquals(fresh, manager(backend).session.value?.accessToken)
        }
    }

    @Test
    fun deletingTheAccountDropsTheSessionOnlyWhenTheServerAccepts() = runBlocking {
        // The server is closed before `deleteAccount` runs, so the call fails. The manager must
        // return false and stay signed in.
        val unreachable = LocalBackend().use { backend -> manager(backend).also { it.signInWithPassword("a@b.c", "pw") } }
        assertFalse(unreachable.deleteAccount())
        assertTrue(unreachable.isSignedIn)

        LocalBackend().use { backend ->
            var deleted = 0
            // Registers the function reply and counts how many calls reach it.
            backend.functions["delete-account"] = { deleted++; "{}" }
            val restored = manager(backend)
            assertTrue(restored.deleteAccount())
            assertEquals(1, deleted)
            assertNull(manager(backend).session.value)
            // After a successful delete no session is left, so a second delete returns false.
            assertFalse(restored.deleteAccount())
        }
    }
}
